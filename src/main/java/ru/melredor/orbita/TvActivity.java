/*
 * Runs a full-screen TV screen with three stacked layers: the scene, a set of home-screen buttons,
 * and a settings panel. changeMode switches the scene overlay between HOME, SAVER and RADAR.
 * layoutControls scales the card and buttons from a 1600x900 reference frame. The settings panel
 * is rebuilt from scratch on each change. Its buttons write preferences under keys prefixed with
 * the current profile ("app" or "saver"), then ask the scene to reapply them or the audio to
 * reload. statusChanged is the shared callback for the scene and the updates; it refreshes the
 * status views, which exist only while the panel is open.
 */
package ru.melredor.orbita;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class TvActivity extends Activity
{
    /**
     * A second Back on the home screen within this many milliseconds of the first finishes the
     * activity.
     */
    private static final long EXIT_TIMEOUT_MS = 2_000L;
    private TvScene scene;
    private TvUpdates updates;
    private FrameLayout root;
    private FrameLayout controls;
    private FrameLayout dialogLayer;
    private Button gear;
    private Button radarButton;
    private Button fullscreen;
    /**
     * True while the settings panel is in dialogLayer; onBackPressed checks it before looking at
     * the overlay mode.
     */
    private boolean settings;
    /**
     * Prefix for per-profile preference keys, giving keys like "app_volume" or "saver_tracker";
     * only switchProfile changes it, and this class does not store it.
     */
    private String profile = "app";
    /**
     * audioStatus, releaseStatus and updateAction are set only while the settings panel is built;
     * closeSettings nulls them, and statusChanged skips whichever are null.
     */
    private TextView audioStatus;
    private TextView releaseStatus;
    private Button updateAction;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Uptime deadline for the second Back press; 0 means no first press is pending.
     */
    private long exitBackUntil;
    private Toast exitHint;

    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hardware volume keys then change the media stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // statusChanged returns early while scene is still null, so a callback made before this
        // assignment finishes does nothing.
        scene = new TvScene(this, false, this::statusChanged);
        updates = new TvUpdates(this);
        updates.onChange = this::statusChanged;
        root = new FrameLayout(this);
        controls = new FrameLayout(this);
        dialogLayer = new FrameLayout(this);
        // The order of addView sets the stacking: scene at the bottom, controls above it, and
        // dialogLayer on top so the settings panel covers both.
        root.addView(scene.root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(dialogLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        fullscreen = button("На весь экран", () -> changeMode(TvOverlay.Mode.SAVER));
        gear = button("⚙", this::settings);
        gear.setContentDescription("Настройки");
        radarButton = button("Открыть радар  ›", () -> changeMode(TvOverlay.Mode.RADAR));
        controls.addView(fullscreen);
        controls.addView(gear);
        controls.addView(radarButton);
        // The listener re-lays out only when the width or height really changed. layoutControls
        // sets new layout params, which request another layout, so running it on every pass would
        // keep re-triggering itself.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot)
                layoutControls();
        });
        setContentView(root);
        // Views built in code have no IDs, and the next-focus links below refer to views by ID, so
        // IDs are generated first.
        fullscreen.setId(View.generateViewId());
        gear.setId(View.generateViewId());
        radarButton.setId(View.generateViewId());
        // D-pad focus graph: fullscreen and radar link left and right, radar goes up to the gear,
        // and the gear goes down to radar.
        fullscreen.setNextFocusRightId(radarButton.getId());
        radarButton.setNextFocusLeftId(fullscreen.getId());
        radarButton.setNextFocusUpId(gear.getId());
        gear.setNextFocusDownId(radarButton.getId());
        fullscreen.requestFocus();
    }

    // Positions are given in a 1600x900 reference frame and scaled to the actual size.
    private void layoutControls()
    {
        // Example at 1920x1080: x = y = 1.2, so the card is 1199x676 (999*1.2 = 1198.8, 563*1.2 =
        // 675.6) with margins 65 and 145.
        int w = root.getWidth();
        int h = root.getHeight();
        float x = w / 1600f;
        float y = h / 900f;
        FrameLayout.LayoutParams card = new FrameLayout.LayoutParams(
                Math.round(999 * x), Math.round(563 * y));
        if (scene.overlay.mode == TvOverlay.Mode.HOME)
        {
            card.leftMargin = Math.round(54 * x);
            card.topMargin = Math.round(121 * y);
        }
        else
        {
            // Outside HOME the card fills the whole screen, and the HOME margins are not applied.
            card.width = MATCH_PARENT;
            card.height = MATCH_PARENT;
        }
        // Requires the scene root to have at least two children; both get the card geometry, and
        // the second gets its own copy of the params instead of sharing the object.
        scene.root.getChildAt(0).setLayoutParams(card);
        scene.root.getChildAt(1).setLayoutParams(new FrameLayout.LayoutParams(card));
        place(fullscreen, x, y, 73, 629, 215, 44);
        place(gear, x, y, 1492, 39, 54, 49);
        // At 1920 wide, the radar button's left margin is 1100*1.2 = 1320 and its top is 744*1.2 =
        // 892.8, rounded to 893.
        place(radarButton, x, y, 1100, 744, 426, 45);
    }

    /**
     * Rounds each scaled edge and size separately, so one view's rounding does not shift another's
     * position.
     */
    private void place(View v, float x, float y, int left, int top,
                       int width, int height)
    {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                Math.round(width * x), Math.round(height * y));
        p.leftMargin = Math.round(left * x);
        p.topMargin = Math.round(top * y);
        v.setLayoutParams(p);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        scene.start();
        // updateCheck runs right away, then reposts itself every 15 minutes.
        main.post(updateCheck);
    }

    @Override
    protected void onStop()
    {
        // Removing the callback breaks the self-posting chain; onStart begins a new one, so only
        // one chain runs at a time.
        main.removeCallbacks(updateCheck);
        scene.stop();
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        // Leaving the screen drops a pending first Back and its hint, so coming back never exits
        // on a single press.
        resetExitBack();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        scene.destroy();
        updates.destroy();
        super.onDestroy();
    }

    private void changeMode(TvOverlay.Mode mode)
    {
        // The saver preview flag is turned on only by the settings preview button, and returning
        // HOME turns it off.
        if (mode == TvOverlay.Mode.HOME)
            scene.useSaverPreview(false);
        scene.overlay.show(mode);
        // The home buttons show only in HOME, and layoutControls then gives the card margins in
        // HOME or the full screen in other modes.
        controls.setVisibility(mode == TvOverlay.Mode.HOME ? View.VISIBLE : View.GONE);
        layoutControls();
        if (mode == TvOverlay.Mode.HOME)
            fullscreen.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int key = event.getKeyCode();
        // ESCAPE acts as Back: it fires only on an uncanceled release, and both its down and up
        // events are consumed.
        if (key == KeyEvent.KEYCODE_ESCAPE)
        {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                onBackPressed();
            return true;
        }
        // Any other key press cancels a pending exit; BACK is excluded so the second press can
        // still be counted.
        if (key != KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
            resetExitBack();
        // In SAVER, the center or Enter key returns to HOME and the press is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
            scene.overlay.mode == TvOverlay.Mode.SAVER &&
            (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER))
        {
            changeMode(TvOverlay.Mode.HOME);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the settings panel first, then leaves a non-HOME mode; only on a bare HOME
        // screen does it count toward exiting.
        if (settings || scene.overlay.mode != TvOverlay.Mode.HOME)
        {
            resetExitBack();
            if (settings)
                closeSettings();
            else
                changeMode(TvOverlay.Mode.HOME);
            return;
        }
        // Example: a press at 10000 sets the deadline to 12000. A press at 11500 finishes the
        // activity. A press at 12500 instead starts a new window ending at 14500.
        long now = SystemClock.uptimeMillis();
        if (now < exitBackUntil)
        {
            resetExitBack();
            finish();
            return;
        }
        // Cancels any earlier hint toast before a new one is shown.
        resetExitBack();
        exitBackUntil = now + EXIT_TIMEOUT_MS;
        exitHint = Toast.makeText(this, "Нажмите «Назад» ещё раз для выхода",
                Toast.LENGTH_SHORT);
        exitHint.show();
    }

    private void resetExitBack()
    {
        exitBackUntil = 0L;
        if (exitHint != null)
        {
            exitHint.cancel();
            exitHint = null;
        }
    }

    private void settings()
    {
        // Each handler that changes a shown value calls this again, and removeAllViews drops the
        // old panel so panels never pile up.
        settings = true;
        controls.setVisibility(View.GONE);
        dialogLayer.removeAllViews();
        // The background covers the scene while the panel is open; closeSettings makes it
        // transparent again.
        dialogLayer.setBackgroundColor(0xA0070E15);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(17), dp(24), dp(18));
        panel.setBackgroundColor(TvOverlay.PANEL);
        scroll.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The panel is 530dp wide and full height, pinned to the right edge with margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(530), MATCH_PARENT,
                Gravity.END);
        params.topMargin = dp(15);
        params.bottomMargin = dp(15);
        params.rightMargin = dp(25);
        dialogLayer.addView(scroll, params);
        heading(panel, "Настройки", 26);
        row(panel, "Режим приложения",
                button("Приложение", () -> switchProfile("app")),
                button("Заставка", () -> switchProfile("saver")));
        // Every control below that uses a key starting with profile applies to the profile named
        // in this heading.
        heading(panel, "saver".equals(profile) ? "Заставка" : "Приложение", 19);
        row(panel, "Картинка или видео",
                button("Изображение 4K", () -> chooseVideo(false)),
                button("Видео 4K", () -> chooseVideo(true)));
        // The video flag defaults to false (image); toggle keys default to true.
        label(panel, scene.prefs.getBoolean(profile + "_video", false) ?
                        "Выбрано видео 4K" : "Выбрано изображение 4K",
                TvOverlay.MUTED);
        row(panel, "Бегущие строки",
                toggle(profile + "_journal", "Журнал"),
                toggle(profile + "_exchange", "Радиообмен"));
        // The card toggles and the interval use keys without the profile prefix, so they are
        // stored once and not per profile.
        if ("saver".equals(profile))
        {
            row(panel, "Карточки заставки",
                    toggle("card_0", TvOverlay.CARDS[0]),
                    toggle("card_1", TvOverlay.CARDS[1]));
            row(panel, "",
                    toggle("card_2", TvOverlay.CARDS[2]),
                    toggle("card_3", TvOverlay.CARDS[3]));
            // The default of 120 matches the "2 minutes" entry in cardInterval.
            panel.addView(button("Интервал карточек · " +
                    scene.prefs.getInt("card_interval", 120) + " с", this::cardInterval));
            row(panel, "",
                    button("Просмотр заставки", () ->
                    {
                        // closeSettings runs first so the settings flag and focus are reset;
                        // changeMode then hides the home buttons again for SAVER.
                        closeSettings();
                        scene.useSaverPreview(true);
                        changeMode(TvOverlay.Mode.SAVER);
                    }),
                    button("Настройки ТВ", this::dreamSettings));
        }
        heading(panel, "Звук", 19);
        row(panel, "",
                button("Выключен", () -> soundMode(TvAudio.OFF)),
                button("Трекер", () -> soundMode(TvAudio.TRACKER)),
                button("Радио", () -> soundMode(TvAudio.RADIO)));
        // The switch below shows any value it does not list as the "off" caption.
        String mode = scene.audio.mode(profile);
        panel.addView(button(TvAudio.SOUNDTRACK_TITLE, () -> soundMode(TvAudio.SOUNDTRACK)));
        label(panel, "Режим · " + switch (mode)
        {
            case TvAudio.TRACKER -> "Трекер";
            case TvAudio.RADIO -> "Радио";
            case TvAudio.SOUNDTRACK -> TvAudio.SOUNDTRACK_TITLE;
            default -> "Выключен";
        }, TvOverlay.MINT);
        // The track-list button is offered only in soundtrack mode and only when there are tracks
        // to list.
        if (TvAudio.SOUNDTRACK.equals(mode) && !scene.audio.soundtrack.isEmpty())
            panel.addView(button("Композиции и авторы", this::soundtrackTracks));
        // Clamps the stored index into TRACKERS; for example, with six titles a stored 9 gives 5
        // and a stored -1 gives 0.
        int tracker = Math.max(0, Math.min(TvAudio.TRACKERS.length - 1,
                scene.prefs.getInt(profile + "_tracker", 0)));
        panel.addView(button("Трекер · " + TvAudio.TRACKERS[tracker], this::trackers));
        // Indexes 0 to 3 get the noise toggle, index 1 also gets the plasma toggle, and indexes
        // above 3 get the orbit status button instead.
        if (tracker <= 3)
            panel.addView(soundToggle("cosmic_noise", "Космический шум и искажения", false));
        if (tracker == 1)
            panel.addView(soundToggle("voyager_plasma", "Сигнал плазмы Voyager 1", true));
        if (tracker > 3)
            panel.addView(button("Орбиты · Время данных", this::orbitStatus));
        // The title is empty when no station is stored or the stored id is not in the current
        // list, so the button falls back to the "choose" caption.
        String station = scene.prefs.getString(profile + "_station", "");
        String title = scene.audio.stations().stream()
                .filter(s -> s.id().equals(station)).map(TvAudio.Station::title)
                .findFirst().orElse("");
        panel.addView(button(title.isEmpty() ? "Выбрать радиостанцию" :
                "Радио · " + title, this::stations));
        row(panel, "Громкость", button("−", () -> volume(-10)), button("+", () -> volume(10)));
        audioStatus = label(panel, "", TvOverlay.MUTED);
        if (scene.audio.hasPrivate())
            panel.addView(button(scene.prefs.getBoolean("radio_unlocked", false) ?
                    "Закрыть личные станции" : "Ввести личный код", this::privateRadio));
        heading(panel, "Обновления", 19);
        releaseStatus = label(panel, "", TvOverlay.MUTED);
        // Passes true here, while the periodic updateCheck passes false.
        panel.addView(button("Проверить обновление", () -> updates.check(true)));
        // The same button installs once the download is ready and downloads otherwise;
        // statusChanged sets its visibility, enabled state and caption.
        updateAction = button("Скачать APK", () ->
        {
            if (updates.ready())
                updates.install(this);
            else
                updates.download();
        });
        panel.addView(updateAction);
        label(panel,
                "Выход из приложения · два нажатия «Назад» на главном экране",
                TvOverlay.MUTED);
        panel.addView(button("Назад", this::closeSettings));
        // The status labels were created empty, so they are filled here at once.
        statusChanged();
        // Child 2 is the profile row, because heading and the row's name label come before it;
        // focus goes to its first button.
        View first = panel.getChildAt(2);
        if (first instanceof LinearLayout)
            ((LinearLayout) first).getChildAt(0).requestFocus();
    }

    // Checks for updates now and then every 15 minutes while started.
    private final Runnable updateCheck = new Runnable()
    {
        @Override
        public void run()
        {
            updates.check(false);
            main.postDelayed(this, 15 * 60_000L);
        }
    };

    private void switchProfile(String value)
    {
        // Rebuilding the panel makes every profile-prefixed control reread its own key.
        profile = value;
        settings();
    }

    private void chooseVideo(boolean video)
    {
        scene.prefs.edit().putBoolean(profile + "_video", video).apply();
        scene.applyPreferences();
        settings();
    }

    private Button toggle(String key, String title)
    {
        // The button is created first with a no-op action because refresh must refer to it; the
        // real listener replaces the no-op below.
        Button button = button("", () -> {});
        Runnable refresh = () -> button.setText(title + (scene.prefs.getBoolean(key, true) ?
                "  ·  Вкл." : "  ·  Выкл."));
        refresh.run();
        // Flips the stored flag (true when missing) and redraws only this button's caption; the
        // panel is not rebuilt.
        button.setOnClickListener(v ->
        {
            scene.prefs.edit()
                    .putBoolean(key, !scene.prefs.getBoolean(key, true)).apply();
            scene.applyPreferences();
            refresh.run();
        });
        return button;
    }

    private Button soundToggle(String key, String title, boolean def)
    {
        Button button = button("", () -> {});
        // The profile is captured when the panel is built, so clicks write under that profile. The
        // value is read through trackOption and written to profile + "_" + key, and audio is
        // neither reloaded nor reapplied.
        String currentProfile = profile;
        Runnable refresh = () -> button.setText(title + (scene.audio.trackOption(
                currentProfile, key, def) ? " · Вкл." : " · Выкл."));
        refresh.run();
        button.setOnClickListener(v ->
        {
            scene.prefs.edit().putBoolean(currentProfile + "_" + key,
                    !scene.audio.trackOption(currentProfile, key, def)).apply();
            refresh.run();
        });
        return button;
    }

    private void cardInterval()
    {
        String[] names = {"30 секунд", "1 минута", "2 минуты", "5 минут"};
        // values runs parallel to names, so the tapped index selects both.
        int[] values = {30, 60, 120, 300};
        new AlertDialog.Builder(this).setTitle("Интервал карточек")
                .setItems(names, (dialog, which) ->
                {
                    scene.prefs.edit().putInt("card_interval", values[which]).apply();
                    scene.applyPreferences();
                    settings();
                }).show();
    }

    private void soundMode(String value)
    {
        // Choosing the mode already in effect does nothing, which avoids a rewrite and a reload.
        if (scene.audio.mode(profile).equals(value))
            return;
        scene.prefs.edit().putString(profile + "_mode", value).apply();
        // Audio reloads only when scene.audioProfile returns true for this profile; otherwise the
        // choice is only stored.
        if (scene.audioProfile(profile))
            scene.audio.reload();
        settings();
    }

    private void soundtrackTracks()
    {
        String currentProfile = profile;
        // Picking a title dismisses the list and opens its credit. "back" reopens the list by
        // calling this method again, and "choose" stores the index without rebuilding the panel.
        var tracks = scene.audio.soundtrack;
        String[] names = tracks.stream().map(TvAudio.SoundtrackTrack::title)
                .toArray(String[]::new);
        new AlertDialog.Builder(this)
                .setTitle(TvAudio.SOUNDTRACK_TITLE)
                .setSingleChoiceItems(names, scene.audio.soundtrackIndex(currentProfile),
                        (dialog, which) ->
                        {
                            dialog.dismiss();
                            TvAudio.SoundtrackTrack track = tracks.get(which);
                            new AlertDialog.Builder(this)
                                    .setTitle(track.title())
                                    .setMessage(track.credit())
                                    .setNegativeButton("К композициям",
                                            (next, ignored) -> soundtrackTracks())
                                    .setPositiveButton("Выбрать",
                                            (next, ignored) ->
                                            {
                                                scene.prefs.edit()
                                                        .putInt(currentProfile + "_soundtrack",
                                                                which).apply();
                                                // Reloads only when this profile passes audioProfile
                                                // and is in soundtrack mode, so a choice made in
                                                // another mode is just stored.
                                                if (scene.audioProfile(currentProfile) &&
                                                    TvAudio.SOUNDTRACK.equals(scene.audio.mode(currentProfile)))
                                                    scene.audio.reload();
                                            }).show();
                        })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    private void trackers()
    {
        new AlertDialog.Builder(this).setTitle("Выбрать трекер")
                .setItems(TvAudio.TRACKERS, (dialog, which) ->
                {
                    // Uses the profile field when the item is tapped, not a copy taken when the
                    // dialog was opened.
                    scene.prefs.edit().putInt(profile + "_tracker", which).apply();
                    if (scene.audioProfile(profile) && TvAudio.TRACKER.equals(scene.audio.mode(profile)))
                        scene.audio.reload();
                    settings();
                }).show();
    }

    private void orbitStatus()
    {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Орбиты")
                .setMessage("Загружаю сведения…")
                .setPositiveButton("Закрыть", null).show();
        scene.audio.loadOrbitStatus(() ->
        {
            // The result may arrive after the dialog is closed, so a dismissed dialog is not
            // updated.
            if (dialog.isShowing())
                dialog.setMessage(scene.audio.orbitStatus());
        });
    }

    private void stations()
    {
        List<TvAudio.Station> available = scene.audio.stations();
        // With no stations, a toast is shown instead of an empty list.
        if (available.isEmpty())
        {
            notifyUser("Нет доступных радиостанций");
            return;
        }
        String[] names = available.stream().map(TvAudio.Station::title)
                .toArray(String[]::new);
        new AlertDialog.Builder(this).setTitle("Выбрать радиостанцию")
                .setItems(names, (dialog, which) ->
                {
                    scene.prefs.edit()
                            .putString(profile + "_station", available.get(which).id())
                            .apply();
                    if (scene.audioProfile(profile) && TvAudio.RADIO.equals(scene.audio.mode(profile)))
                        scene.audio.reload();
                    settings();
                }).show();
    }

    private void volume(int delta)
    {
        // Clamps to 0..100 with a default of 50; for example, 95+10 gives 100 and 5-10 gives 0.
        // Only the status label is refreshed, not the whole panel.
        int current = scene.prefs.getInt(profile + "_volume", 50);
        scene.prefs.edit().putInt(profile + "_volume", Math.max(0,
                Math.min(100, current + delta))).apply();
        scene.audio.adjustVolume();
        statusChanged();
    }

    private void privateRadio()
    {
        // Acts as a toggle: when the key is set, removing it and reloading locks the stations
        // again. Otherwise a masked code prompt is shown, and only a code that unlock accepts
        // rebuilds the panel.
        if (scene.prefs.getBoolean("radio_unlocked", false))
        {
            scene.prefs.edit().remove("radio_unlocked").apply();
            scene.audio.reload();
            settings();
            return;
        }
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("Личный код").setView(field)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть", (dialog, which) ->
                {
                    if (scene.audio.unlock(field.getText().toString()))
                    {
                        notifyUser("Личные станции открыты");
                        settings();
                    }
                    else
                        notifyUser("Код не подошёл");
                }).show();
    }

    private void dreamSettings()
    {
        try
        {
            // If no activity handles this intent, startActivity throws ActivityNotFoundException,
            // a RuntimeException, and a toast tells the user to open the TV's own settings.
            startActivity(new Intent(Settings.ACTION_DREAM_SETTINGS));
        }
        catch (RuntimeException ex)
        {
            notifyUser("Откройте настройки заставки телевизора");
        }
    }

    private void closeSettings()
    {
        settings = false;
        dialogLayer.removeAllViews();
        dialogLayer.setBackgroundColor(Color.TRANSPARENT);
        // Nulling these makes statusChanged stop writing to views that are no longer shown.
        releaseStatus = null;
        audioStatus = null;
        updateAction = null;
        controls.setVisibility(View.VISIBLE);
        // Focus returns to the gear, the button that opened the panel.
        gear.requestFocus();
    }

    private void statusChanged()
    {
        if (scene == null)
            return;
        if (audioStatus != null)
        {
            // For example, "70%" for the saver profile, or "70% · " followed by the audio status
            // for the app profile when that status is not empty.
            String status = scene.prefs.getInt(profile + "_volume", 50) + "%" +
                    ("app".equals(profile) && !scene.audio.status().isEmpty() ?
                            " · " + scene.audio.status() : "");
            audioStatus.setText(status);
        }
        if (releaseStatus != null)
            releaseStatus.setText(updates.version() + "  " + updates.status());
        if (updateAction != null)
        {
            // Hidden when there is no offer, and disabled while an update operation is busy.
            updateAction.setVisibility(updates.offer() == null ? View.GONE : View.VISIBLE);
            updateAction.setEnabled(!updates.busy());
            updateAction.setText(updates.ready() ? "Установить" :
                    "Скачать " + (updates.offer() == null ? "APK" : updates.offer().version));
        }
    }

    private void notifyUser(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value)
    {
        // Example: at density 2.0, dp(24) is 48 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(LinearLayout parent, String text, int color)
    {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(15);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    private void heading(LinearLayout parent, String text, int size)
    {
        TextView view = label(parent, text, TvOverlay.INK);
        view.setTextSize(size);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(9), 0, dp(6));
    }

    private void row(LinearLayout parent, String name, Button... buttons)
    {
        // An empty name skips the label, which lets a row continue the one above it.
        if (!name.isEmpty())
            label(parent, name, TvOverlay.MUTED);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row);
        for (Button button : buttons)
        {
            // Width 0 with weight 1 splits the row evenly; three buttons each take a third, less
            // their 5dp right margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(40), 1);
            params.rightMargin = dp(5);
            row.addView(button, params);
        }
    }

    private Button button(String text, Runnable action)
    {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setText(text);
        button.setTextColor(TvOverlay.INK);
        button.setTextSize(15);
        button.setMinHeight(dp(38));
        button.setPadding(dp(9), 0, dp(9), 0);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the focused look comes first and
        // the empty state set is the fallback for all other states.
        background.addState(new int[]{android.R.attr.state_focused},
                fill(0xFF29423D, TvOverlay.MINT));
        background.addState(new int[0], fill(0xFF1B272E, TvOverlay.EDGE));
        button.setBackground(background);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private GradientDrawable fill(int color, int stroke)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }
}
