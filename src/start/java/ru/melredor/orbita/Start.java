/*
 * Drives the app through a scripted session. It fakes Wi-Fi, restores the kept data dir and starts
 * either the TV activity or the dream. For each step it waits, grants install permission or sends
 * a key, and after each step it saves a screenshot and prints a text report. Time moves only
 * through run, which advances real and looper time together. The data dir is copied back at the
 * end, so the next start continues from it.
 */
package ru.melredor.orbita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command's host (./start, see the README), not a test: it runs Orbita TV under
 * Robolectric as Android would, on a 1920x1080 TV. The property start.args holds the steps:
 * "dream" first for the screensaver, then KeyEvent names (DPAD_DOWN, DPAD_CENTER, BACK...) sent to
 * the window in front, waits in seconds, and allow-installs (the user allows this app to install
 * packages in the system's setting). After each step it saves target/screens/NN-step.png
 * and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = DeviceVideo.class)
public class Start {
    /**
     * Number prefix of the next screenshot, so the files sort in step order.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        Device.wifi();
        // A TV has no touch screen, so its windows are not in touch mode and buttons take focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        List<String> steps = new ArrayList<>(List.of(System.getProperty("start.args", "").trim().split("\\s+")));
        // After trim, splitting an empty property gives one empty string, which this drops; a
        // non-empty value yields no empty element.
        steps.remove("");
        // The device's storage lasts between starts: the app's data dir is kept in target/device.
        File data = RuntimeEnvironment.getApplication().getDataDir(), kept = new File("target/device");
        // Runs before the app starts, so it reads the data the last run left; nothing is copied
        // while target/device does not exist.
        copy(kept, data);
        // dream counts only as the first step; anywhere else it is taken as a key name and
        // refused.
        boolean dream = !steps.isEmpty() && steps.get(0).equals("dream");
        ActivityController<? extends Activity> window;
        TvScene scene;
        if (dream) {
            steps.remove(0);
            // The service is created, then handed to Device.dream, which attaches it and returns
            // the activity the dream started; that activity is the window that keys go to.
            TvDream service = Robolectric.buildService(TvDream.class).create().get();
            window = Device.dream(service);
            // scene is read from a private field, so renaming it in TvDream or TvActivity breaks
            // this runner.
            scene = ReflectionHelpers.getField(service, "scene");
        } else {
            window = Robolectric.buildActivity(TvActivity.class).setup();
            scene = ReflectionHelpers.getField(window.get(), "scene");
        }
        // Six seconds for start-up work and first loads before the first screenshot.
        run(6);
        show(window.get(), scene, dream ? "dream" : "start");
        for (String step : steps) {
            // A number is a wait in seconds, fractions allowed, such as 0.5.
            if (step.matches("[0-9.]+")) {
                run(Double.parseDouble(step));
            } else if (step.equals("allow-installs")) {
                // The user allows this app to install packages in the system's setting.
                shadowOf(window.get().getPackageManager()).setCanRequestPackageInstalls(true);
            } else {
                // A step names a key without its prefix: DPAD_DOWN becomes KEYCODE_DPAD_DOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown step " + step);
                key(window.get(), code);
                // Each key is followed by 1.5 s, so its effects show in the screenshot.
                run(1.5);
            }
            show(window.get(), scene, step);
            // Stops once the activity finishes, for example after BACK leaves the app; the
            // remaining steps are skipped.
            if (window.get().isFinishing()) {
                System.out.println("The app has finished.");
                break;
            }
        }
        // The lifecycle ends before the copy, so anything the app saves while stopping is kept
        // too.
        window.pause().stop().destroy();
        copy(data, kept);
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.isDirectory()) return;
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Relativizing, then resolving by string, maps each path under from to the same
                // place under to.
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                // Files.walk visits a directory before its contents, so each directory exists
                // before its files are copied.
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Lets the main looper and the workers run for that many seconds of real time. */
    private static void run(double seconds) throws InterruptedException {
        // Each round sleeps 40 ms of real time for worker threads, then advances the main looper's
        // clock by the same 40 ms, so posted and delayed work keeps pace; 1.5 s is about 38
        // rounds.
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Sends the key to the window in front; an arrow that no view takes moves the focus, as Android does. */
    private static void key(Activity activity, int code) {
        Dialog dialog = dialog();
        // A showing dialog takes the keys, as the front window would.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Down and up share one timestamp: a plain press with no repeat.
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            boolean taken = dialog != null ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
            int direction = switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP;
                case KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN;
                case KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT;
                case KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT;
                default -> 0;
            };
            View focused = root.findFocus();
            // Only an unhandled arrow press moves the focus, from the focused view to the next one
            // in that direction.
            if (!taken && action == KeyEvent.ACTION_DOWN && direction != 0 && focused != null) {
                View next = focused.focusSearch(direction);
                if (next != null) next.requestFocus(direction);
            }
        }
    }

    private void show(Activity activity, TvScene scene, String step) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // At least 1x1, since createBitmap refuses a zero size before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Set<String> drawn = new LinkedHashSet<>();
        // Records texts drawn straight on the canvas, in drawing order and without duplicates;
        // TextViews are collected afterwards by walking the views.
        Canvas canvas = new Canvas(bitmap) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        screen.draw(canvas);
        Dialog dialog = dialog();
        List<String> texts = new ArrayList<>(drawn);
        texts(screen, texts);
        if (dialog != null) {
            View front = dialog.getWindow().getDecorView();
            canvas.save();
            // The dialog is drawn centred: an 800 px wide dialog on the 1920 px screen starts at x
            // 560.
            canvas.translate((bitmap.getWidth() - front.getWidth()) / 2f, (bitmap.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
            canvas.restore();
            texts.add("[dialog]");
            texts(front, texts);
        }
        // Names run 00-start.png, 01-dpad_down.png and so on.
        File file = new File("target/screens", String.format("%02d-%s.png", shot++, step.toLowerCase()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + step + " → " + file);
        for (String text : texts) if (!text.isBlank()) System.out.println("   " + text);
        // The sound line shows the scene's audio status and the total non-silent samples
        // DeviceAudio has taken since the run began.
        System.out.println("   [sound] " + (scene.audio.status().isEmpty() ? "—" : scene.audio.status())
                + " · audible samples so far " + DeviceAudio.HEARD.get());
        VideoView video = ReflectionHelpers.getField(scene, "video");
        if (video.getVisibility() == View.VISIBLE) System.out.println("   [video] " + shadowOf(video).getVideoPath()
                + (video.isPlaying() ? " · playing" : " · not playing"));
        // getNextStartedActivity removes each intent it returns, so each started activity is
        // printed once.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("   [started] " + next.getAction() + " " + next.getData());
            // An install intent for an APK goes to Device.install, which reads the package as an
            // installer would.
            if (Intent.ACTION_VIEW.equals(next.getAction()) && TvUpdates.APK_TYPE.equals(next.getType()))
                System.out.println("   [installer] " + Device.install(next));
        }
        // ShadowToast keeps the latest toast, so the same text can print again at later steps.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("   [toast] " + toast);
    }

    private static void texts(View view, List<String> out) {
        // Hidden views and their children are skipped, and the focus mark shows which view holds
        // the focus.
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString() + (view.isFocused() ? "  ◀ focus" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
