/*
 * Tests the Sources helpers with hand-built JSON. They cover choosing a theme's landscape format,
 * choosing a daily, monthly or seasonal frame from a catalog, and choosing a weather frame from a
 * forecast interval. Small builders make catalog files, catalog items and noon-UTC timestamps.
 * Each weather case changes one field of the current or forecast document and shows which
 * consistency checks reject it.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SourcesTest {
    static final String BASE = "http://localhost:18082/assets/arcade/views/";
    /**
     * A 64-character value that every file below shares.
     */
    static final String SHA = "a".repeat(64);

    /**
     * The format is png for a `.png` name and jpeg for anything else.
     */
    static JSONObject file(String name, int width, int height) throws Exception {
        return new JSONObject().put("format", name.endsWith(".png") ? "png" : "jpeg").put("url", BASE + "files/" + name)
                .put("sha256", SHA).put("bytes", 1000).put("width", width).put("height", height);
    }

    static JSONObject item(String id, String collection, JSONObject... files) throws Exception {
        return new JSONObject().put("id", id).put("collection", collection).put("title", "Кадр " + id)
                .put("files", new JSONArray(files));
    }

    /**
     * Noon UTC on the given day, in epoch milliseconds.
     */
    static long at(String day) { return LocalDate.parse(day).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(); }

    @Test
    public void themesPickTheirLandscapeFormatOrPicture() throws Exception {
        JSONObject weather = new JSONObject().put("id", "alps").put("title", "Альпы").put("type", "weather")
                .put("current_url", BASE + "weather/alps/current.json").put("formats", new JSONObject()
                        .put("tall", new JSONObject().put("width", 1080).put("height", 1920))
                        .put("wide", new JSONObject().put("width", 3840).put("height", 2160))
                        .put("small", new JSONObject().put("width", 1024).put("height", 768)));
        // The theme picks "wide": tall is portrait, and small is landscape but not the one chosen.
        Protocol.Theme theme = Sources.theme(weather, new JSONObject());
        assertEquals("wide", theme.device);
        assertEquals(3840, theme.width);
        // One format with zero width is enough for the whole theme to be refused.
        weather.getJSONObject("formats").put("bad", new JSONObject().put("width", 0).put("height", 10));
        assertThrows(IllegalArgumentException.class, () -> Sources.theme(weather, new JSONObject()));

        // p1 has only a portrait file; p2 adds a 1920x1080 png.
        JSONObject catalog = new JSONObject().put("items", new JSONArray()
                .put(item("p1", "sea", file("tall.jpg", 1080, 1920)))
                .put(item("p2", "sea", file("tall.jpg", 1080, 1920), file("wide.png", 1920, 1080))));
        // A theme without formats gets the device "plain" and takes its width from the landscape
        // file in the catalog.
        Protocol.Theme plain = Sources.theme(new JSONObject().put("id", "sea").put("title", "Море"), catalog);
        assertEquals("plain", plain.device);
        assertEquals(1920, plain.width);
        // An id with capitals and a slash is refused.
        assertThrows(IllegalArgumentException.class,
                () -> Sources.theme(new JSONObject().put("id", "Bad/Id").put("title", "x"), catalog));
        // No catalog item belongs to "lake", so there is no picture to pick.
        assertThrows(IllegalArgumentException.class,
                () -> Sources.theme(new JSONObject().put("id", "lake").put("title", "Озеро"), catalog));
    }

    @Test
    public void ordinaryFramesFollowTheDailyMonthlyAndSeasonalSchedules() throws Exception {
        // Three items belong to "sea"; z belongs to "other" and is not a candidate.
        JSONObject config = new JSONObject().put("timezone", "UTC").put("items", new JSONArray()
                .put(item("a", "sea", file("a.jpg", 1920, 1080))).put(item("b", "sea", file("b.jpg", 1920, 1080)))
                .put(item("c", "sea", file("c.png", 1920, 1080))).put(item("z", "other", file("z.jpg", 1920, 1080))));
        Protocol.Theme daily = new Protocol.Theme("sea", "Море", "plain", "", 1920, 1080, new JSONObject());
        // Epoch day 20437 (2025-12-15) with three candidates gives index 1.
        Protocol.Frame frame = Sources.ordinary(config, daily, "auto", at("2025-12-15"));
        assertEquals(BASE + "files/b.jpg", frame.url);
        // The daily frame holds until the next midnight UTC, which is noon on the 16th minus
        // twelve hours.
        assertEquals(at("2025-12-16") - 12 * 3_600_000L, frame.until);
        assertEquals("plain", frame.kind);

        // December maps to c; winter and summer map to a and b.
        JSONObject schedule = new JSONObject().put("monthly", new JSONObject().put("12", "c"))
                .put("seasonal", new JSONObject().put("winter", "a").put("summer", "b"));
        Protocol.Theme scheduled = new Protocol.Theme("sea", "Море", "plain", "", 1920, 1080,
                new JSONObject().put("schedule", schedule));
        // In auto mode the December entry applies and picks c, a png that holds until midnight on
        // 1 January.
        Protocol.Frame monthly = Sources.ordinary(config, scheduled, "auto", at("2025-12-15"));
        assertEquals("png", monthly.format);
        assertEquals(at("2026-01-01") - 12 * 3_600_000L, monthly.until);
        // July falls in summer and picks b; February falls in winter and picks a.
        assertEquals(BASE + "files/b.jpg", Sources.ordinary(config, scheduled, "seasonal", at("2025-07-01")).url);
        assertEquals(BASE + "files/a.jpg", Sources.ordinary(config, scheduled, "seasonal", at("2026-02-01")).url);
        // A mode other than those shown is refused.
        assertThrows(IllegalArgumentException.class, () -> Sources.ordinary(config, scheduled, "hourly", at("2025-12-15")));
    }

    @Test
    public void weatherFramesComeFromTheIntervalThatCoversNow() throws Exception {
        // One weather source, "game-world", with a forecast address for the "wide" format.
        JSONObject descriptor = new JSONObject().put("sources", new JSONArray().put(new JSONObject().put("id", "game-world")
                .put("current_url", BASE + "weather/alps/sources/game-world/current.json")
                .put("forecasts", new JSONObject().put("wide", BASE + "weather/alps/sources/game-world/forecast-wide.json"))));
        Protocol.Theme theme = new Protocol.Theme("alps", "Альпы", "wide", "", 3840, 2160, descriptor);
        assertEquals("game-world", Sources.source(theme, "game-world").getString("id"));
        // Asking for a source the descriptor lacks is refused.
        assertThrows(IllegalArgumentException.class, () -> Sources.source(theme, "real"));

        JSONObject current = new JSONObject().put("schema", 1).put("type", "weather").put("collection_id", "alps")
                .put("source_id", "game-world").put("world_id", "w").put("location_revision", 3).put("timezone", "UTC")
                .put("status", "ready").put("refresh_after", "2026-01-01T12:30:00Z");
        JSONObject image = file("w.png", 3840, 2160).put("rendition", "wide");
        // The forecast matches the current document in collection, source, world, revision and
        // timezone. Its single interval, 06:00 to 18:00, covers noon.
        JSONObject forecast = new JSONObject().put("schema", 1).put("document_type", "weather-forecast")
                .put("collection_id", "alps").put("source_id", "game-world").put("format", "wide").put("world_id", "w")
                .put("location_revision", 3).put("timezone", "UTC").put("status", "ready")
                .put("generated_at", "2026-01-01T00:00:00Z").put("valid_until", "2026-01-02T00:00:00Z")
                .put("refresh_after", "2026-01-01T13:00:00Z").put("intervals", new JSONArray()
                        .put(new JSONObject().put("valid_from", "2026-01-01T06:00:00Z").put("valid_until", "2026-01-01T18:00:00Z")
                                .put("status", "ready").put("state_id", "s1").put("moon_phase", 0.3).put("file", image)));
        long noon = at("2026-01-01");
        Protocol.Frame frame = Sources.weather(current, forecast, theme, "game-world", noon);
        assertEquals("weather", frame.kind);
        // The frame takes the current document's 12:30 refresh time, not the forecast's 13:00.
        assertEquals(Protocol.time("2026-01-01T12:30:00Z"), frame.refreshAt);
        // The title joins the theme title with the label for the game-world source.
        assertEquals("Альпы · Игровой мир", frame.title);
        // A stale forecast, a changed place and two intervals covering now are each refused.
        assertThrows(IllegalArgumentException.class, () -> Sources.weather(current, forecast, theme, "game-world", at("2026-01-03")));
        // Revision 4 no longer matches the forecast's 3.
        current.put("location_revision", 4);
        assertThrows(IllegalArgumentException.class, () -> Sources.weather(current, forecast, theme, "game-world", noon));
        current.put("location_revision", 3);
        // Adding a copy of the interval means two intervals cover noon.
        forecast.getJSONArray("intervals").put(forecast.getJSONArray("intervals").getJSONObject(0));
        assertThrows(IllegalArgumentException.class, () -> Sources.weather(current, forecast, theme, "game-world", noon));
    }
}
