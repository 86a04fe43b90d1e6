/*
 * Builds a mission scene from JSON snapshot and state, and cues sounds when a snapshot with a new
 * revision shows radar contacts, a newest radio entry or warning and critical signals not seen in
 * the previous one. The revision, the contact and signal key sets and the last radio id persist
 * between calls to events. The first revision seen only records a baseline and plays no cues.
 */
package ru.melredor.orbita;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the mission scene and cues sounds for new radar contacts, radio entries and station alerts. */
final class StationSound {
    private String revision = "";
    private Set<String> activeSignals = new HashSet<>();
    private Set<String> activeContacts = new HashSet<>();
    private String latestRadio = "";
    MissionTracker.Scene scene(JSONObject snapshot, JSONObject state) {
        int hour = 12;
        // The hour falls back to 12 when the summary hour is missing or fails to parse as an
        // offset date-time.
        try { hour = OffsetDateTime.parse(World.str(World.obj(snapshot, "summary"), "hour")).getHour(); } catch (RuntimeException ignored) {}
        JSONObject space = World.obj(state, "space");
        JSONObject sceneData = World.obj(state, "space_scene");
        JSONObject ephemerides = World.obj(sceneData, "ephemerides");
        JSONObject bodies = World.obj(ephemerides, "bodies");
        JSONArray rightGcrs = World.arr(World.obj(sceneData, "camera"), "right_gcrs");
        double orbitPhase = space.optDouble("orbit_phase", 0.0);
        double sunlightFraction = space.optDouble("station_sunlit_fraction", 0.3);
        String[] names = {"moon", "mercury", "venus", "mars", "jupiter", "saturn"};
        MissionTracker.Planet[] planets = new MissionTracker.Planet[names.length];
        for (int index = 0; index < names.length; index++) {
            JSONObject item = World.obj(bodies, names[index]);
            JSONArray unitVector = World.arr(World.obj(item, "apparent"), "unit_vector");
            double distanceKilometers = World.obj(item, "apparent").optDouble("distance_km");
            // The camera right vector and the body direction must both have three components, and
            // the distance must be finite, since optDouble yields NaN when it is absent. Otherwise
            // that planet's slot stays null.
            if (rightGcrs.length() != 3 || unitVector.length() != 3 || !Double.isFinite(distanceKilometers)) continue;
            double screenX = 0.0;
            // The dot product of the camera right vector and the body direction gives the
            // horizontal screen position. For example, right (1,0,0) and direction (0.6,0.8,0)
            // give 0.6, which is then clamped to [-1,1].
            for (int axis = 0; axis < 3; axis++) screenX += rightGcrs.optDouble(axis, 0.0) * unitVector.optDouble(axis, 0.0);
            // The distance is scaled by 1.5e8, so 3e8 km becomes 2.0.
            planets[index] = new MissionTracker.Planet(Math.max(-1, Math.min(1, screenX)), distanceKilometers / 1.5e8,
                    space.optInt(names[index] + "_occulted") == 1);
        }
        return new MissionTracker.Scene(hour, orbitPhase, Math.max(0, Math.min(1, sunlightFraction)), planets,
                World.arr(World.obj(snapshot, "radar"), "contacts").length());
    }

    void events(JSONObject snapshot, TvAudio audio) {
        JSONObject summary = World.obj(snapshot, "summary");
        String nextRevision = World.str(summary, "releaseId", World.str(summary, "hour"));
        // The revision comes from releaseId, falling back to hour. A repeated snapshot returns
        // early, so it never re-cues the same events.
        if (nextRevision.isEmpty() || nextRevision.equals(revision)) return;
        // On the first revision, warm is false, so the sets fill with no sounds.
        boolean warm = !revision.isEmpty();
        revision = nextRevision;
        Set<String> nextContacts = new HashSet<>();
        for (JSONObject contact : World.items(World.obj(snapshot, "radar"), "contacts")) {
            String phase = World.str(contact, "phase");
            String flight = World.str(contact, "flight", World.str(contact, "id"));
            if (flight.isEmpty()) continue;
            // Keying by flight plus phase makes a flight that moves from approach to berth count
            // as new and cue again.
            String key = flight + "/" + phase;
            nextContacts.add(key);
            if (warm && !activeContacts.contains(key)) {
                switch (phase) {
                    case "approach" -> audio.cue(MissionTracker.Cue.APPROACH);
                    case "berth" -> audio.cue(MissionTracker.Cue.BERTH);
                    case "departure" -> audio.cue(MissionTracker.Cue.DEPARTURE);
                    default -> {
                    }
                }
            }
        }
        activeContacts = nextContacts;
        // Only the id of the first radio entry is compared.
        String nextRadio = World.str(World.obj(World.arr(World.obj(snapshot, "radio"), "entries"), 0), "id");
        if (warm && !nextRadio.isEmpty() && !nextRadio.equals(latestRadio)) audio.cue(MissionTracker.Cue.RADIO);
        latestRadio = nextRadio;
        Set<String> nextSignals = new HashSet<>();
        for (JSONObject signal : World.items(World.obj(summary, "stationStatus"), "signals")) {
            String level = World.str(signal, "level");
            if (!"critical".equals(level) && !"warning".equals(level)) continue;
            // Including the level in the key means a warning that escalates to critical cues a
            // second alert.
            String key = World.str(signal, "incident", World.str(signal, "title")) + "/" + level;
            nextSignals.add(key);
            if (warm && !activeSignals.contains(key)) audio.cue(MissionTracker.Cue.ALERT);
        }
        // Replacing the set means a signal that clears and later returns cues again.
        activeSignals = nextSignals;
    }

}
