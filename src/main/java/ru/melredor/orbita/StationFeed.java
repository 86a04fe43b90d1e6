/*
 * Keeps a local JSON cache of the station's summary, current and radar documents plus an optional
 * radio day, refreshed over HTTP. refresh fetches and validates the three required documents and
 * checks that they share one release. It then tries the radio index and writes the combined object
 * only after every required step has succeeded, so any failure before that leaves the old cache
 * intact.
 */
package ru.melredor.orbita;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class StationFeed {
    private final AtomicFile cache;

    StationFeed(Context context) {
        // AtomicFile keeps the previous cache readable if a write fails midway.
        cache = new AtomicFile(new File(context.getFilesDir(), "tv-station.json"));
    }

    JSONObject cached() {
        return WorldStore.read(cache);
    }

    JSONObject refresh() throws Exception {
        JSONObject current = cached();
        JSONObject summary = fetch(World.SUMMARY);
        JSONObject station = fetch(World.CURRENT);
        JSONObject radar = fetch(World.RADAR);
        World.validateDocument(World.CURRENT, station);
        World.validateDocument(World.RADAR, radar);
        // An empty summary hour or an hour or release mismatch aborts with an IOException before
        // the cache is touched.
        if (World.str(summary, "hour").isEmpty() || !sameRelease(summary, station)
                || !sameRelease(summary, radar))
            throw new IOException("Публикуется новый срез");
        // Starts from the cached radio, so a failing or mismatched radio index keeps the previous
        // day.
        JSONObject radio = World.obj(current, "radio");
        try {
            JSONObject index = fetch(World.RADIO);
            if (sameRelease(summary, index))
                for (JSONObject entry : World.items(index, "days")) {
                    String date = World.str(entry, "date");
                    if (!World.isDay(date))
                        continue;
                    String path = "radio/" + date + ".json";
                    JSONObject day = fetch(path);
                    World.validateDocument(path, day);
                    radio = day;
                    break;
                }
        } catch (Exception ignored) {
            // Радио необязательно: при ошибке остаётся прежнее из кэша.
        }
        JSONObject next = new JSONObject().put("summary", summary).put("station", station)
                .put("radar", radar).put("radio", radio);
        WorldStore.write(cache, next);
        return next;
    }

    /**
     * Hours must match exactly; release ids are compared only when both are present.
     */
    private static boolean sameRelease(JSONObject a, JSONObject b) {
        String ra = World.str(a, "releaseId"), rb = World.str(b, "releaseId");
        return World.str(a, "hour").equals(World.str(b, "hour"))
                && (ra.isEmpty() || rb.isEmpty() || ra.equals(rb));
    }

    /**
     * Any status other than 200 throws; the body goes through WorldStore.read with a 4 MiB limit,
     * is decoded as UTF-8, and the connection is disconnected even on failure.
     */
    static JSONObject fetch(String path) throws Exception {
        HttpURLConnection connection = WorldStore.open(path, "", "");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Нет данных станции");
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(WorldStore.read(input, 4 * 1024 * 1024),
                        StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
