/*
 * Plays background audio for one preference scope in one of four modes: off, a synthesized
 * tracker, bundled chiptune soundtrack files, or an internet radio stream. activate or reload
 * tears down the current source, requests audio focus and, if granted, startSource either starts a
 * PCM-writing thread or builds an ExoPlayer. Every teardown bumps a generation counter, and
 * callbacks posted from threads or players carry the generation they started with, so stale work
 * drops itself. Status text goes to the caller through statusChanged on the main thread. Orbit
 * data and its refresh executor are static and shared by all instances.
 */
package ru.melredor.orbita;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.melredor.imperialschool.viewstv.ChipSource;

final class TvAudio {
    /**
     * Mode values are stored under scope + "_mode"; mode() treats a missing value as OFF.
     */
    static final String OFF = "off", TRACKER = "tracker", RADIO = "radio", SOUNDTRACK = "soundtrack";
    static final String SOUNDTRACK_TITLE = "Orbital Port — Theme Soundtrack";
    /**
     * The position in this array is the tracker index: 0 uses MissionTracker, 1 to 4 use
     * SPACE[index - 1], and index 4 also feeds live orbit data.
     */
    static final String[] TRACKERS = {"Орбитальная станция", "Вояджер", "Звёзды",
            "Солнечная система", "Орбиты"};
    /**
     * Offset by one from TRACKERS: for example, tracker index 2 selects SPACE[1], which is STARS.
     */
    private static final SpaceTracker.Mode[] SPACE = {SpaceTracker.Mode.VOYAGER,
            SpaceTracker.Mode.STARS, SpaceTracker.Mode.SOLAR, SpaceTracker.Mode.ORBITS};
    /**
     * A single thread shared by all instances, so orbit loads and refreshes run one after another
     * and never overlap.
     */
    private static final ExecutorService ORBITS =
            Executors.newSingleThreadExecutor();
    /**
     * Created lazily in orbitData() under the TvAudio.class lock and then shared.
     */
    private static OrbitData orbitData;
    /**
     * elapsedRealtime deadline before which updateOrbits schedules no refresh; read and written
     * only under the class lock.
     */
    private static long nextOrbit;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    private final Context context;
    private final SharedPreferences prefs;
    private final Runnable statusChanged;
    private final AudioManager audio;
    /**
     * Immutable list from readSoundtrack; it is empty if the catalogue could not be read, which
     * disables soundtrack mode.
     */
    final List<SoundtrackTrack> soundtrack;
    private final AudioFocusRequest focus;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Filled by cue() up to 8 entries, drained one at a time by the tracker thread, and cleared on
     * every stopSource.
     */
    private final ConcurrentLinkedQueue<MissionTracker.Cue> cues =
            new ConcurrentLinkedQueue<>();
    private ExoPlayer radio;
    private Thread synthesis;
    /**
     * Incremented by each stopSource. Threads, player listeners and delayed posts capture it at
     * start and act only if it is unchanged, so a source that was already replaced cannot
     * overwrite the status or tear down its successor.
     */
    private int generation;
    private String status = "";
    private boolean active, focused;
    private String scope = "app";
    /**
     * Volatile because callers set it while the tracker thread reads it for every buffer.
     */
    private volatile MissionTracker.Scene scene = MissionTracker.Scene.QUIET;
    /**
     * Written by adjustVolume and read by the audio threads before each write, so volume changes
     * apply without a restart.
     */
    private volatile float gain;

    TvAudio(Context context, SharedPreferences prefs, Runnable statusChanged) {
        this.context = context;
        this.prefs = prefs;
        this.statusChanged = statusChanged;
        soundtrack = readSoundtrack();
        audio = context.getSystemService(AudioManager.class);
        // The listener runs on the main handler and ignores events unless active and holding
        // focus. A transient loss stops the source but keeps focused set, so a later GAIN restarts
        // it. A permanent LOSS also abandons focus, so only a new reload brings sound back.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    if (!active || !focused) return;
                    if (change == AudioManager.AUDIOFOCUS_GAIN) startSource();
                    else {
                        stopSource();
                        if (change == AudioManager.AUDIOFOCUS_LOSS) abandon();
                    }
                }, main)
                .build();
    }

    String status() { return status; }

    /**
     * The soundtrack thread also lives in synthesis, so the mode check is what tells the two
     * apart.
     */
    boolean isSynthesizing() {
        return synthesis != null && TRACKER.equals(mode(scope));
    }

    void setScene(MissionTracker.Scene scene) { this.scene = scene; }

    /**
     * Cues are only queued for the mission tracker (tracker index 0) and while fewer than 8 are
     * pending; others are silently dropped.
     */
    void cue(MissionTracker.Cue cue) {
        if (isSynthesizing() && prefs.getInt(scope + "_tracker", 0) == 0
                && cues.size() < 8) cues.add(cue);
    }

    /**
     * Stores the scope first because reload and startSource read every setting through it.
     */
    void activate(String scope) {
        this.scope = scope;
        active = true;
        reload();
    }

    /**
     * Clears the status directly, without calling statusChanged.
     */
    void deactivate() {
        active = false;
        stopSource();
        abandon();
        status = "";
    }

    /**
     * Always stops the current source and drops focus first, so calling this after a preference
     * change restarts with the new settings. When inactive it only stops.
     */
    void reload() {
        stopSource();
        abandon();
        if (!active) return;
        if (OFF.equals(mode(scope))) {
            report("Выключен");
            return;
        }
        // Focus is requested only for modes other than off, and the source starts only when the
        // request is granted.
        focused = audio != null && audio.requestAudioFocus(focus)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (focused) startSource();
        else report("Звук занят другим приложением");
    }

    String mode(String scope) { return prefs.getString(scope + "_mode", OFF); }

    /**
     * Clamps the stored index into the list: a stored 7 with 3 tracks gives 2. For an empty list
     * it yields 0, so callers must check isEmpty before using it, as startSource does.
     */
    int soundtrackIndex(String scope) {
        return Math.max(0, Math.min(soundtrack.size() - 1,
                prefs.getInt(scope + "_soundtrack", 0)));
    }

    /**
     * The stored volume ranges over 0 to 100 with a default of 50, so 50 becomes a gain of 0.5.
     * Radio gets it at once; the PCM threads pick it up on their next write.
     */
    void adjustVolume() {
        gain = prefs.getInt(scope + "_volume", 50) / 100f;
        if (radio != null) radio.setVolume(gain);
    }

    /**
     * stopSource runs first and bumps the generation, so the generation and scope copied into
     * locals belong to this start. The thread keeps using them even if activate later changes the
     * fields.
     */
    private void startSource() {
        stopSource();
        adjustVolume();
        String mode = mode(scope);
        if (TRACKER.equals(mode)) {
            // Clamped like soundtrackIndex, so a stale stored index still picks a valid tracker.
            int index = Math.max(0, Math.min(TRACKERS.length - 1,
                    prefs.getInt(scope + "_tracker", 0)));
            report("Подготовка трекера");
            int generation = this.generation;
            String scope = this.scope;
            synthesis = new Thread(() -> synthesize(scope, index, generation), "OrbitaAudio");
            synthesis.start();
        } else if (SOUNDTRACK.equals(mode)) {
            if (soundtrack.isEmpty()) {
                report("Саундтрек недоступен");
                return;
            }
            report("Подготовка саундтрека");
            int generation = this.generation, index = soundtrackIndex(scope);
            String scope = this.scope;
            synthesis = new Thread(() -> playSoundtrack(scope, index, generation),
                    "OrbitaSoundtrack");
            synthesis.start();
        } else if (RADIO.equals(mode)) {
            List<Station> stations = stations();
            String wanted = prefs.getString(scope + "_station", "");
            if (stations.isEmpty()) {
                report("Нет радиостанций");
                return;
            }
            // Plays the station whose id matches the saved one, otherwise the first listed.
            playRadio(stations.stream().filter(s -> s.id().equals(wanted)).findFirst()
                    .orElse(stations.get(0)));
        }
    }

    /**
     * Reads at most 64 KiB of catalogue. Any parse error or missing key yields an empty list
     * instead of a partial one.
     */
    private List<SoundtrackTrack> readSoundtrack() {
        try {
            JSONObject catalogue = new JSONObject(new String(
                    asset("soundtrack/music.json", 64 * 1024), StandardCharsets.UTF_8));
            List<SoundtrackTrack> tracks = new ArrayList<>();
            for (JSONObject track : World.items(catalogue, "tracks")) {
                tracks.add(new SoundtrackTrack(track.getString("file"),
                        track.getString("title"), track.getString("credit")));
            }
            return List.copyOf(tracks);
        } catch (Exception error) {
            Log.w("OrbitaAudio", "Soundtrack catalogue", error);
            return Collections.emptyList();
        }
    }

    /**
     * Plays tracks in order from the given index and wraps around: with 3 tracks starting at 2 it
     * plays 2, 0, 1, 2 and so on. An IOException on any track stops playback and reports that
     * track's title; an interrupt ends the loop quietly.
     */
    private void playSoundtrack(String scope, int index, int generation) {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            for (;;) {
                try {
                    playSoundtrackTrack(scope, index, generation);
                } catch (IOException error) {
                    Log.w("OrbitaAudio", "Soundtrack track " + index, error);
                    reportFailure(generation, "Не удалось воспроизвести «"
                            + soundtrack.get(index).title() + "»");
                    return;
                }
                index = (index + 1) % soundtrack.size();
                // Checked between tracks; inside a track, write and sleep raise
                // InterruptedException instead.
                if (Thread.currentThread().isInterrupted()) return;
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException | LinkageError error) {
            Log.w("OrbitaAudio", "Soundtrack playback", error);
            reportFailure(generation, "Саундтрек недоступен");
        }
    }

    /**
     * Decodes one bundled file of up to 1 MiB through ChipSource and streams it to a new
     * AudioTrack at the file's own sample rate. The bytes are read back as little-endian 16-bit
     * values, count * 2 per chunk, so each read is expected to leave count interleaved stereo
     * frames in bytes.
     */
    private void playSoundtrackTrack(String scope, int index, int generation)
            throws IOException, InterruptedException {
        SoundtrackTrack track = soundtrack.get(index);
        try (ChipSource music = new ChipSource(asset("soundtrack/" + track.file(),
                1024 * 1024))) {
            short[] frame = new short[4096];
            byte[] bytes = new byte[frame.length * 2];
            ShortBuffer shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer();
            AudioTrack output = newTrack(music.rate);
            try {
                output.play();
                for (int done = 0; done < music.frames; ) {
                    // frame holds 4096 shorts, which is 2048 stereo frames. With 5000 frames the
                    // chunks are 2048, 2048 and 904.
                    int count = Math.min(frame.length / 2, music.frames - done);
                    music.read(done, count, bytes);
                    shorts.position(0);
                    shorts.get(frame, 0, count * 2);
                    write(output, frame, count * 2);
                    // After the first chunk is written, the main thread saves this index so the
                    // next start resumes here, and shows the title. The generation check drops
                    // this if playback stopped in the meantime.
                    if (done == 0) {
                        int selected = index;
                        main.post(() -> {
                            if (this.generation == generation) {
                                prefs.edit().putInt(scope + "_soundtrack",
                                        selected).apply();
                                report(track.title());
                            }
                        });
                    }
                    done += count;
                }
                // Waits until the playback head reaches the total frame count so the buffered tail
                // is heard before release. The head position is converted as unsigned because it
                // wraps as an int. Gain is still applied while waiting.
                while (Integer.toUnsignedLong(output.getPlaybackHeadPosition())
                        < music.frames) {
                    output.setVolume(gain);
                    Thread.sleep(10);
                }
            } finally {
                output.release();
            }
        }
    }

    /**
     * Runs the teardown on the main thread and only if this generation is still current.
     */
    private void reportFailure(int generation, String message) {
        main.post(() -> {
            if (this.generation == generation) {
                stopSource();
                abandon();
                report(message);
            }
        });
    }

    /**
     * Runs on the main thread. Each station gets its own OkHttp client with 7 s connect and 10 s
     * read timeouts and no redirects between http and https. Buffering keeps 5 to 16 s, starts
     * after 350 ms and resumes after 900 ms following a stall. handleAudioFocus is false because
     * focus is managed by this class.
     */
    private void playRadio(Station station) {
        report("Подключение к " + station.title());
        int generation = this.generation;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(7, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .followSslRedirects(false).build();
            DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(
                    new OkHttpDataSource.Factory(client).setUserAgent("GremlinAmp"));
            radio = new ExoPlayer.Builder(context).setMediaSourceFactory(sources)
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(5000, 16000, 350, 900).build())
                    .build();
            radio.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(), false);
            // Video tracks are disabled so a stream that carries video only has its audio decoded.
            radio.setTrackSelectionParameters(radio.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
            radio.setVolume(gain);
            radio.addListener(new Player.Listener() {
                @Override public void onIsPlayingChanged(boolean playing) {
                    // The station title replaces the connecting status, which also disarms the
                    // 25-second watchdog below.
                    if (playing && generation == TvAudio.this.generation) report(station.title());
                }
                @Override public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED)
                        radioFailed(generation, "Поток завершился");
                }
                @Override public void onPlayerError(PlaybackException error) {
                    radioFailed(generation, "Эфир недоступен");
                }
            });
            radio.setMediaItem(MediaItem.fromUri(station.url()));
            radio.prepare();
            radio.play();
            // Watchdog: if after 25 s this generation is still showing the connecting status, the
            // stream is treated as dead.
            main.postDelayed(() -> {
                if (generation == this.generation && status.startsWith("Подключение"))
                    radioFailed(generation, "Эфир не ответил");
            }, 25000L);
        } catch (RuntimeException error) {
            // Any builder or player exception is reported as an unavailable broadcast instead of
            // propagating.
            radioFailed(generation, "Эфир недоступен");
        }
    }

    /**
     * The main-thread counterpart of reportFailure, called directly from player callbacks and the
     * watchdog.
     */
    private void radioFailed(int generation, String message) {
        if (generation != this.generation) return;
        stopSource();
        abandon();
        report(message);
    }

    /**
     * Index 0 uses a MissionTracker seeded from nanoTime; indexes 1 to 4 use a SpaceTracker built
     * from assets. Each loop renders 1024 stereo frames at 44100 Hz, about 23 ms. The options are
     * reread for every buffer, so toggles apply without a restart. Any failure other than an
     * interrupt posts a teardown for this generation.
     */
    private void synthesize(String scope, int index, int generation) {
        AudioTrack output = null;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            MissionTracker mission = index == 0
                    ? new MissionTracker(System.nanoTime()) : null;
            SpaceTracker space = mission == null ? space(SPACE[index - 1]) : null;
            OrbitData orbits = index == 4 ? orbitData() : null;
            // Load orbit data before audio starts; later refreshes run on the ORBITS executor.
            if (orbits != null) orbits.load();
            output = newTrack(44100);
            output.play();
            main.post(() -> { if (generation == this.generation) report(TRACKERS[index]); });
            short[] frame = new short[1024 * 2];
            long lastOrbitSecond = -1;
            while (!Thread.currentThread().isInterrupted()) {
                boolean cosmic = trackOption(scope, "cosmic_noise", false);
                if (mission != null) {
                    // Only one cue plays at a time; the next is taken once the current one has
                    // finished.
                    if (!mission.cueActive()) {
                        MissionTracker.Cue cue = cues.poll();
                        if (cue != null) mission.cue(cue);
                    }
                    mission.render(frame, scene, cosmic);
                } else {
                    // The orbit signal is updated once per wall-clock second; the network refresh
                    // is throttled separately by updateOrbits.
                    long orbitSecond = Instant.now().getEpochSecond();
                    if (orbits != null && orbitSecond != lastOrbitSecond) {
                        space.setOrbit(orbits.current().signal(orbitSecond));
                        updateOrbits(orbits);
                        lastOrbitSecond = orbitSecond;
                    }
                    space.render(frame, 1024, SpaceTracker.Motion.STILL,
                            SpaceTracker.Street.QUIET, cosmic,
                            trackOption(scope, "voyager_plasma", true));
                }
                write(output, frame, frame.length);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            Log.w("OrbitaAudio", "Tracker playback", error);
            main.post(() -> {
                if (generation == this.generation) {
                    stopSource();
                    abandon();
                    report("Трекер недоступен");
                }
            });
        } finally {
            // Released here on every exit path, including an interrupt from stopSource, which does
            // not wait for this thread.
            if (output != null) output.release();
        }
    }

    /**
     * Uses at least 16384 bytes, or the platform minimum if that is larger: 16384 bytes hold 4096
     * stereo 16-bit frames, about 93 ms at 44100 Hz.
     */
    private AudioTrack newTrack(int rate) {
        int bytes = Math.max(16384, AudioTrack.getMinBufferSize(rate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT));
        return new AudioTrack.Builder().setAudioAttributes(attributes)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(bytes).setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    /**
     * Writes without blocking and sleeps 5 ms whenever the track is full, checking for an
     * interrupt on each pass so stopSource ends the thread promptly. A negative return becomes an
     * IllegalStateException, which the callers handle as a playback failure.
     */
    private void write(AudioTrack output, short[] frame, int length)
            throws InterruptedException {
        output.setVolume(gain);
        for (int written = 0; written < length; ) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            int accepted = output.write(frame, written, length - written,
                    AudioTrack.WRITE_NON_BLOCKING);
            if (accepted < 0) throw new IllegalStateException("AudioTrack " + accepted);
            if (accepted == 0) Thread.sleep(5);
            written += accepted;
        }
    }

    boolean trackOption(String scope, String key, boolean fallback) {
        // Per-scope value, falling back to the shared key.
        return prefs.getBoolean(scope + "_" + key, prefs.getBoolean(key, fallback));
    }

    /**
     * Describes whatever data is currently loaded, on the caller's thread; loadOrbitStatus fills
     * it in first.
     */
    String orbitStatus() {
        return orbitData().describe(Instant.now().getEpochSecond(),
                NetworkPolicy.allowed(context, "any"));
    }

    /** Loads orbit data on the background executor, then runs the callback on the main thread. */
    void loadOrbitStatus(Runnable done) {
        // Queued on the shared ORBITS thread, so it waits behind any refresh already scheduled.
        ORBITS.execute(() -> {
            orbitData().load();
            main.post(done);
        });
    }

    /**
     * The map asset is a JSON array of integers, each cast to a byte; an empty asset name leaves
     * the map empty. Voyager also loads raw plasma samples as little-endian 16-bit values,
     * dropping an odd trailing byte.
     */
    private SpaceTracker space(SpaceTracker.Mode mode) throws Exception {
        byte[] map = new byte[0];
        if (!mode.asset.isEmpty()) {
            JSONArray values = new JSONArray(new String(
                    asset("space/" + mode.asset + ".json", 64 * 1024),
                    StandardCharsets.UTF_8));
            map = new byte[values.length()];
            for (int i = 0; i < map.length; i++) map[i] = (byte) values.getInt(i);
        }
        short[] plasma = new short[0];
        if (mode == SpaceTracker.Mode.VOYAGER) {
            byte[] bytes = asset("space/voyager-plasma.pcm", 512 * 1024);
            plasma = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    .get(plasma);
        }
        return new SpaceTracker(mode, map, System.nanoTime(), plasma);
    }

    /**
     * Creates the shared instance on first use, under the class lock, with its bundled fallback
     * read lazily (up to 32 KiB).
     */
    private OrbitData orbitData() {
        synchronized (TvAudio.class) {
            if (orbitData == null) orbitData = new OrbitData(context.getFilesDir(),
                    () -> asset("space/orbits.json", 32 * 1024));
            return orbitData;
        }
    }

    /**
     * The deadline is checked and advanced under the class lock, so at most one refresh is
     * scheduled per REFRESH_MILLIS across all instances and threads; later callers return at once.
     */
    private void updateOrbits(OrbitData orbits) {
        synchronized (TvAudio.class) {
            if (SystemClock.elapsedRealtime() < nextOrbit) return;
            nextOrbit = SystemClock.elapsedRealtime() + OrbitData.REFRESH_MILLIS;
        }
        ORBITS.execute(() -> orbits.refresh(NetworkPolicy.allowed(context, "any")));
    }

    /**
     * Bumps the generation before anything else so pending posts and listener calls from the old
     * source discard themselves. The interrupt does not wait for the thread; it releases its own
     * AudioTrack.
     */
    private void stopSource() {
        generation++;
        cues.clear();
        if (radio != null) {
            radio.release();
            radio = null;
        }
        if (synthesis != null) {
            synthesis.interrupt();
            synthesis = null;
        }
    }

    /**
     * Clearing focused also makes the focus listener ignore any later events.
     */
    private void abandon() {
        if (focused && audio != null) audio.abandonAudioFocusRequest(focus);
        focused = false;
    }

    /**
     * Must run on the main thread; background threads reach it only through main.post.
     */
    private void report(String message) {
        status = message;
        statusChanged.run();
    }

    /**
     * Only tests whether the hash asset can be read; any error means there is no private list.
     */
    boolean hasPrivate() {
        try {
            asset("private-radio.sha256", 128);
            return true;
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * Hashes the trimmed input with SHA-256, formats it as lowercase hex and compares it with the
     * trimmed asset text using MessageDigest.isEqual. A match is persisted, so stations() includes
     * the private list from then on. Any error counts as a failed unlock.
     */
    boolean unlock(String entered) {
        try {
            byte[] expected = new String(asset("private-radio.sha256", 128),
                    StandardCharsets.US_ASCII).trim()
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    entered.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x",
                    value & 0xff));
            boolean ok = MessageDigest.isEqual(expected,
                    hex.toString().getBytes(StandardCharsets.US_ASCII));
            if (ok) prefs.edit().putBoolean("radio_unlocked", true).apply();
            return ok;
        } catch (Exception failed) {
            return false;
        }
    }

    /**
     * Rebuilt from the assets on every call: public stations first, then the private ones once
     * unlocked.
     */
    List<Station> stations() {
        ArrayList<Station> result = new ArrayList<>();
        addStations(result, "radio.json");
        if (prefs.getBoolean("radio_unlocked", false)) addStations(result, "private-radio.json");
        return result;
    }

    /**
     * Keeps only https URLs that have a host, carry no user info and come with a non-empty title;
     * the id falls back to the title. An exception stops reading that file but keeps the stations
     * already added.
     */
    private void addStations(List<Station> result, String name) {
        try {
            JSONArray values = new JSONArray(new String(asset(name, 64 * 1024),
                    StandardCharsets.UTF_8));
            for (JSONObject station : World.items(values)) {
                String url = World.str(station, "stream_url"),
                        title = World.str(station, "title");
                URI parsed = URI.create(url);
                if ("https".equals(parsed.getScheme()) && parsed.getHost() != null
                        && parsed.getUserInfo() == null && !title.isEmpty())
                    result.add(new Station(World.str(station, "id", title), title, url));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads one bundled asset through WorldStore.read with a size limit and closes the stream on
     * every path.
     */
    private byte[] asset(String name, int limit) throws IOException {
        try (InputStream input = context.getAssets().open(name)) {
            return WorldStore.read(input, limit);
        }
    }

    /**
     * id is matched against the scope's saved station to choose what to play.
     */
    record Station(String id, String title, String url) { }

    /**
     * file is relative to the soundtrack asset folder.
     */
    record SoundtrackTrack(String file, String title, String credit) { }
}
