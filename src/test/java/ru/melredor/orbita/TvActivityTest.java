/*
 * Drives TvActivity under Robolectric through its visible text. find walks the decor view for a
 * shown TextView with exactly the given text, click performs the click and drains the main looper,
 * and key sends a down and an up. startApp builds the activity and reflectively takes its scene
 * and that scene's prefs, so assertions read the same TvScene, TvOverlay and preferences that the
 * UI changed. The tests cover moving between home, saver and radar, handling of Back, settings
 * writes and video playback from a local server.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.melredor.imperialschool.viewstv.OrbitalMediaTest;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    private TvActivity activity;
    private TvScene scene;
    private SharedPreferences prefs;

    /**
     * Collects the text of every shown TextView depth-first in layout order; isShown is false when
     * the view or any ancestor is hidden.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private View find(String text) { return find(activity.getWindow().getDecorView(), text); }

    /**
     * Returns the first exact match depth-first, or null, so labels must include their spacing and
     * symbols, such as the two spaces before the ›.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void click(String text) {
        View button = find(text);
        assertNotNull(text, button);
        button.performClick();
        // Draining the looper runs work posted by the click before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when either the down or the up event was handled.
     */
    private boolean key(int code) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        boolean up = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
        return down || up;
    }

    /**
     * Settings count as open while a shown view reads Настройки.
     */
    private boolean settingsOpen() { return find("Настройки") != null; }

    @Before
    public void startApp() {
        // setup runs create, start, resume and makes the window visible.
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        scene = ReflectionHelpers.getField(activity, "scene");
        prefs = scene.prefs;
    }

    @Test
    public void homeScreenShowsItsControls() {
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        // The failure message lists every text that was found.
        assertTrue(shown.toString(), shown.contains("На весь экран") && shown.contains("⚙") && shown.contains("Открыть радар  ›"));
    }

    @Test
    public void fullscreenAndRadarPagesReturnHomeByCenterBackOrEscape() {
        click("На весь экран");
        assertEquals(TvOverlay.Mode.SAVER, scene.overlay.mode);
        // Center must be consumed and return to HOME; Back and Escape then close radar the same
        // way, without finishing the activity.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(TvOverlay.Mode.HOME, scene.overlay.mode);
        assertTrue(find("На весь экран").isShown());
        click("Открыть радар  ›");
        assertEquals(TvOverlay.Mode.RADAR, scene.overlay.mode);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(TvOverlay.Mode.HOME, scene.overlay.mode);
        click("Открыть радар  ›");
        assertTrue(key(KeyEvent.KEYCODE_ESCAPE));
        assertEquals(TvOverlay.Mode.HOME, scene.overlay.mode);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesSettingsFirstAndTwoBacksWithinTwoSecondsExit() {
        click("⚙");
        assertTrue(settingsOpen());
        // With settings open, the first Back only closes them.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(settingsOpen());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        // The next Back only warns with a toast.
        assertEquals("Нажмите «Назад» ещё раз для выхода", ShadowToast.getTextOfLatestToast());
        // 2100 ms pass, beyond the two-second window of that warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        key(KeyEvent.KEYCODE_BACK);
        // A Back outside the window starts a new warning, and only a second press inside it
        // finishes.
        assertFalse("a Back after the window only warns again", activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsReachThePreferencesTheSceneReads() {
        click("⚙");
        // The journal button writes false to app_journal and the overlay reads it at once.
        click("Журнал  ·  Вкл.");
        assertFalse(prefs.getBoolean("app_journal", true));
        assertFalse(scene.overlay.showJournal);
        click("Видео 4K");
        assertTrue(scene.videoMode());
        assertTrue(find("Выбрано видео 4K") != null);
        // Six presses from the default 50 end at 100, and eleven presses of − end at 0.
        for (int i = 0; i < 6; i++) click("+");
        assertEquals(100, prefs.getInt("app_volume", 50));
        for (int i = 0; i < 11; i++) click("−");
        assertEquals(0, prefs.getInt("app_volume", 50));

        click("Заставка");
        // In the saver profile, image 4K is still selected, so the video choice above changed only
        // the app profile.
        assertFalse("the saver profile has its own settings", find("Выбрано изображение 4K") == null);
        click("Радар  ·  Вкл.");
        assertFalse(scene.overlay.cards[0]);
        click("Интервал карточек · 120 с");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the interval dialog is 300 s, which goes to the preference, the overlay and
        // the button label.
        shadowOf(dialog).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, prefs.getInt("card_interval", 120));
        assertEquals(300, scene.overlay.interval);
        assertNotNull(find("Интервал карточек · 300 с"));
        click("Просмотр заставки");
        assertEquals(TvOverlay.Mode.SAVER, scene.overlay.mode);
        // Previewing switches the overlay to SAVER and the audio to the saver profile.
        assertTrue(scene.audioProfile("saver"));
    }

    @Test
    public void videoModePlaysTheVerifiedVideoOncePreparedAndDropsItOnError() throws Exception {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A 16 × 9 PNG serves as the verified picture the media listing points at.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        VideoView video = ReflectionHelpers.getField(scene, "video");
        // The views server on port 18082 closes once a video path is set, so the file checked next
        // must already be stored locally.
        try (TestServer views = new TestServer(18082, false)) {
            views.put("/assets/arcade/views/collections/orbital-station/files/station.png", 200, picture.toByteArray(), Map.of());
            // The listing is published with the picture's own hash and size.
            OrbitalMediaTest.publish(views, TvUpdatesTest.hash(picture.toByteArray()), picture.size());
            click("⚙");
            click("Видео 4K");
            // Polls for about ten seconds at most until a video path is set.
            TvAudioTest.await(() -> shadowOf(video).getVideoPath() != null);
        }
        assertArrayEquals(OrbitalMediaTest.VIDEO, Files.readAllBytes(Paths.get(shadowOf(video).getVideoPath())));
        // Until the player reports prepared, the status says the image is shown before the video
        // starts.
        assertEquals("4K · изображение до запуска видео", scene.overlay.frameStatus);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("Видео 4K", scene.overlay.frameStatus);
        assertTrue(scene.playingVideo() && video.isPlaying());
        // A player error hides the view, stops video playback and restores the image status.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, video.getVisibility());
        assertFalse(scene.playingVideo());
        assertEquals("4K · изображение до запуска видео", scene.overlay.frameStatus);
    }
}
