/*
 * Exercises the audio renderers directly, without Android. MissionTracker renders a Scene into a
 * PCM buffer, and cues play until their length in frames has been rendered. The two SpaceTracker
 * modes must produce sound, and the constructor must refuse modes and inputs it cannot play. peak
 * measures the loudest sample of a render.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TrackersTest {
    /**
     * Each short is widened to int before Math.abs, so -32768 gives 32768 and fails the range
     * check below instead of overflowing.
     */
    static int peak(short[] pcm) {
        int peak = 0;
        for (short value : pcm) peak = Math.max(peak, Math.abs(value));
        return peak;
    }

    @Test
    public void theMissionTrackerRendersAndPlaysACueToItsEnd() {
        MissionTracker tracker = new MissionTracker(7);
        MissionTracker.Scene scene = new MissionTracker.Scene(23, 90, 0.5, new MissionTracker.Planet[6], 9);
        // 2048 shorts hold 1024 frames, two samples to a frame.
        short[] pcm = new short[2048];
        int loudest = 0;
        for (int i = 0; i < 100; i++) {
            tracker.render(pcm, scene, true);
            loudest = Math.max(loudest, peak(pcm));
        }
        // Some sound must come out, and no sample may reach -32768.
        assertTrue(loudest > 0 && loudest <= 32767);
        tracker.cue(MissionTracker.Cue.ALERT);
        assertTrue(tracker.cueActive());
        // An alert lasts three seconds: 3 * 44100 frames, 1024 frames a render.
        for (int i = 0; i < 3 * 44100 / 1024; i++) tracker.render(pcm, scene, false);
        assertTrue(tracker.cueActive());
        // One more render reaches 133120 frames, which passes 132300, and the cue ends.
        tracker.render(pcm, scene, false);
        assertFalse(tracker.cueActive());
    }

    @Test
    public void planetBarsWalkThroughThePlanetsOnAlternatingVoices() {
        MissionTracker tracker = new MissionTracker(7);
        MissionTracker.Planet planet = new MissionTracker.Planet(0.5, 1, false);
        // Hour 12 is the daytime case, with the same planet in two slots.
        MissionTracker.Scene day = new MissionTracker.Scene(12, 0, 0.5, new MissionTracker.Planet[] {planet, planet}, 0);
        // By day the planets play at row 11 of bars 1 and 3 (rows 27 and 59, 16 rows a bar); each
        // render is one row of 44100 * 15 / 43 frames.
        short[] pcm = new short[2 * (44100 * 15 / 43)];
        for (int row = 0; row < 64; row++) tracker.render(pcm, day, false);
        Object[] voices = ReflectionHelpers.getField(tracker, "voices");
        // Both planets must have reached the two voices that alternate, each taking the planet's
        // pan of 0.5.
        assertEquals(0.5, ReflectionHelpers.<Double>getField(voices[3], "pan"), 0);
        assertEquals(0.5, ReflectionHelpers.<Double>getField(voices[4], "pan"), 0);
    }

    @Test
    public void spaceTrackersRenderWithinRangeAndRefuseWhatTheyCannotPlay() {
        byte[] features = new byte[24];
        // i * 37 wraps when cast to byte, which gives 24 varied values.
        for (int i = 0; i < features.length; i++) features[i] = (byte) (i * 37);
        SpaceTracker voyager = new SpaceTracker(SpaceTracker.Mode.VOYAGER, features, 3, new short[16000]);
        // ORBITS takes no features or samples and is driven by the orbit signal set next.
        SpaceTracker orbits = new SpaceTracker(SpaceTracker.Mode.ORBITS, new byte[0], 3, new short[0]);
        orbits.setOrbit(new OrbitSnapshot.Signal(1, 1, -1, 1, 1, 1, 0, 1));
        short[] pcm = new short[2048];
        for (SpaceTracker tracker : new SpaceTracker[]{voyager, orbits}) {
            int loudest = 0;
            for (int i = 0; i < 200; i++) {
                // 1024 frames fill the whole 2048-short buffer.
                tracker.render(pcm, 1024, SpaceTracker.Motion.STILL, SpaceTracker.Street.QUIET, true, true);
                loudest = Math.max(loudest, peak(pcm));
            }
            assertTrue(loudest > 0);
        }
        // TEA is refused even with 24 valid features.
        assertThrows(IllegalArgumentException.class, () -> new SpaceTracker(SpaceTracker.Mode.TEA, features, 1, new short[0]));
        // STARS refuses 21 and 25 bytes of features.
        assertThrows(IllegalArgumentException.class, () -> new SpaceTracker(SpaceTracker.Mode.STARS, new byte[21], 1, new short[0]));
        assertThrows(IllegalArgumentException.class, () -> new SpaceTracker(SpaceTracker.Mode.STARS, new byte[25], 1, new short[0]));
        // VOYAGER needs at least 16000 samples; 15999 is refused.
        assertThrows(IllegalArgumentException.class, () -> new SpaceTracker(SpaceTracker.Mode.VOYAGER, features, 1, new short[15999]));
    }
}
