/*
 * Tests how OrbitSnapshot parses, combines, turns into a signal and writes its parts. The snapshot
 * is immutable: each with call returns a new one, and signal(time) maps the parts to levels from
 * zero to one. The tests check the levels for a known set of values and that older wind or flare
 * data never replaces newer data. They also check that write and read round-trip, and that the
 * parsers and read refuse wrong versions, empty or late tables, bad rows and unknown classes.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class OrbitSnapshotTest {
    /**
     * A fixed time in epoch seconds, used as both the table start and the measurement time.
     */
    static final long T = 1_800_000_000L;


    @Test
    public void theSignalMapsEachPartAndFallsBackWithoutIt() throws Exception {
        assertEquals(OrbitSnapshot.Signal.EMPTY, OrbitSnapshot.EMPTY.signal(T));
        // The table starts exactly at T, which parseMoon accepts.
        OrbitSnapshot.Ephemeris moon = OrbitSnapshot.parseMoon(OrbitDataTest.horizons(T), T);
        OrbitSnapshot full = OrbitSnapshot.EMPTY.withMoon(moon)
                .withWind(new OrbitSnapshot.Wind(T, 800, 0, "ACE"))
                .withFlux(new OrbitSnapshot.Flux(T, 1e-6, 18))
                .withFlare(new OrbitSnapshot.Flare(T - 100, "M2.0"));
        OrbitSnapshot.Signal signal = full.signal(T);
        // With these inputs speed 800 gives 1 and density 0 gives 0. Flux 1e-6 gives .5, an M2.0
        // flare 100 seconds old gives .75, and the moon distance gives about .57.
        assertEquals(1f, signal.speed(), 1e-6);
        assertEquals(0f, signal.density(), 1e-6);
        assertEquals(.5f, signal.xray(), 1e-6);
        assertEquals(.75f, signal.flareLevel(), 1e-6);
        assertEquals(0.57f, signal.distance(), 0.01f);
        // An hour after the flare its level has fallen to zero.
        assertEquals(0f, full.signal(T + 3600).flareLevel(), 0f);
        // An older wind or flare keeps the newer one.
        assertEquals(full, full.withWind(new OrbitSnapshot.Wind(T - 1, 300, 1, "ACE")).withFlare(new OrbitSnapshot.Flare(T - 200, "X1")));
        // Writing and reading back keeps the wind, the moon points and the flare equal.
        OrbitSnapshot read = OrbitSnapshot.read(full.write());
        assertEquals(full.wind(), read.wind());
        assertEquals(full.moon().points(), read.moon().points());
        assertEquals(full.flare(), read.flare());
    }

    @Test
    public void parsersRefuseWhatTheyCannotTrust() throws Exception {
        // Only the 1.2 signature version is accepted.
        assertThrows(JSONException.class, () -> OrbitSnapshot.parseMoon(OrbitDataTest.horizons(T)
                .put("signature", new JSONObject().put("source", "NASA/JPL Horizons API").put("version", "2.0")), T));
        // An empty table between the markers is refused.
        assertThrows(JSONException.class, () -> OrbitSnapshot.parseMoon(OrbitDataTest.horizons(T).put("result", "$$SOE$$EOE"), T));
        // A table starting an hour after T does not cover it.
        assertThrows(JSONException.class, () -> OrbitSnapshot.parseMoon(OrbitDataTest.horizons(T + 3600), T));
        // None of the rows is accepted: one is inactive, one has quality 1, and the third lacks
        // the quality field and is an hour later.
        JSONArray wind = new JSONArray()
                .put(new JSONObject().put("time_tag", "2027-01-15T08:00:00").put("active", false).put("proton_speed", 400).put("proton_density", 1).put("source", "ACE"))
                .put(new JSONObject().put("time_tag", "2027-01-15T08:00:00").put("active", true).put("overall_quality", 1).put("proton_speed", 400).put("proton_density", 1).put("source", "ACE"))
                .put(new JSONObject().put("time_tag", "2027-01-15T09:00:00").put("active", true).put("proton_speed", 400).put("proton_density", 1).put("source", "ACE"));
        assertNull(OrbitSnapshot.parseWind(wind, 1_800_000_000L));
        // Only the 0.1-0.8nm band is used, so this row gives no flux.
        assertNull(OrbitSnapshot.parseFlux(new JSONArray().put(new JSONObject().put("time_tag", "2027-01-15T07:00:00")
                .put("energy", "0.05-0.4nm").put("flux", 1e-6).put("satellite", 18)), 1_800_000_000L));
        // Z9 is not a known class, so there is no flare.
        assertNull(OrbitSnapshot.parseFlare(new JSONArray().put(new JSONObject().put("max_time", "2027-01-15T07:00:00")
                .put("max_class", "Z9")), 1_800_000_000L));
        // An archive with moon, wind and flux but no flare.
        JSONObject archive = OrbitSnapshot.EMPTY.withMoon(OrbitSnapshot.parseMoon(OrbitDataTest.horizons(T), T))
                .withWind(new OrbitSnapshot.Wind(T, 400, 1, "ACE")).withFlux(new OrbitSnapshot.Flux(T, 1e-6, 18)).write();
        // Schema 2 is refused.
        assertThrows(JSONException.class, () -> OrbitSnapshot.read(new JSONObject(archive.toString()).put("schema", 2)));
        // A flare whose class is not a valid one makes the whole archive unreadable.
        assertThrows(JSONException.class, () -> OrbitSnapshot.read(new JSONObject(archive.toString())
                .put("flare", new JSONObject().put("peak", T).put("classification", "big"))));
    }
}
