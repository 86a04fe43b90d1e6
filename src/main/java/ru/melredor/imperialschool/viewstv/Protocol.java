/*
 * Checks and reads what the views server publishes. url confines an address to the base path on
 * the server's scheme, host and port, and relative strips that base path from an accepted address.
 * integer and time parse numbers and timestamps strictly. A caller reads a theme's current block,
 * checks it with publishedVideo, fetches the address statePath returns, and passes that state to
 * frame. savedFrame and Frame.json round-trip a frame through storage under the same keys.
 * Refusals come from require, while missing or wrongly typed JSON keys surface from org.json as
 * JSONException.
 */
package ru.melredor.imperialschool.viewstv;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules of the views server: which addresses belong to it, and how its theme blocks, states and
 * frames are read. Every refusal is an IllegalArgumentException.
 */
public final class Protocol {
    /** The views base; the Java system property viewstv.base points it at another server. */
    static final String BASE = System.getProperty("viewstv.base",
            "https://games.studio.example/assets/arcade/views/");
    /**
     * Device name of the 3840x2160 profile that videoProfile switches a theme to; statePath then
     * requires the state to lie in a folder of this name.
     */
    static final String VIDEO_DEVICE = "desktop_3840x2160";

    /**
     * Single point of refusal for every check here, so callers can catch one
     * IllegalArgumentException whichever rule failed.
     */
    public static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Only the views server's scheme, host and port, with no user info, and a path under the base
     * with no dot segments.
     */
    public static URI url(String value) {
        // URI.create throws if the viewstv.base property is not a valid URI, so a bad property
        // shows up on the first address checked.
        URI base = URI.create(BASE), uri;
        try {
            // new URI throws NullPointerException on null, so a null address gets the same refusal
            // as a malformed one.
            uri = new URI(value);
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException("Неверный адрес");
        }
        // getPath is decoded, so an encoded segment such as %2E%2E is checked as the dot segment
        // it stands for; an opaque URI has a null path and is refused.
        String path = uri.getPath();
        // Ports compare as numbers, and URI gives -1 for an absent port, so when the base names no
        // port an address naming one, even the scheme's default, is refused. Wrapping the path in
        // slashes lets one pattern catch a . or .. segment at the start, middle or end: a path
        // ending in /.. becomes .../../ and matches.
        require(base.getScheme().equals(uri.getScheme()) && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort() && uri.getRawUserInfo() == null && path != null
                && path.startsWith(base.getPath()) && !("/" + path + "/").matches(".*/\\.\\.?/.*"),
                "Адрес вне сервера видов");
        return uri;
    }

    /** The path of an address on the views server, after the base. */
    static String relative(String value) { return url(value).getPath().substring(URI.create(BASE).getPath().length()); }

    /**
     * Exact string match against BASE plus the path, so a query string, fragment or differently
     * cased host makes it false.
     */
    public static boolean endpoint(String url, String path) { return (BASE + path).equals(url); }

    /**
     * Exactly 64 lowercase hex digits, the length of a SHA-256 hex digest; uppercase digits or
     * null give false.
     */
    public static boolean hash(String value) { return value != null && value.matches("[0-9a-f]{64}"); }

    /**
     * One letter or digit, then up to 79 letters, digits, underscores or hyphens, so 1 to 80
     * characters that never start with - or _.
     */
    public static boolean id(String value) { return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,79}"); }

    /** A whole JSON number within min..max; 1.0 or "1" is refused. */
    public static long integer(JSONObject object, String key, long min, long max) throws JSONException {
        // org.json gives Integer or Long for whole literals and another type for 1.0 or a quoted
        // string, so the instanceof test is what refuses them; a missing key throws JSONException
        // from get.
        Object value = object.get(key);
        require((value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= min && ((Number) value).longValue() <= max, "Неверное число " + key);
        return ((Number) value).longValue();
    }

    /**
     * Needs an ISO-8601 date-time with an offset; a value without one, or null, becomes the same
     * refusal. The result is in epoch milliseconds, the unit frame compares against now.
     */
    public static long time(String value) {
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException | NullPointerException e) {
            throw new IllegalArgumentException("Неверное время");
        }
    }

    /**
     * Fallback theme at 1920x1080 whose current block sits under BASE; its descriptor is a new
     * empty object.
     */
    public static Theme defaultTheme() {
        return new Theme("orbital-station", "Орбитальная станция", "desktop_1920x1080",
                BASE + "themes/orbital-station/current.json", 1920, 1080, new JSONObject());
    }

    /**
     * Keeps id, title, current address and the very same descriptor object and changes only device
     * and size, so the same current block is read and publishedVideo then demands a rendition for
     * VIDEO_DEVICE.
     */
    public static Theme videoProfile(Theme theme) {
        return new Theme(theme.id, theme.title, VIDEO_DEVICE, theme.current, 3840, 2160, theme.descriptor);
    }

    /** The theme's current block must be of this theme and publish a state for its device. */
    public static void publishedVideo(JSONObject block, Theme theme) throws JSONException {
        // The block's theme must match, and a rendition must exist under the theme's device;
        // getInt and getString throw JSONException when a key is absent.
        require(block.getInt("schema") == 1 && block.getString("theme").equals(theme.id)
                && block.getJSONObject("renditions").has(theme.device), "Вид не опубликован для этого профиля");
    }

    /** The state named by the block: a JSON file under themes/theme/device/. */
    public static String statePath(JSONObject block, Theme theme) throws JSONException {
        // Example: theme orbital-station with device desktop_1920x1080 accepts a state whose path
        // after the base is themes/orbital-station/desktop_1920x1080/now.json; relative runs the
        // full url check first, so a foreign host is refused before the pattern is tried.
        String state = block.getJSONObject("renditions").getJSONObject(theme.device).getString("state");
        require(relative(state).matches("themes/" + theme.id + "/" + theme.device + "/[a-zA-Z0-9_-]+\\.json"), "Неверный адрес состояния");
        return state;
    }

    /** The state's picture, which must be the theme's size and cover now. */
    public static Frame frame(JSONObject state, JSONObject block, Theme theme, long now) throws JSONException {
        // Identity is checked before time and size, so a state for another device is refused as
        // such even when it is also stale.
        require(state.getInt("schema") == 1 && state.getString("theme").equals(theme.id)
                && state.getString("device").equals(theme.device), "Неверное состояние вида");
        // Both times are epoch milliseconds, comparable with now.
        long start = time(state.getString("valid_from")), until = time(state.getString("valid_until"));
        // The window is half-open: with start 1000 and until 2000, now 1000 is accepted and now
        // 2000 is refused as stale.
        require(start <= now && now < until, "Состояние вида устарело");
        JSONObject image = state.getJSONObject("image");
        // The size must equal the theme's exactly, so a 1920x1080 image fails the 3840x2160 video
        // profile.
        require(image.getInt("width") == theme.width && image.getInt("height") == theme.height, "Неверный размер вида");
        // An absent title falls back to the theme's title.
        Frame frame = Sources.pictureFrame(image, theme, state.optString("title", theme.title), start, until);
        // Marks a station frame with no source, and refreshAt equal to until makes the frame ask
        // for a refresh exactly when its state expires.
        frame.kind = "station";
        frame.sourceId = "none";
        frame.refreshAt = until;
        return frame;
    }

    /** Reads back what Frame.json wrote, with the same checks as fresh data. */
    public static Frame savedFrame(JSONObject saved) throws JSONException {
        // getString throws JSONException for a missing key before any check runs.
        String theme = saved.getString("theme"), title = saved.getString("title"), url = saved.getString("url");
        // Repeats the fresh-data rules: lowercase id form for theme, id for device, a title of 1
        // to 300 characters, a url that Sources.pictureURL accepts for that theme, sha and id as
        // 64-hex hashes, and a format equal to what the url implies, since the Frame constructor
        // derives it from the url again.
        require(theme.matches("[a-z0-9][a-z0-9_-]{0,79}") && id(saved.getString("device")) && !title.isEmpty()
                && title.length() <= 300 && Sources.pictureURL(url, theme) && hash(saved.getString("sha"))
                && hash(saved.getString("id")) && ImageFormat.fromURL(url).equals(saved.getString("format")),
                "Неверный сохранённый кадр");
        // integer refuses fractions and out-of-range numbers: width and height 1 to 16384, so the
        // int casts cannot overflow; bytes 1 to 33554432 (32 MiB); until at least 1, so a start of
        // 0 can still precede it.
        Frame frame = new Frame(theme, saved.getString("device"), title, url, saved.getString("sha"),
                saved.getString("id"), (int) integer(saved, "width", 1, 16384), (int) integer(saved, "height", 1, 16384),
                integer(saved, "bytes", 1, 32L * 1024 * 1024), integer(saved, "start", 0, Long.MAX_VALUE),
                integer(saved, "until", 1, Long.MAX_VALUE));
        // A zero or negative span is refused, matching the half-open window that frame uses.
        require(frame.start < frame.until, "Неверный срок кадра");
        // kind and sourceId are taken as written, with no pattern check.
        frame.kind = saved.getString("kind");
        frame.sourceId = saved.getString("sourceId");
        frame.refreshAt = integer(saved, "refreshAt", 0, Long.MAX_VALUE);
        return frame;
    }

    /**
     * A theme with the device profile it is shown at; current is the address of the theme's
     * current block.
     */
    public static final class Theme {
        public final String id, title, device, current;
        public final int width, height;
        public final JSONObject descriptor;

        public Theme(String id, String title, String device, String current, int width, int height, JSONObject descriptor) {
            this.id = id; this.title = title; this.device = device; this.current = current;
            this.width = width; this.height = height; this.descriptor = descriptor;
        }
    }

    /** One picture: sha is the file's hash, id the picture's identity (its file hash too). */
    public static final class Frame {
        public final String theme, device, title, url, sha, id, format;
        public final int width, height;
        public final long bytes, start, until;
        /**
         * Set after construction by frame or savedFrame; json writes them and savedFrame reads
         * them back.
         */
        public String kind = "", sourceId = "";
        public long refreshAt;

        public Frame(String theme, String device, String title, String url, String sha, String id,
                int width, int height, long bytes, long start, long until) {
            this.theme = theme; this.device = device; this.title = title; this.url = url; this.sha = sha;
            // format is always derived from the url, so the two cannot disagree.
            this.id = id; this.format = ImageFormat.fromURL(url); this.width = width; this.height = height;
            this.bytes = bytes; this.start = start; this.until = until;
        }

        /**
         * Writes every field under the key savedFrame reads, so a frame written here and read back
         * by savedFrame keeps its values when they pass its checks.
         */
        public JSONObject json() throws JSONException {
            return new JSONObject().put("theme", theme).put("device", device).put("title", title).put("url", url)
                    .put("sha", sha).put("id", id).put("format", format).put("width", width).put("height", height)
                    .put("bytes", bytes).put("start", start).put("until", until).put("kind", kind)
                    .put("sourceId", sourceId).put("refreshAt", refreshAt);
        }
    }
}
