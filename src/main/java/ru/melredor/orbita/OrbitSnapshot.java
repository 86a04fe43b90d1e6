/*
 * Holds the latest lunar ephemeris, solar wind, X-ray flux and flare readings as an immutable
 * record and turns them into a Signal for a given time. Parsers take upstream JSON: a JPL Horizons
 * response and arrays of wind, flux and flare entries. Each value passes through a private
 * validating factory, and a parser returns null or throws when nothing usable is found. The with
 * methods merge fresh readings without letting an older one replace a newer one. read and write
 * round-trip a snapshot through a schema-1 JSON archive.
 */
package ru.melredor.orbita;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

record OrbitSnapshot(Ephemeris moon, Wind wind, Flux flux, Flare flare) {
    /**
     * One hour in seconds; every time in this record, including Position.time and Flare.peak, is
     * in Unix epoch seconds.
     */
    static final long HOUR = 3_600L;
    /**
     * With all parts null, signal(now) returns the same values as Signal.EMPTY.
     */
    static final OrbitSnapshot EMPTY = new OrbitSnapshot(null, null, null, null);

    /**
     * Each missing part falls back to a fixed default, so the result is always complete; pan and
     * elevation are the y and z components of the unit direction to the interpolated moon
     * position, each in -1..1.
     */
    Signal signal(long now) {
        Position p = moon == null ? null : moon.at(now);
        // A flare counts for one hour from its peak: with peak 1000, any now from 1000 through
        // 4600 is active, while 999 and 4601 are not.
        boolean flareActive = flare != null && now >= flare.peak && now - flare.peak <= HOUR;
        // Scalars are clamped by unit. Distance 380,000 gives 30,000 / 60,000 = 0.5, speed 525
        // gives 275 / 550 = 0.5, density 5 gives ln 6 / 3.5 ≈ 0.51, and flux 1e-6 gives (-6 + 8) /
        // 4 = 0.5.
        return new Signal(
                p == null ? 0f : (float) (p.y / p.distance()),
                p == null ? .5f : unit((p.distance() - 350_000d) / 60_000d),
                p == null ? 0f : (float) (p.z / p.distance()),
                wind == null ? .25f : unit((wind.speed - 250d) / 550d),
                wind == null ? .20f : unit(Math.log1p(wind.density) / 3.5d),
                flux == null ? .10f : unit((Math.log10(flux.value) + 8d) / 4d),
                flareActive ? flare.peak : 0L,
                !flareActive ? 0f : switch (flare.classification.charAt(0)) {
                    // Only the first letter sets the level; A and B, the other letters the flare
                    // factory accepts, fall to the default.
                    case 'X' -> 1f;
                    case 'M' -> .75f;
                    case 'C' -> .48f;
                    default -> .28f;
                });
    }

    /**
     * Clamps to 0..1 before narrowing to float, so 1.3 becomes 1 and -0.2 becomes 0.
     */
    private static float unit(double value) {
        return (float) Math.max(0d, Math.min(1d, value));
    }

    /**
     * Replaces the ephemeris unconditionally, even with null, unlike the other with methods.
     */
    OrbitSnapshot withMoon(Ephemeris value) {
        return new OrbitSnapshot(value, wind, flux, flare);
    }

    /**
     * Keeps this snapshot when value is null or strictly older; an equal time still replaces the
     * stored wind.
     */
    OrbitSnapshot withWind(Wind value) {
        return value == null || this.wind != null && value.time < this.wind.time
                ? this : new OrbitSnapshot(moon, value, flux, flare);
    }

    OrbitSnapshot withFlux(Flux value) {
        return value == null || this.flux != null && value.time < this.flux.time
                ? this : new OrbitSnapshot(moon, wind, value, flare);
    }

    /**
     * Compares peaks, so a flare peaking earlier than the stored one is ignored.
     */
    OrbitSnapshot withFlare(Flare value) {
        return value == null || this.flare != null && value.peak < this.flare.peak
                ? this : new OrbitSnapshot(moon, wind, flux, value);
    }

    /**
     * Moon points go through the same size, spacing and distance checks as a fresh ephemeris, and
     * wind and flux must be present and valid, or a JSONException is thrown.
     */
    static OrbitSnapshot read(JSONObject source) throws JSONException {
        if (source.getInt("schema") != 1)
            throw new JSONException("Unknown orbit archive schema");
        JSONObject m = source.getJSONObject("moon");
        JSONArray points = m.getJSONArray("points");
        List<Position> list = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONArray p = points.getJSONArray(i);
            list.add(new Position(p.getLong(0), p.getDouble(1), p.getDouble(2), p.getDouble(3)));
        }
        Ephemeris moon = ephemeris(m.getLong("retrieved"), list);
        JSONObject w = source.getJSONObject("wind"), f = source.getJSONObject("flux");
        JSONObject x = source.optJSONObject("flare");
        Wind wind = wind(w.getLong("time"), w.getDouble("speed"), w.getDouble("density"), w.getString("source"));
        Flux flux = flux(f.getLong("time"), f.getDouble("value"), f.getInt("satellite"));
        Flare flare = x == null ? null : flare(x.getLong("peak"), x.getString("classification"));
        // A flare object that is present but invalid rejects the whole archive instead of being
        // dropped.
        if (wind == null || flux == null || x != null && flare == null)
            throw new JSONException("Invalid orbit archive data");
        return new OrbitSnapshot(moon, wind, flux, flare);
    }

    /**
     * Each point becomes a [time, x, y, z] array, the layout read expects; flare is written only
     * when present.
     */
    JSONObject write() throws JSONException {
        JSONArray points = new JSONArray();
        for (Position p : moon.points)
            points.put(new JSONArray().put(p.time).put(p.x).put(p.y).put(p.z));
        JSONObject source = new JSONObject()
                .put("schema", 1)
                .put("moon", new JSONObject().put("retrieved", moon.retrieved).put("points", points))
                .put("wind", new JSONObject().put("time", wind.time).put("speed", wind.speed)
                        .put("density", wind.density).put("source", wind.source))
                .put("flux", new JSONObject().put("time", flux.time).put("value", flux.value)
                        .put("satellite", flux.satellite));
        if (flare != null)
            source.put("flare", new JSONObject().put("peak", flare.peak).put("classification", flare.classification));
        return source;
    }

    /**
     * Accepts only Horizons signature versions 1.2 or 1.3 and reads the CSV rows between $$SOE and
     * $$EOE, with column 0 as a Julian date and columns 2 to 4 as x, y, z.
     */
    static Ephemeris parseMoon(JSONObject response, long requestedStart) throws JSONException {
        JSONObject signature = response.getJSONObject("signature");
        String version = signature.getString("version");
        if (!"NASA/JPL Horizons API".equals(signature.getString("source")) || !version.matches("1\\.[23]"))
            throw new JSONException("Unknown JPL Horizons response");
        String result = response.getString("result");
        int start = result.indexOf("$$SOE"), end = result.indexOf("$$EOE");
        // end must lie past the 5-character start marker, so a missing end marker (-1) or an empty
        // block fails here.
        if (start < 0 || end <= start + 5)
            throw new JSONException("Missing lunar ephemeris");
        List<Position> points = new ArrayList<>();
        for (String row : result.substring(start + 5, end).trim().split("\\R")) {
            String[] c = row.split(",");
            if (c.length < 5) throw new JSONException("Invalid lunar ephemeris row");
            double jd = Double.parseDouble(c[0]);
            // Subtracting the Julian date of the Unix epoch and multiplying by 86,400 seconds per
            // day gives epoch seconds; rounding to whole seconds lets the exact hourly spacing
            // check pass despite floating-point error.
            points.add(new Position(Math.round((jd - 2_440_587.5d) * 86_400d),
                    Double.parseDouble(c[2]), Double.parseDouble(c[3]), Double.parseDouble(c[4])));
        }
        Ephemeris ephemeris = ephemeris(requestedStart, points);
        // at returns requestedStart as its time only when requestedStart lies within the covered
        // span, so this demands coverage from requestedStart through at least 20 hours later.
        if (ephemeris.at(requestedStart).time != requestedStart
                || ephemeris.end() - requestedStart < HOUR * 20)
            throw new JSONException("Incomplete lunar window");
        return ephemeris;
    }

    /**
     * Requires 24 to 100 points exactly one hour apart, each at distance 300,000..450,000; the
     * returned list is an unmodifiable view.
     */
    private static Ephemeris ephemeris(long retrieved, List<Position> points) throws JSONException {
        if (retrieved <= 0 || points.size() < 24 || points.size() > 100)
            throw new JSONException("Invalid lunar ephemeris size");
        // Seeding prior one hour early lets the first point pass the spacing test: times 3600,
        // 7200 pass, but 3600, 7300 fails.
        long prior = points.get(0).time - HOUR;
        for (Position p : points) {
            double r = p.distance();
            if (p.time <= 0 || p.time - prior != HOUR
                    || !(r >= 300_000d) || !(r <= 450_000d))
                throw new JSONException("Invalid lunar position");
            prior = p.time;
        }
        return new Ephemeris(retrieved, Collections.unmodifiableList(points));
    }

    /**
     * Picks the latest active entry whose overall_quality is 0 (missing counts as 0), whose time
     * is at most 300 seconds past now and whose values pass the wind factory; null if none
     * qualifies.
     */
    static Wind parseWind(JSONArray source, long now) {
        Wind best = null;
        for (int i = 0; i < source.length(); i++) {
            JSONObject o = source.optJSONObject(i);
            if (o == null || !o.optBoolean("active") || o.optInt("overall_quality", 0) != 0)
                continue;
            long t = time(o.optString("time_tag"));
            // Ties with the current best are skipped, so the first valid entry in array order
            // wins, and an invalid candidate leaves an older valid best in place.
            if (t > now + 300 || best != null && t <= best.time)
                continue;
            Wind candidate = wind(t, o.optDouble("proton_speed"), o.optDouble("proton_density"),
                    o.optString("source"));
            if (candidate != null)
                best = candidate;
        }
        return best;
    }

    /**
     * Same selection as parseWind, limited to entries whose energy string equals "0.1-0.8nm".
     */
    static Flux parseFlux(JSONArray source, long now) {
        Flux best = null;
        for (int i = 0; i < source.length(); i++) {
            JSONObject o = source.optJSONObject(i);
            if (o == null || !"0.1-0.8nm".equals(o.optString("energy")))
                continue;
            long t = time(o.optString("time_tag"));
            if (t > now + 300 || best != null && t <= best.time)
                continue;
            Flux candidate = flux(t, o.optDouble("flux"), o.optInt("satellite"));
            if (candidate != null)
                best = candidate;
        }
        return best;
    }

    /**
     * Same selection keyed on max_time, the flare peak.
     */
    static Flare parseFlare(JSONArray source, long now) {
        Flare best = null;
        for (int i = 0; i < source.length(); i++) {
            JSONObject o = source.optJSONObject(i);
            if (o == null)
                continue;
            long t = time(o.optString("max_time"));
            if (t > now + 300 || best != null && t <= best.peak)
                continue;
            Flare candidate = flare(t, o.optString("max_class"));
            if (candidate != null)
                best = candidate;
        }
        return best;
    }

    // Written as positive checks so that NaN values are rejected
    private static Wind wind(long time, double speed, double density, String source) {
        return time > 0 && speed > 0 && speed < 3_000 && density >= 0 && density < 1_000
                && source.matches("[A-Za-z0-9_-]{1,24}")
                ? new Wind(time, speed, density, source) : null;
    }

    /**
     * Flux must be strictly between 0 and 0.1, which keeps log10 in signal finite; the satellite
     * number must be positive.
     */
    private static Flux flux(long time, double value, int satellite) {
        return time > 0 && value > 0 && value < .1 && satellite > 0
                ? new Flux(time, value, satellite) : null;
    }

    /**
     * The classification must be one of A, B, C, M or X, then one to three digits and an optional
     * decimal part, such as M2.5.
     */
    private static Flare flare(long time, String classification) {
        return time <= 0 || !classification.matches("[ABCMX][0-9]{1,3}(\\.[0-9]+)?")
                ? null : new Flare(time, classification);
    }

    /**
     * Appends Z to a zone-less stamp so it parses as UTC; any parse failure, including an empty
     * optString result, yields 0, which every factory rejects.
     */
    private static long time(String value) {
        try {
            return Instant.parse(value.endsWith("Z") ? value : value + "Z").getEpochSecond();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    record Position(long time, double x, double y, double z) {
        double distance() {
            return Math.sqrt(x * x + y * y + z * z);
        }
    }

    record Ephemeris(long retrieved, List<Position> points) {
        long end() {
            return points.get(points.size() - 1).time;
        }

        /**
         * Clamps outside the span to the first or last point, which keep their own times, and
         * interpolates linearly between neighbours inside it.
         */
        Position at(long time) {
            Position before = points.get(0);
            if (time <= before.time)
                return before;
            for (int i = 1; i < points.size(); i++) {
                Position after = points.get(i);
                if (time <= after.time) {
                    // With points at 0 and 3600, time 900 gives t = 0.25.
                    double t = (double) (time - before.time) / (after.time - before.time);
                    return new Position(time, before.x + (after.x - before.x) * t,
                            before.y + (after.y - before.y) * t, before.z + (after.z - before.z) * t);
                }
                before = after;
            }
            return before;
        }
    }

    record Wind(long time, double speed, double density, String source) {}

    record Flux(long time, double value, int satellite) {}

    record Flare(long peak, String classification) {}

    record Signal(float pan, float distance, float elevation,
            float speed, float density, float xray, long flare, float flareLevel) {
        static final Signal EMPTY = new Signal(0f, .5f, 0f, .25f, .2f, .1f, 0L, 0f);
    }
}
