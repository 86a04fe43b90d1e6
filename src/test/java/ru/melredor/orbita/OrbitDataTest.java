/*
 * Runs OrbitData against a local TestServer on port 18083, which serves a synthetic Horizons table
 * and NOAA-style wind, X-ray flux and flare feeds. OrbitData keeps its archive in the app's files
 * directory and falls back to the bundled space/orbits.json. The tests check four things: no
 * request without network, a full refresh fills every part, a new instance loads that refresh from
 * the archive, and a late table or a failing feed leaves the older part in place.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.time.Instant;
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
public class OrbitDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * start is now rounded down to the whole hour, in epoch seconds.
     */
    private final long now = Instant.now().getEpochSecond(), start = now - now % 3600;
    private TestServer server;

    private OrbitData data() {
        // The supplier supplies the bundled snapshot bytes that load falls back to when no archive
        // exists yet.
        return new OrbitData(context.getFilesDir(), () -> {
            try (InputStream in = context.getAssets().open("space/orbits.json")) { return in.readAllBytes(); }
        });
    }

    /** A Horizons answer whose hourly rows begin at first. */
    static JSONObject horizons(long first) throws Exception {
        StringBuilder rows = new StringBuilder();
        // Twenty-five hourly rows cover twenty-four hours, both ends included.
        for (long t = first; t <= first + 24 * 3600; t += 3600)
            rows.append(String.format("%.9f, A.D., 384400.0, %d.0, 1000.0,%n", t / 86400.0 + 2440587.5, t % 7));
        return new JSONObject().put("signature", new JSONObject().put("source", "NASA/JPL Horizons API").put("version", "1.2"))
                .put("result", "$$SOE\n" + rows + "$$EOE\n");
    }

    /**
     * An ISO instant without the trailing Z.
     */
    private String tag(long seconds) { return Instant.ofEpochSecond(seconds).toString().replace("Z", ""); }

    @Before
    public void serve() throws Exception {
        server = new TestServer(18083, false);
        // An hour early, so the table still covers the start the refresh asks for if the hour turns meanwhile.
        server.json("/api/horizons.api", horizons(start - 3600));
        // Wind and flux are a minute old and the flare ten minutes, so each is recent when refresh
        // runs.
        server.json("/json/rtsw/rtsw_wind_1m.json", new JSONArray().put(new JSONObject().put("time_tag", tag(now - 60))
                .put("active", true).put("overall_quality", 0).put("proton_speed", 525).put("proton_density", 3).put("source", "DSCOVR")));
        server.json("/json/goes/primary/xrays-6-hour.json", new JSONArray().put(new JSONObject().put("time_tag", tag(now - 60))
                .put("energy", "0.1-0.8nm").put("flux", 1e-5).put("satellite", 19)));
        server.json("/json/goes/primary/xray-flares-7-day.json", new JSONArray().put(new JSONObject()
                .put("max_time", tag(now - 600)).put("max_class", "X1.1")));
    }

    @After
    public void stop() { server.close(); }

    @Test
    public void refreshFetchesEveryPartAndTheNextStartLoadsTheArchive() throws Exception {
        OrbitData data = data();
        // Without network refresh sends nothing, and current stays EMPTY until load or a refresh
        // with network.
        data.refresh(false);
        assertEquals("no network, no request", 0, server.requests.size());
        assertEquals(OrbitSnapshot.EMPTY, data.current());
        assertEquals("the bundled snapshot", 1796083200L, data.load().moon().retrieved());
        data.refresh(true);
        OrbitSnapshot fresh = data.current();
        assertTrue(fresh.moon().retrieved() >= start);
        assertEquals("DSCOVR", fresh.wind().source());
        assertEquals(19, fresh.flux().satellite());
        assertEquals("X1.1", fresh.flare().classification());
        assertTrue(server.requests.get(0).contains("START_TIME="));
        // A second OrbitData loads a snapshot equal to the refreshed one, so refresh wrote the
        // archive.
        assertEquals(fresh, data().load());
        String shown = data.describe(now, true);
        assertTrue(shown, shown.contains("DSCOVR") && shown.contains("X1.1") && shown.contains("Сеть есть"));
        assertTrue(data.describe(now, false).contains("Сети нет"));
    }

    @Test
    public void aLateTableOrAFailedPartKeepsWhatWasThere() throws Exception {
        OrbitData data = data();
        OrbitSnapshot bundled = data.load();
        // A table that starts two hours after start cannot cover the requested start, so the
        // bundled moon stays.
        server.json("/api/horizons.api", horizons(start + 7200));
        // The wind feed fails with 500 and keeps the bundled wind, while flux still updates.
        server.put("/json/rtsw/rtsw_wind_1m.json", 500, new byte[0], Map.of());
        data.refresh(true);
        assertEquals(bundled.moon(), data.current().moon());
        assertEquals(bundled.wind(), data.current().wind());
        assertNotEquals(bundled.flux(), data.current().flux());
    }
}
