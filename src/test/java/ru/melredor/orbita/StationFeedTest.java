/*
 * Checks that StationFeed fetches one published hour over HTTP from a local TestServer and joins
 * its summary, station, radar and radio parts into one snapshot, which it also caches. publish
 * registers canned JSON at every path the feed reads, refresh fetches and joins them, and cached
 * returns the last snapshot that was accepted. The second test depends on call order: a summary
 * whose hour disagrees with the other parts makes refresh throw and leaves the cache alone, while
 * a radio day that answers with an error is replaced by the cached radio.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationFeedTest {
    /**
     * Every part except the summary always carries this hour; publish may give the summary another
     * one to produce parts that disagree.
     */
    static final String HOUR = "2026-12-15T20:00:00+00:00";
    private TestServer server;
    /**
     * JUnit builds a new test instance for each test method, so each test starts with its own
     * StationFeed.
     */
    private final StationFeed feed = new StationFeed(RuntimeEnvironment.getApplication());

    /**
     * Shared header of every hourly file: schema 1, the given hour and release r1; put returns the
     * same object, so callers chain their payload onto it.
     */
    static JSONObject head(String hour) throws Exception {
        return new JSONObject().put("schema", 1).put("hour", hour).put("releaseId", "r1");
    }

    /** One published hour: summary, station, radar, radio index and radio day. */
    static void publish(TestServer server, String summaryHour, String radioText) throws Exception {
        // Only the summary takes its hour from the parameter, so passing anything but HOUR leaves
        // it out of step with the station, radar and radio index.
        server.json("/game-worlds/orbita/port-summary.json", head(summaryHour).put("events",
                new JSONArray().put(new JSONObject().put("at", HOUR).put("text", "Стыковка"))));
        server.json("/game-worlds/orbita/current-station.json", head(HOUR).put("people", new JSONObject())
                .put("places", new JSONObject()).put("watch", new JSONArray()).put("stationStatus", new JSONObject())
                .put("access", new JSONObject()));
        server.json("/game-worlds/orbita/radar.json", head(HOUR).put("contacts", new JSONArray()
                .put(new JSONObject().put("id", "c1").put("phase", "approach"))).put("sectors", new JSONArray())
                .put("forecast", new JSONArray()));
        // The index lists a malformed date ahead of the valid one; the first test still finds the
        // radio entry, so the malformed entry must not stop the day lookup.
        server.json("/game-worlds/orbita/radio/index.json", head(HOUR).put("days", new JSONArray()
                .put(new JSONObject().put("date", "bad")).put(new JSONObject().put("date", "2026-12-15"))));
        // The radio day file has no header: no hour and no releaseId, only schema, date and
        // entries.
        server.json("/game-worlds/orbita/radio/2026-12-15.json", new JSONObject().put("schema", 1).put("date", "2026-12-15")
                .put("entries", new JSONArray().put(new JSONObject().put("id", "e1").put("text", radioText))));
    }

    /**
     * Plain HTTP on the fixed port 18081; the server is closed after each test so the next one can
     * bind the same port.
     */
    @Before
    public void serve() throws Exception { server = new TestServer(18081, false); }

    @After
    public void stop() { server.close(); }

    @Test
    public void refreshJoinsOneHourAndCachesIt() throws Exception {
        publish(server, HOUR, "Приём");
        JSONObject next = feed.refresh();
        assertEquals("Стыковка", next.getJSONObject("summary").getJSONArray("events").getJSONObject(0).getString("text"));
        assertEquals("approach", next.getJSONObject("radar").getJSONArray("contacts").getJSONObject(0).getString("phase"));
        assertEquals("Приём", next.getJSONObject("radio").getJSONArray("entries").getJSONObject(0).getString("text"));
        // The cache must hold exactly the snapshot refresh returned, compared through its JSON
        // text.
        assertEquals(next.toString(), feed.cached().toString());
    }

    @Test
    public void aSummaryOfAnotherHourIsRefusedAndAFailedRadioKeepsTheCachedOne() throws Exception {
        publish(server, HOUR, "Приём");
        feed.refresh();
        // The summary moves an hour ahead while the other parts stay on HOUR, so the parts no
        // longer describe one hour.
        publish(server, "2026-12-15T21:00:00+00:00", "Новое");
        // The refusal is an IOException with that exact message, and the cached summary still has
        // the earlier hour.
        IOException refused = assertThrows(IOException.class, feed::refresh);
        assertEquals("Публикуется новый срез", refused.getMessage());
        assertEquals(HOUR, feed.cached().getJSONObject("summary").getString("hour"));
        // The hours agree again, but the radio day now fails with 500 and an empty body; refresh
        // still succeeds and keeps the cached entry rather than the new text.
        publish(server, HOUR, "Новое");
        server.put("/game-worlds/orbita/radio/2026-12-15.json", 500, new byte[0], Map.of());
        JSONObject next = feed.refresh();
        assertEquals("Приём", next.getJSONObject("radio").getJSONArray("entries").getJSONObject(0).getString("text"));
    }
}
