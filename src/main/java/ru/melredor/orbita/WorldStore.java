/*
 * Downloads a fixed set of JSON documents from a base URL, keeps the last accepted set as an
 * on-disk snapshot, and caches individually requested documents under hashed file names. sync
 * fetches every required and optional name at once on a six-thread pool, sending each previous
 * envelope's ETag and Last-Modified so that a 304 reuses the stored body. A failed required fetch
 * aborts the sync, while a failed optional one falls back to the previous envelope. acceptSnapshot
 * then checks hour and release consistency and drops inconsistent optional entries before the
 * snapshot is written and assigned to world. Snapshot work runs under snapshotLock and archive
 * work under documentLock, and both persist through AtomicFile, where any read error collapses to
 * an empty object.
 */
package ru.melredor.orbita;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class WorldStore {
    /**
     * Paths are appended directly to this base, so an override through the orbita.world property
     * needs a trailing slash.
     */
    static final String BASE = System.getProperty("orbita.world", "https://games.studio.example/game-worlds/orbita/");
    /**
     * Byte cap on one downloaded body, enforced inside transfer.
     */
    private static final int MAX_JSON = 12 * 1024 * 1024;
    /**
     * Accepts one or more slash-separated segments of letters, digits and _ @ . % -; open applies
     * further checks after this match.
     */
    private static final Pattern PATH = Pattern.compile("[A-Za-z0-9_@.%-]+(?:/[A-Za-z0-9_@.%-]+)*");
    private final ExecutorService requests = Executors.newFixedThreadPool(6);
    private final AtomicFile snapshot;
    private final File documents;
    private final Object snapshotLock = new Object(), documentLock = new Object();
    /**
     * Volatile so that current() and the unlocked check in load see a world assigned under
     * snapshotLock by another thread.
     */
    private volatile World world;

    WorldStore(Context context) {
        snapshot = new AtomicFile(new File(context.getFilesDir(), "world.json"));
        documents = new File(context.getFilesDir(), "archive");
    }

    World current() { return world; }

    /**
     * Double-checked: an unlocked fast path, then a re-check under the lock. A missing or corrupt
     * snapshot, or one with an empty documents map, leaves world null, so load returns null and
     * rereads the file on the next call.
     */
    World load() {
        if (world != null) return world;
        synchronized (snapshotLock) {
            if (world == null) {
                JSONObject saved = read(snapshot);
                JSONObject map = World.obj(saved, "documents");
                if (map.length() > 0) world = new World(map, saved.optLong("checkedAt"));
            }
            return world;
        }
    }

    /**
     * Holds snapshotLock for the whole network round trip, so a load that finds world null blocks
     * until the sync ends; the nested load call is fine because Java monitors are reentrant.
     */
    World sync() throws IOException, JSONException {
        synchronized (snapshotLock) {
            World previous = load();
            List<String> names = new ArrayList<>();
            Collections.addAll(names, World.REQUIRED);
            Collections.addAll(names, World.OPTIONAL);
            // Insertion order makes results get awaited required names first, so a failed required
            // fetch is noticed before optional ones are waited on.
            Map<String, Future<JSONObject>> loaded = new LinkedHashMap<>();
            for (String name : names) {
                loaded.put(name, requests.submit(() -> fetchJson(
                    name, previous == null ? new JSONObject() : previous.envelope(name))));
            }
            JSONObject map = new JSONObject();
            for (Map.Entry<String, Future<JSONObject>> entry : loaded.entrySet()) {
                try {
                    map.put(entry.getKey(), entry.getValue().get());
                } catch (InterruptedException e) {
                    // cancel(true) interrupts running fetches, and transfer checks the interrupt
                    // flag between chunks, so downloads stop early.
                    for (Future<JSONObject> pending : loaded.values()) pending.cancel(true);
                    Thread.currentThread().interrupt();
                    throw new IOException("Синхронизация прервана", e);
                } catch (ExecutionException e) {
                    if (Arrays.asList(World.REQUIRED).contains(entry.getKey())) {
                        for (Future<JSONObject> pending : loaded.values()) pending.cancel(true);
                        throw new IOException("Не удалось обновить " + entry.getKey(), e.getCause());
                    }
                    // An optional fetch that failed keeps the last accepted envelope; with none
                    // stored, the name is simply absent from the map.
                    JSONObject cached = previous == null
                        ? new JSONObject() : previous.envelope(entry.getKey());
                    if (cached.length() > 0) map.put(entry.getKey(), cached);
                }
            }
            // If validation throws here, neither the stored file nor world changes, so the
            // previous snapshot stays current.
            World next = acceptSnapshot(map, previous, System.currentTimeMillis());
            // The map is written after acceptSnapshot's removals, so dropped documents are not
            // persisted.
            write(snapshot, new JSONObject()
                .put("checkedAt", next.checkedAt).put("documents", map));
            world = next;
            return next;
        }
    }

    /**
     * Throws JSONException when the snapshot hour is not an ISO-8601 date-time with offset, and
     * IOException when a required hourly document belongs to another hour, which sync reports as a
     * publication still in progress.
     */
    static World acceptSnapshot(JSONObject map, World previous, long now)
        throws IOException, JSONException {
        World next = new World(map, now);
        try {
            OffsetDateTime.parse(next.hour);
        } catch (DateTimeParseException e) {
            throw new JSONException("Некорректный час мира");
        }
        // Every required hourly document must belong to the snapshot's hour.
        for (String name : World.HOURLY) {
            if (!next.matchesHour(next.doc(name)))
                throw new IOException("На сайте ещё публикуется новая вахта");
        }
        // Optional hourly documents from another hour are dropped.
        for (String name : World.OPTIONAL_HOURLY) {
            if (next.matchesHour(next.doc(name))) continue;
            map.remove(name);
        }
        // The networks document is removed unless its release matches, its hour equals the hour in
        // the station's infrastructure object, and its "at" value equals the snapshot hour.
        JSONObject networks = next.doc(World.NETWORKS);
        if (networks.length() != 0) {
            JSONObject station = World.obj(next.station(), "infrastructure");
            if (!next.matchesRelease(networks)
                || !World.str(networks, "hour").equals(World.str(station, "hour"))
                || !next.hour.equals(World.str(networks, "at", next.hour)))
                map.remove(World.NETWORKS);
        }
        JSONObject radio = next.doc(World.RADIO);
        // Radio is replaced only when it names a non-empty hour that differs; radio with an empty
        // hour is kept as is. A mismatched radio falls back to the previous envelope, or is
        // dropped when there is none.
        if (!next.matchesHour(radio) && !World.str(radio, "hour").isEmpty()) {
            JSONObject cached = previous == null
                ? new JSONObject() : previous.envelope(World.RADIO);
            if (cached.length() == 0) map.remove(World.RADIO);
            else map.put(World.RADIO, cached);
        }
        return next;
    }

    /**
     * Disk only, with no network and no lock; a missing or unreadable file yields an empty object.
     */
    JSONObject cachedDocument(String path) {
        return World.obj(read(new AtomicFile(
            new File(documents, digest(path) + ".json"))), "body");
    }

    /**
     * File names are the SHA-256 hex of the path, so any allowed path maps to a fixed 64-character
     * name. With fresh false a cached body is returned without a request; with fresh true the
     * server is asked, and any failure falls back to the cached body when one exists.
     */
    JSONObject document(String path, boolean fresh) throws IOException, JSONException {
        synchronized (documentLock) {
            AtomicFile file = new AtomicFile(new File(documents, digest(path) + ".json"));
            JSONObject cached = read(file);
            if (!fresh && cached.has("body")) return cached.getJSONObject("body");
            try {
                JSONObject loaded = fetchJson(path, cached);
                // Stored so that envelopes listed by cachedDocuments can be traced back to their
                // resource path.
                loaded.put("path", path);
                write(file, loaded);
                return loaded.getJSONObject("body");
            } catch (IOException | JSONException e) {
                if (cached.has("body")) return cached.getJSONObject("body");
                throw e;
            }
        }
    }

    /**
     * Returns whole envelopes rather than bodies, skips files without a body, and gives an empty
     * list when the archive directory does not exist, since listFiles then returns null.
     */
    List<JSONObject> cachedDocuments() {
        synchronized (documentLock) {
            List<JSONObject> result = new ArrayList<>();
            File[] files = documents.listFiles((dir, name) -> name.endsWith(".json"));
            if (files == null) return result;
            for (File file : files) {
                JSONObject envelope = read(new AtomicFile(file));
                if (envelope.has("body")) result.add(envelope);
            }
            return result;
        }
    }

    boolean deleteDocument(String path) {
        synchronized (documentLock) {
            AtomicFile file = new AtomicFile(new File(documents, digest(path) + ".json"));
            // The existence check decides the return value, so deleting an unknown path reports
            // false.
            if (!file.getBaseFile().exists()) return false;
            file.delete();
            return true;
        }
    }

    private static JSONObject fetchJson(String path, JSONObject cached)
        throws IOException, JSONException {
        HttpURLConnection connection = open(path, World.str(cached, "etag"),
            World.str(cached, "modified"));
        try {
            int code = connection.getResponseCode();
            // A 304 counts only when a cached body exists; with an empty cache it falls through to
            // the next line and throws, for example "news HTTP 304".
            if (code == 304 && cached.has("body")) return cached;
            if (code != 200) throw new IOException(path + " HTTP " + code);
            String raw;
            try (InputStream input = connection.getInputStream()) {
                raw = new String(read(input, MAX_JSON), StandardCharsets.UTF_8);
            }
            Object body = new JSONTokener(raw).nextValue();
            World.validateDocument(path, body);
            // org.json's put drops a key whose value is null, so a missing ETag or Last-Modified
            // header leaves that key out of the envelope.
            return new JSONObject().put("body", body).put("hash", digest(raw))
                .put("etag", connection.getHeaderField("ETag"))
                .put("modified", connection.getHeaderField("Last-Modified"));
        } finally { connection.disconnect(); }
    }

    static HttpURLConnection open(String path, String etag, String modified) throws IOException {
        if (!PATH.matcher(path).matches() || path.contains("..") || path.indexOf('%') >= 0)
            throw new IOException("Некорректный путь ресурса");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so a 3xx status ends up as an HTTP error in fetchJson.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(16_000);
        connection.setRequestProperty("User-Agent", "Orbita-Android/0.1");
        if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
        if (!modified.isEmpty())
            connection.setRequestProperty("If-Modified-Since", modified);
        return connection;
    }

    /**
     * Produces 64 lower-case hex characters; masking with 15 after the shift strips the sign
     * extension of negative bytes, so 0xF3 becomes "f3".
     */
    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte part : bytes)
                out.append(Character.forDigit((part >> 4) & 15, 16))
                    .append(Character.forDigit(part & 15, 16));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static JSONObject read(AtomicFile file) {
        try (InputStream in = file.openRead()) {
            // Stored envelopes wrap a body of up to MAX_JSON bytes plus metadata, hence twice the
            // limit: 2 × 12 MiB = 24 MiB. Any read or parse failure yields an empty object, so a
            // corrupt file looks the same as a missing one.
            return new JSONObject(new String(read(in, MAX_JSON * 2), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * finishWrite replaces the base file in one step, and failWrite discards the partial copy, so
     * a failed write leaves the old content readable.
     */
    static void write(AtomicFile file, JSONObject value) throws IOException {
        FileOutputStream out = file.startWrite();
        try {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | RuntimeException failure) {
            file.failWrite(out);
            throw failure;
        }
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transfer(input, output, limit);
        return output.toByteArray();
    }

    /**
     * The limit is checked before writing each chunk, so no more than limit bytes are kept, and
     * total is a long so it cannot overflow. For example, with a 12 MiB limit, one byte over
     * throws. The interrupt check lets cancellation stop a download between reads.
     */
    static void transfer(InputStream input, OutputStream output, int limit) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > limit) throw new IOException("Ресурс превышает допустимый размер");
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Загрузка прервана");
            output.write(buffer, 0, count);
        }
    }
}
