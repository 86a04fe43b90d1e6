/*
 * Runs TvAudio in each mode against the orbita-tv preferences. start writes app_mode, builds a
 * TvAudio whose status callback appends the current status, and activates the app profile; stop
 * deactivates it after each test. Because results arrive later, tests poll with await, which the
 * activity test also reuses, before asserting the statuses in order, the sample counter or the
 * stored preferences.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TvAudioTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("orbita-tv", 0);
    /**
     * A thread-safe list, since the status callback and the test may touch it at the same time.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private TvAudio audio;

    /**
     * Up to 400 rounds of draining the main looper and sleeping 25 ms, about ten seconds; on
     * timeout it returns quietly and the assertion that follows fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * The callback reads the audio field, so it records statuses only once that field is set.
     */
    private TvAudio start(Context owner, String mode) {
        prefs.edit().putString("app_mode", mode).apply();
        audio = new TvAudio(owner, prefs, () -> statuses.add(audio.status()));
        audio.activate("app");
        return audio;
    }

    @After
    public void stop() { if (audio != null) audio.deactivate(); }

    @Test
    public void theVoyagerTrackerPlays() throws Exception {
        prefs.edit().putInt("app_tracker", 1).apply();
        // HEARD is a running counter, so the check counts only what is heard after this baseline.
        long heard = DeviceAudio.HEARD.get();
        start(context, TvAudio.TRACKER);
        await(() -> DeviceAudio.HEARD.get() > heard + 44100);
        assertEquals("Вояджер", audio.status());
        assertTrue(DeviceAudio.HEARD.get() > heard + 44100);
        assertFalse(audio.hasPrivate());
    }

    @Test
    public void theSoundtrackPlaysItsTracksInTurn() throws Exception {
        start(context, TvAudio.SOUNDTRACK);
        assertEquals(2, audio.soundtrack.size());
        await(() -> statuses.contains("Ночная вахта"));
        assertEquals(List.of("Подготовка саундтрека", "Стыковка", "Ночная вахта"), statuses.subList(0, 3));
        // After both tracks, app_soundtrack holds 1, the index of the second track.
        assertEquals(1, prefs.getInt("app_soundtrack", 0));
    }

    @Test
    public void radioPlaysTheFirstAdmittedStationAndReportsItsEnd() throws Exception {
        // A separate AssetManager loaded from the test APK, used through a ContextWrapper that
        // changes only getAssets.
        AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, "target/test-assets.apk"));
        Context owner = new ContextWrapper(context) {
            @Override public AssetManager getAssets() { return assets; }
        };
        // TLS on port 18443, serving 64 KiB of zeros as audio/mpeg, a stream that ends quickly.
        try (TestServer stream = new TestServer(18443, true)) {
            stream.put("/stream", 200, new byte[64 * 1024], Map.of("Content-Type", "audio/mpeg"));
            start(owner, TvAudio.RADIO);
            // http, user info and an empty title are refused; the id falls back to the title.
            assertEquals(List.of(new TvAudio.Station("test", "Тестовый эфир", "https://localhost:18443/stream"),
                    new TvAudio.Station("Без id", "Без id", "https://localhost:18443/other")), audio.stations());
            await(() -> statuses.contains("Поток завершился"));
            // Connecting, then the station's title, then the end of the stream.
            assertEquals(List.of("Подключение к Тестовый эфир", "Тестовый эфир", "Поток завершился"), statuses);
            // The same station now answers 500, so a reload reports it unavailable after the
            // attempt to connect.
            stream.put("/stream", 500, new byte[0], Map.of());
            statuses.clear();
            audio.reload();
            await(() -> statuses.contains("Эфир недоступен"));
            assertEquals(List.of("Подключение к Тестовый эфир", "Эфир недоступен"), statuses);
        }
    }
}
