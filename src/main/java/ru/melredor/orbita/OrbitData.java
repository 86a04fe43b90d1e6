/*
 * Keeps the latest orbit snapshot in memory and in an atomic archive file. load fills it once from
 * the archive or, failing that, from the bundled bytes. refresh then fetches the Moon vectors and
 * three space weather feeds, replaces each part that parsed, and saves the archive. describe
 * renders the result for display. current is volatile so readers need no lock, while load and the
 * publishing step of refresh hold the object's lock.
 */
package ru.melredor.orbita;

import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The orbit tracker's data: the Moon's geocentric vectors (JPL Horizons), solar wind, X-ray flux
 * and flares (NOAA SWPC). The archive in the files dir is kept between starts; without it the
 * bundled snapshot is used. A part whose refresh fails keeps what was there.
 */
final class OrbitData {
    /**
     * Thirty minutes in milliseconds.
     */
    static final long REFRESH_MILLIS = 30 * 60_000L;
    /**
     * Both service bases can be redirected with the orbita.horizons and orbita.swpc system
     * properties.
     */
    static final String HORIZONS = System.getProperty("orbita.horizons", "https://ssd.jpl.nasa.gov/api/horizons.api");
    static final String SWPC = System.getProperty("orbita.swpc", "https://services.swpc.noaa.gov/json/");
    /**
     * Minute-precision UTC time in the form the Horizons query takes; quoted wraps and encodes it.
     */
    private static final DateTimeFormatter HORIZONS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);
    /**
     * Display form with an explicit UTC label; shown appends the age.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm 'UTC'").withZone(ZoneOffset.UTC);

    /**
     * Source of the bundled snapshot's bytes, read only when the archive cannot be.
     */
    interface Bundled { byte[] read() throws IOException; }

    private final AtomicFile archive;
    private final Bundled bundled;
    /**
     * EMPTY marks not yet loaded; load compares by identity, so a failed load leaves it EMPTY and
     * the next call tries again.
     */
    private volatile OrbitSnapshot current = OrbitSnapshot.EMPTY;

    OrbitData(File filesDir, Bundled bundled) {
        archive = new AtomicFile(new File(filesDir, "orbits.json"));
        this.bundled = bundled;
    }

    OrbitSnapshot current() { return current; }

    synchronized OrbitSnapshot load() {
        if (current != OrbitSnapshot.EMPTY) return current;
        try {
            // Only a JSONException from the archive switches to the bundled copy.
            current = OrbitSnapshot.read(WorldStore.read(archive));
        } catch (JSONException noArchive) {
            try {
                current = OrbitSnapshot.read(new JSONObject(new String(bundled.read(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException failure) {
                Log.w("OrbitaAudio", "Bundled orbit data", failure);
            }
        }
        return current;
    }

    void refresh(boolean networkAllowed) {
        if (!networkAllowed) return;
        OrbitSnapshot next = load();
        // start is now rounded down to a whole multiple of OrbitSnapshot.HOUR, so the ephemeris
        // table begins on that boundary and spans 24 steps of it.
        long now = Instant.now().getEpochSecond(), start = now - now % OrbitSnapshot.HOUR;
        try {
            // Each part has its own try, so a failed fetch or parse keeps that part's earlier
            // value in next while the others still refresh; only this one also catches
            // RuntimeException.
            next = next.withMoon(OrbitSnapshot.parseMoon(new JSONObject(get(HORIZONS + "?format=json&COMMAND='301'"
                    + "&EPHEM_TYPE='VECTORS'&CENTER='500@399'&VEC_TABLE='1'&CSV_FORMAT='YES'&TIME_TYPE='UT'&OUT_UNITS='KM-S'"
                    + "&STEP_SIZE='1%20h'&START_TIME=" + quoted(start) + "&STOP_TIME=" + quoted(start + 24 * OrbitSnapshot.HOUR))), start));
        } catch (IOException | JSONException | RuntimeException failure) {
            Log.w("OrbitaAudio", "Moon ephemeris", failure);
        }
        try {
            next = next.withWind(OrbitSnapshot.parseWind(new JSONArray(get(SWPC + "rtsw/rtsw_wind_1m.json")), now));
        } catch (IOException | JSONException failure) {
            Log.w("OrbitaAudio", "Solar wind", failure);
        }
        try {
            next = next.withFlux(OrbitSnapshot.parseFlux(new JSONArray(get(SWPC + "goes/primary/xrays-6-hour.json")), now));
        } catch (IOException | JSONException failure) {
            Log.w("OrbitaAudio", "X-ray flux", failure);
        }
        try {
            next = next.withFlare(OrbitSnapshot.parseFlare(new JSONArray(get(SWPC + "goes/primary/xray-flares-7-day.json")), now));
        } catch (IOException | JSONException failure) {
            Log.w("OrbitaAudio", "Flares", failure);
        }
        // Network work runs outside the lock; only publishing and the archive write hold it.
        synchronized (this) {
            current = next;
            try {
                // The archive is written only when Moon, wind and flux are all present; a missing
                // flare does not block it.
                if (next.moon() != null && next.wind() != null && next.flux() != null) WorldStore.write(archive, next.write());
            } catch (IOException | JSONException failure) {
                Log.w("OrbitaAudio", "Orbit archive", failure);
            }
        }
    }

    String describe(long nowSeconds, boolean online) {
        // One read of the volatile field, so every line describes the same snapshot.
        OrbitSnapshot data = current;
        return "Луна · " + (data.moon() == null ? "нет данных" : "эфемериды с " + shown(nowSeconds, data.moon().retrieved()))
                + "\nСолнечный ветер · " + (data.wind() == null ? "нет данных" : shown(nowSeconds, data.wind().time()) + " · " + data.wind().source())
                + "\nРентгеновский поток · " + (data.flux() == null ? "нет данных" : shown(nowSeconds, data.flux().time()) + " · GOES-" + data.flux().satellite())
                + "\nВспышка · " + (data.flare() == null ? "нет данных" : data.flare().classification() + " · пик " + shown(nowSeconds, data.flare().peak()))
                + "\n" + (online ? "Сеть есть: данные обновляются" : "Сети нет: показаны сохранённые данные");
    }

    private static String shown(long now, long time) {
        // Age in whole minutes, clamped to 0 for times ahead of now; under 120 minutes it shows
        // minutes, otherwise whole hours, so 150 minutes shows 2 hours.
        long minutes = Math.max(0, now - time) / 60;
        return SHOWN.format(Instant.ofEpochSecond(time)) + " (" + (minutes < 120 ? minutes + " мин" : minutes / 60 + " ч") + " назад)";
    }

    private static String quoted(long seconds) {
        // The single quotes Horizons expects go into the encoded value, and URLEncoder turns the
        // space between date and time into +.
        return URLEncoder.encode("'" + HORIZONS_TIME.format(Instant.ofEpochSecond(seconds)) + "'", StandardCharsets.UTF_8);
    }

    private static String get(String address) throws IOException {
        HttpURLConnection connection = NetworkPolicy.openHttp(new URL(address));
        try {
            // The 10 s connect and 16 s read timeouts are set before getResponseCode sends the
            // request.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(16_000);
            // Any status other than 200 is an IOException, which refresh catches for that part
            // alone.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(address + " HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                // The body is read with a 4 MiB limit passed to WorldStore.read and decoded as
                // UTF-8.
                return new String(WorldStore.read(input, 4 * 1024 * 1024), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs on every path, failures included.
            connection.disconnect();
        }
    }
}
