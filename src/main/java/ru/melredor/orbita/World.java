/*
 * Wraps a JSON object that maps document paths to envelopes, each holding a "body" and sometimes a
 * "hash", and serves typed lookups into the current station, flight board, equipment, stations and
 * related documents. Accessors reach into envelopes through the static helpers obj, arr, items,
 * str and byId, which return empty objects, empty arrays or fallback text in place of absent or
 * mistyped values. validateDocument checks a body's required shape for its path by calling
 * throwing getters. sameRevision compares two snapshots by hour and by each document's hash or
 * body. Static formatters turn ISO timestamps and status codes into Russian display text.
 */
package ru.melredor.orbita;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** View over the loaded station documents, keyed by path. */
final class World {
    /**
     * Paths double as keys of the documents object; paths containing a slash name files in
     * subdirectories.
     */
    static final String COMMAND = "command.json";
    static final String CURRENT = "current-station.json";
    static final String FLIGHTS = "flights.json";
    static final String STATIONS = "stations.json";
    static final String EQUIPMENT = "equipment.json";
    static final String TOPOLOGY = "topology.json";
    static final String LINKS = "object-links.json";
    static final String EDITORIAL = "editorial.json";
    static final String DOSSIERS = "dossiers.json";
    static final String SCHEDULE = "schedule.json";
    static final String NETWORKS = "networks.json";
    static final String RADAR = "radar.json";
    static final String PORTRAITS = "portraits/index.json";
    static final String RADIO = "radio/index.json";
    static final String DIARIES = "crew-diary.json";
    static final String JOURNAL = "journal/index.json";
    static final String SUMMARY = "port-summary.json";
    static final String ECONOMY = "economy.json";
    static final String ARCHIVED_FLIGHTS = "flight-archive/index.json";
    static final String CHAPTERS = "chapters/index.json";
    /**
     * Twelve paths, including the portraits array index and the journal and crew diary indexes.
     */
    static final String[] REQUIRED = {
            CURRENT, FLIGHTS, STATIONS, EQUIPMENT, TOPOLOGY, COMMAND, LINKS, EDITORIAL,
            DOSSIERS, PORTRAITS, JOURNAL, DIARIES
    };
    /**
     * When networks.json is absent, doc returns an empty object, so networks() falls back to the
     * station's "infrastructure" block.
     */
    static final String[] OPTIONAL = {ECONOMY, NETWORKS, SCHEDULE, SUMMARY, ARCHIVED_FLIGHTS, RADAR, RADIO, CHAPTERS};
    static final String[] HOURLY =
            {FLIGHTS, STATIONS, EQUIPMENT, COMMAND, LINKS};
    static final String[] OPTIONAL_HOURLY = {SCHEDULE, SUMMARY, RADAR};

    /**
     * Only checks the digit layout; isDay also parses the value, so "2024-02-30" passes this
     * pattern but is rejected.
     */
    private static final Pattern DAY = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");

    /**
     * Keys are document paths and values are envelopes; the constructor keeps the caller's object
     * itself rather than a copy.
     */
    private final JSONObject documents;
    final String hour;
    final long checkedAt;

    World(JSONObject documents, long checkedAt) {
        this.documents = documents;
        this.checkedAt = checkedAt;
        // If the current-station document or its "hour" is missing, str yields "", so hour is
        // never null for the equals calls in sameRevision and matchesHour.
        hour = str(doc(CURRENT), "hour");
    }

    /** Compares document hashes where both are present, otherwise the document bodies. */
    boolean sameRevision(World other) {
        // Cheap checks come first; with equal counts, iterating only this side's keys is enough,
        // because a path missing on the other side gets an empty envelope whose "null" body text
        // differs from any present body.
        if (!hour.equals(other.hour) || documents.length() != other.documents.length()) return false;
        for (String path : keys(documents)) {
            JSONObject left = envelope(path);
            JSONObject right = other.envelope(path);
            // The identity shortcut only applies to a shared envelope instance; two missing
            // envelopes are separate new objects and fall through to the body check.
            if (left == right) continue;
            String leftHash = str(left, "hash");
            String rightHash = str(right, "hash");
            // Hashes decide only when both sides carry one; if either is missing, the bodies'
            // serialized text is compared, and two absent bodies both render as "null" and count
            // as equal.
            if (!leftHash.isEmpty() && !rightHash.isEmpty()) {
                if (!leftHash.equals(rightHash)) return false;
                continue;
            }
            if (!String.valueOf(left.opt("body")).equals(String.valueOf(right.opt("body")))) return false;
        }
        return true;
    }

    JSONObject envelope(String path) { return obj(documents, path); }
    /**
     * Returns the raw body, which may be an array (as for portraits) or null, unlike doc, which
     * yields an empty object for any non-object body.
     */
    Object value(String path) { return envelope(path).opt("body"); }
    JSONObject doc(String path) { return obj(envelope(path), "body"); }
    JSONObject station() { return doc(CURRENT); }
    /**
     * Lenient by design: a missing releaseId on either side counts as a match, so only two
     * non-empty, differing ids reject the body.
     */
    boolean matchesRelease(JSONObject body) {
        String current = str(station(), "releaseId"), release = str(body, "releaseId");
        return current.isEmpty() || release.isEmpty() || current.equals(release);
    }
    /**
     * Requires an exact hour match; when both the snapshot and the body lack an hour, "" equals ""
     * and only the release check remains.
     */
    boolean matchesHour(JSONObject body) { return hour.equals(str(body, "hour")) && matchesRelease(body); }
    JSONObject board() { return doc(FLIGHTS); }
    JSONObject people() { return obj(station(), "people"); }
    JSONObject places() { return obj(station(), "places"); }
    JSONObject access() { return obj(station(), "access"); }
    JSONObject plan() { return obj(doc(TOPOLOGY), "plan"); }
    JSONObject networks() {
        JSONObject doc = doc(NETWORKS);
        return doc.length() == 0 ? obj(station(), "infrastructure") : doc;
    }
    JSONObject person(String id) { return obj(people(), id); }
    /**
     * Both read the board's "next" block; a missing block yields an empty object rather than null.
     */
    JSONObject arrival() { return obj(obj(board(), "next"), "arrival"); }
    JSONObject departure() { return obj(obj(board(), "next"), "departure"); }
    /**
     * byId scans linearly and returns the first item whose id matches, so duplicate ids resolve to
     * the earliest entry.
     */
    JSONObject equipment(String id) { return byId(doc(EQUIPMENT), "items", id); }
    JSONObject vessel(String id) { return byId(doc(EQUIPMENT), "ships", id); }
    JSONObject destination(String id) { return byId(doc(STATIONS), "stations", id); }
    JSONObject post(String id) { return byId(station(), "watch", id); }
    JSONObject network(String id) { return byId(networks(), "networks", id); }
    JSONArray posts() { return arr(station(), "watch"); }
    JSONArray signals() { return arr(obj(station(), "stationStatus"), "signals"); }
    /**
     * Local flights are searched before long-haul ones, so an id present in both lists resolves to
     * the local entry.
     */
    JSONObject flight(String id) {
        JSONObject local = byId(board(), "local", id);
        return local.length() == 0 ? byId(board(), "long", id) : local;
    }
    JSONObject expedition(String id) {
        JSONObject boardFlight = flight(id);
        // A board flight may itself be the expedition; otherwise only the board's next expedition matches.
        if ("expedition".equals(str(boardFlight, "service"))) return boardFlight;
        JSONObject next = obj(board(), "nextExpedition");
        // An empty id never matches, even if nextExpedition also lacks an id; flight("") is
        // already empty, so its service is not "expedition".
        return id.isEmpty() || !id.equals(str(next, "id")) ? new JSONObject() : next;
    }
    /**
     * Local entries come first, then long-haul ones; array entries that are not objects are
     * dropped by items.
     */
    List<JSONObject> flights() {
        List<JSONObject> result = items(board(), "local");
        result.addAll(items(board(), "long"));
        return result;
    }
    /**
     * Falls back to the id itself when places has no label for it.
     */
    String place(String id) { return str(places(), id, id); }
    /**
     * Name lookup order: the station's people entry, then the object-links people entry, then the
     * raw id.
     */
    String name(String id) { return str(person(id), "name", str(obj(obj(doc(LINKS), "people"), id), "name", id)); }

    boolean hasFlight(String id) {
        // Archived flights are keyed by id in a "flights" object, so a flight absent from both
        // board lists still counts when it is archived.
        return !id.isEmpty() && (flight(id).length() > 0 || obj(doc(ARCHIVED_FLIGHTS), "flights").has(id));
    }

    boolean hasPortrait(String id) {
        // The portraits index body is a flat array of ids; any other body type means no portraits
        // are known.
        if (!(value(PORTRAITS) instanceof JSONArray)) return false;
        JSONArray portraits = (JSONArray) value(PORTRAITS);
        for (int index = 0; index < portraits.length(); index++)
            if (id.equals(portraits.optString(index))) return true;
        return false;
    }

    /**
     * Each bare getter call exists only for its side effect: org.json throws JSONException when
     * the key is missing or has the wrong type, which rejects the document.
     */
    static void validateDocument(String path, Object body) throws JSONException {
        if (PORTRAITS.equals(path)) {
            if (!(body instanceof JSONArray)) throw new JSONException("Ожидался массив портретов");
            return;
        }
        if (!(body instanceof JSONObject)) throw new JSONException("Ожидался объект " + path);
        JSONObject document = (JSONObject) body;
        // Crew diaries must declare schema 2 and every other object document schema 1; optInt
        // gives 0 for a missing schema, so an unversioned document is rejected.
        if (document.optInt("schema") != (DIARIES.equals(path) ? 2 : 1)) {
            throw new JSONException("Неизвестная схема " + path);
        }
        switch (path) {
            case CURRENT -> {
                document.getJSONObject("people"); document.getJSONObject("places");
                document.getJSONArray("watch"); document.getJSONObject("stationStatus");
                document.getJSONObject("access");
            }
            case FLIGHTS -> {
                document.getJSONArray("local"); document.getJSONArray("long");
                document.getJSONArray("stations"); document.getJSONArray("legs");
                document.getJSONObject("next");
            }
            case STATIONS -> document.getJSONArray("stations");
            case EQUIPMENT -> {
                document.getJSONArray("items"); document.getJSONArray("groups");
                document.getJSONArray("ships");
            }
            case TOPOLOGY -> {
                JSONObject plan = document.getJSONObject("plan");
                plan.getJSONArray("ringLinks"); plan.getJSONArray("decks");
                plan.getJSONArray("links");
            }
            case COMMAND -> document.getJSONObject("tree");
            case LINKS -> { document.getJSONObject("areas"); document.getJSONObject("people"); }
            case EDITORIAL -> document.getJSONObject("sections");
            case DOSSIERS -> document.getJSONObject("profiles");
            case SCHEDULE -> document.getJSONObject("areas");
            case RADAR -> {
                document.getJSONArray("contacts"); document.getJSONArray("sectors");
                document.getJSONArray("forecast");
                // berthPlan is optional, but if present it must be an object with an "areas"
                // array.
                if (document.has("berthPlan")) {
                    document.getJSONObject("berthPlan").getJSONArray("areas");
                }
            }
            case CHAPTERS -> {
                // getJSONObject throws on any non-object chapter entry before the day and title
                // checks run.
                JSONArray chapters = document.getJSONArray("chapters");
                for (int index = 0; index < chapters.length(); index++) {
                    JSONObject chapter = chapters.getJSONObject(index);
                    if (!isDay(str(chapter, "day")) || str(chapter, "title").trim().isEmpty())
                        throw new JSONException("Некорректный указатель глав");
                }
            }
            case RADIO, JOURNAL, DIARIES -> document.getJSONArray("days");
            // Index paths such as chapters/index.json and radio/index.json match their named cases
            // above, so only per-day files arrive here; paths matching no branch pass with the
            // schema check alone.
            default -> {
                if (path.startsWith("chapters/")) {
                    // A chapter file's "day" must match its file name, for example
                    // chapters/2024-05-01.json must hold day "2024-05-01", and it needs a
                    // non-blank title and at least one scene with non-blank text.
                    validateDayFile(path, document, "day");
                    JSONArray scenes = document.getJSONArray("scenes");
                    if (str(document, "title").trim().isEmpty() || scenes.length() == 0)
                        throw new JSONException("Пустая глава");
                    for (int index = 0; index < scenes.length(); index++)
                        if (str(scenes.getJSONObject(index), "text").trim().isEmpty())
                            throw new JSONException("Пустая сцена");
                } else if (path.startsWith("radio/")) {
                    validateDayFile(path, document, "date"); document.getJSONArray("entries");
                } else if (path.matches("(?:journal|crew-diary)/[0-9-]+\\.json")
                        || path.startsWith("diary/")) {
                    document.getJSONArray("entries");
                }
            }
        }
    }

    private static void validateDayFile(String path, JSONObject document, String field)
            throws JSONException {
        String day = str(document, field);
        // Takes everything after the first slash, so radio/2024-05-01.json gives
        // "2024-05-01.json"; a deeper path like chapters/a/2024-05-01.json gives
        // "a/2024-05-01.json" and fails.
        if (!isDay(day) || !path.substring(path.indexOf('/') + 1).equals(day + ".json")) {
            throw new JSONException("Дата записи не совпадает с запрошенной");
        }
    }

    static boolean isDay(String value) {
        if (!DAY.matcher(value).matches()) return false;
        try { LocalDate.parse(value); return true; } catch (DateTimeParseException error) { return false; }
    }

    /**
     * A missing key, a non-object value or a null source all yield a fresh empty object, so
     * callers can chain lookups without null checks.
     */
    static JSONObject obj(JSONObject source, String key) {
        JSONObject result = source == null ? null : source.optJSONObject(key);
        return result == null ? new JSONObject() : result;
    }

    /**
     * An out-of-range index or a non-object element yields an empty object.
     */
    static JSONObject obj(JSONArray source, int index) {
        JSONObject result = source.optJSONObject(index);
        return result == null ? new JSONObject() : result;
    }

    static JSONArray arr(JSONObject source, String key) {
        JSONArray result = source == null ? null : source.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    static List<JSONObject> items(JSONObject source, String key) { return items(arr(source, key)); }

    /**
     * Non-object elements are skipped, so list positions need not match the source array's
     * indexes.
     */
    static List<JSONObject> items(JSONArray source) {
        List<JSONObject> result = new ArrayList<>();
        for (int index = 0; index < source.length(); index++)
            if (source.optJSONObject(index) != null) result.add(source.optJSONObject(index));
        return result;
    }

    static List<String> strings(JSONObject source, String key) { return strings(arr(source, key)); }

    /**
     * Only actual string elements are kept; numbers and nested values are skipped rather than
     * converted.
     */
    static List<String> strings(JSONArray source) {
        List<String> result = new ArrayList<>();
        for (int index = 0; index < source.length(); index++)
            if (source.opt(index) instanceof String) result.add(source.optString(index));
        return result;
    }

    /**
     * Order follows the JSONObject's own key iteration, not insertion order.
     */
    static List<String> keys(JSONObject source) {
        List<String> result = new ArrayList<>();
        source.keys().forEachRemaining(result::add);
        return result;
    }

    static JSONObject byId(JSONObject source, String key, String id) {
        // A null or empty id short-circuits to an empty object, so items with no "id" can never
        // match.
        if (id == null || id.isEmpty()) return new JSONObject();
        for (JSONObject item : items(source, key)) if (id.equals(str(item, "id"))) return item;
        return new JSONObject();
    }

    static String str(JSONObject source, String key) { return str(source, key, ""); }

    /**
     * A missing key, JSON null or an empty string all give the fallback; optString turns other
     * scalars into text, so 5 becomes "5".
     */
    static String str(JSONObject source, String key, String fallback) {
        if (source == null || source.isNull(key)) return fallback;
        String result = source.optString(key); return result.isEmpty() ? fallback : result;
    }

    /**
     * Expects ISO layout "YYYY-MM-DDTHH:MM...": "2024-05-01T09:30:00" gives "09:30"; anything
     * shorter than 16 characters is returned unchanged.
     */
    static String time(String value) { return value.length() >= 16 ? value.substring(11, 16) : value; }

    /**
     * Reorders an ISO date into day.month.year: "2024-05-01T09:30" gives "01.05.2024"; strings too
     * short or without a dash at position 4 pass through.
     */
    static String date(String value) {
        return value.length() < 10 || value.charAt(4) != '-' ? value :
                value.substring(8, 10) + "." + value.substring(5, 7) + "." + value.substring(0, 4);
    }

    /**
     * "2024-05-01T09:30" gives "01.05.2024 · 09:30", while a bare "2024-05-01" gives only
     * "01.05.2024".
     */
    static String stamp(String value) { return join(date(value), value.length() >= 16 ? time(value) : ""); }

    /**
     * Null and empty parts are dropped before joining, so join("a", "", "b") gives "a · b" with no
     * doubled separator.
     */
    static String join(String... parts) {
        List<String> kept = new ArrayList<>();
        for (String part : parts) if (part != null && !part.isEmpty()) kept.add(part);
        return String.join(" · ", kept);
    }

    /**
     * Unknown mode codes are returned as-is, so new codes still show something.
     */
    static String mode(String value) {
        return switch (value) {
            case "watch" -> "На вахте"; case "work" -> "На работе";
            case "free" -> "Вне смены"; case "sleep" -> "Отдыхает";
            case "transit" -> "В пути"; case "away" -> "Вне станции";
            default -> value;
        };
    }

    /**
     * "berth" and "docked" share one label; unrecognized statuses pass through unchanged.
     */
    static String flightStatus(String value) {
        return switch (value) {
            case "planned" -> "По расписанию"; case "delayed" -> "Задержан";
            case "preparing" -> "Готовится к выходу"; case "approach" -> "На подходе";
            case "berth", "docked" -> "У причала"; case "unconfirmed" -> "Нет отметки о подходе";
            case "lateAtBerth" -> "У причала после окна выхода";
            case "outbound" -> "Вышел из порта"; case "returned" -> "Вернулся в порт";
            case "inbound" -> "Летит к порту";
            case "arrived" -> "Прибыл в пункт назначения";
            case "received" -> "Груз принят";
            case "held" -> "Отправление задержано";
            case "cancelled" -> "Отменён"; case "returning" -> "На обратном пути";
            case "awaitingReturn" -> "Ждём отметки о возвращении";
            default -> value;
        };
    }

    static String severity(String value) {
        return switch (value) {
            case "normal" -> "Норма"; case "warning" -> "Внимание";
            case "critical" -> "Критично"; default -> value;
        };
    }

    /**
     * The network defaults to "signal" and the segment falls back to the title, then to "":
     * {network: "power", title: "Main"} gives "power/Main".
     */
    static String signalId(JSONObject signal) {
        return String.join("/", str(signal, "network", "signal"), str(signal, "segment", str(signal, "title")));
    }

    /**
     * Rebuilds each signal's id with signalId and returns the first match, so signals that produce
     * the same id shadow later ones.
     */
    JSONObject signal(String id) {
        for (JSONObject item : items(signals())) if (signalId(item).equals(id)) return item;
        return new JSONObject();
    }

    /**
     * Unknown station ids are shown raw; the arrow appears only when both sides are non-empty, so
     * route("", "b") gives just "b".
     */
    String route(String from, String to) {
        String left = str(destination(from), "name", from);
        String right = str(destination(to), "name", to);
        return left + (left.isEmpty() || right.isEmpty() ? "" : " → ") + right;
    }

    /** Typed reference, equal when type and id match. */
    static final class Ref {
        final String type;
        final String id;

        Ref(String type, String id) { this.type = type; this.id = id; }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Ref)) return false;
            Ref ref = (Ref) other;
            return type.equals(ref.type) && id.equals(ref.id);
        }

        /**
         * Hashes the same two fields equals compares, keeping Ref consistent as a map key or set
         * member.
         */
        @Override public int hashCode() { return Objects.hash(type, id); }
    }
}
