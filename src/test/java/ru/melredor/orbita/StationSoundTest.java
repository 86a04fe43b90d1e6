/*
 * Checks StationSound, which builds a MissionTracker.Scene from a feed snapshot and the view's
 * state JSON, and compares each snapshot with the last one to queue cues on a TvAudio. snapshot
 * makes a minimal feed: a release id, one signal with a level, two radar contacts and one radio
 * entry id. The scene test traces values and the defaults used when both inputs are empty. The
 * events test relies on call order: the first call only seeds, and later calls cue only when the
 * release id changes.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StationSoundTest {
    /**
     * The first contact is keyed by flight and its phase varies; the second is keyed by id and
     * always stays on flyby.
     */
    static JSONObject snapshot(String release, String phase, String radio, String level) throws Exception {
        return new JSONObject()
                .put("summary", new JSONObject().put("hour", "2026-12-15T20:00:00+03:00").put("releaseId", release)
                        .put("stationStatus", new JSONObject().put("signals", new JSONArray()
                                .put(new JSONObject().put("incident", "lock").put("level", level)))))
                .put("radar", new JSONObject().put("contacts", new JSONArray()
                        .put(new JSONObject().put("flight", "F1").put("phase", phase))
                        .put(new JSONObject().put("id", "c2").put("phase", "flyby"))))
                .put("radio", new JSONObject().put("entries", new JSONArray().put(new JSONObject().put("id", radio))));
    }

    @Test
    public void theSceneComesFromTheFeedAndTheViewsInputs() throws Exception {
        // orbit_phase 45, a sunlit fraction of 1.7 (above 1), a camera right vector along y, and
        // only the moon, at unit vector (0.6, 0.8, 0) and 3e8 km.
        JSONObject state = new JSONObject().put("space", new JSONObject().put("orbit_phase", 45).put("station_sunlit_fraction", 1.7))
                .put("space_scene", new JSONObject().put("camera", new JSONObject().put("right_gcrs", new JSONArray("[0,1,0]")))
                        .put("ephemerides", new JSONObject().put("bodies", new JSONObject().put("moon", new JSONObject()
                                .put("apparent", new JSONObject().put("unit_vector", new JSONArray("[0.6,0.8,0]")).put("distance_km", 3e8))))));
        MissionTracker.Scene scene = new StationSound().scene(snapshot("r1", "approach", "e1", "warning"), state);
        // The hour is read as written in the summary's time of day (20), offset included, not
        // converted.
        assertEquals(20, scene.hour());
        assertEquals(45, scene.orbit(), 0);
        // The sunlit fraction of 1.7 is expected to come back clamped to 1.
        assertEquals(1, scene.illumination(), 0);
        // Two radar contacts give a traffic of 2.
        assertEquals(2, scene.traffic());
        // 0.8 is the moon's y component, the axis the camera's right vector points along.
        assertEquals(0.8, scene.planets()[0].pan(), 1e-9);
        assertEquals(2, scene.planets()[0].distance(), 1e-9);
        // Only the moon is in the ephemerides, so the second planet slot stays null.
        assertNull(scene.planets()[1]);
        // An empty snapshot with a null state must not throw and falls back to hour 12 and
        // illumination 0.3.
        MissionTracker.Scene empty = new StationSound().scene(new JSONObject(), null);
        assertEquals(12, empty.hour());
        assertEquals(0.3, empty.illumination(), 1e-9);
    }

    @Test
    public void newContactsRadioEntriesAndAlertsCueTheMissionTracker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("orbita-tv", 0);
        // Mode tracker with tracker 0 in the same preferences file TvAudio reads.
        prefs.edit().putString("app_mode", TvAudio.TRACKER).putInt("app_tracker", 0).apply();
        TvAudio audio = new TvAudio(context, prefs, () -> {});
        // The private synthesis field is set to a thread that is never started, and the private
        // cues collection is then read directly to see what gets queued.
        ReflectionHelpers.setField(audio, "synthesis", new Thread(() -> {}));
        Collection<MissionTracker.Cue> cues = ReflectionHelpers.getField(audio, "cues");
        StationSound sound = new StationSound();
        sound.events(snapshot("r1", "approach", "e1", "warning"), audio);
        assertTrue("the first snapshot only seeds", cues.isEmpty());
        // Phase, radio id and level all change, but the release stays r1, so nothing is cued.
        sound.events(snapshot("r1", "berth", "e2", "critical"), audio);
        assertTrue("the same release is not heard twice", cues.isEmpty());
        // Cues still come, so the baseline is the seeding r1 snapshot and not the ignored one:
        // approach to berth gives BERTH, e1 to e2 gives RADIO, warning to critical gives ALERT, in
        // that order.
        sound.events(snapshot("r2", "berth", "e2", "critical"), audio);
        assertEquals(List.of(MissionTracker.Cue.BERTH, MissionTracker.Cue.RADIO, MissionTracker.Cue.ALERT), new ArrayList<>(cues));
        cues.clear();
        // Only berth to departure changed; the same radio id and level add nothing.
        sound.events(snapshot("r3", "departure", "e2", "critical"), audio);
        assertEquals(List.of(MissionTracker.Cue.DEPARTURE), new ArrayList<>(cues));
    }
}
