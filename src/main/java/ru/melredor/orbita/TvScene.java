/*
 * Stacks a full-screen still image, a muted looping video and an overlay, and feeds them from two
 * single-thread workers: one fetches station data, the other fetches orbital frames and video.
 * Each background result is posted to the main looper. It is dropped unless the scene is still
 * active and the generation captured at submission still matches; media results must also carry
 * the newest request number. start schedules the first refresh after 1.5 s, refresh then re-arms
 * itself every 60 s, and stop bumps the generation and cancels both jobs. Preferences are read
 * under the "saver" or "app" prefix, and saver preview forces "saver".
 */
package ru.melredor.orbita;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import ru.melredor.imperialschool.viewstv.OrbitalMedia;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** Presentation timeline: data, image-video handoff, overlay state, and playback. */
final class TvScene {
    /**
     * Called after new data or media has been applied, and also handed to TvAudio as its change
     * callback, so the owner can redraw.
     */
    interface Host { void changed(); }

    final FrameLayout root;
    final TvOverlay overlay;
    final TvAudio audio;
    final SharedPreferences prefs;
    /**
     * Prefix for preference keys: "saver" for the service instance and "app" otherwise, unless
     * saver preview overrides it in mediaScope.
     */
    final String scope;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService dataWorker = Executors.newSingleThreadExecutor(), mediaWorker = Executors.newSingleThreadExecutor();
    private final StationSound stationSound = new StationSound();
    private final ImageView picture;
    private final VideoView video;
    private final StationFeed feed;
    private final OrbitalMedia media;
    private final Context context;
    private final Host host;
    private JSONObject data = new JSONObject(), inputs;
    private String imageHash = "", playingHash = "";
    /**
     * generation is bumped by stop so callbacks from earlier runs fail valid; mediaRequest is
     * bumped by every loadMedia so only the newest media job may apply its results.
     */
    private int generation, mediaRequest;
    private Future<?> feedJob, videoJob;
    private boolean active, saverPreview, videoReady;
    /**
     * Timestamp from the last frame, in milliseconds; once it is in the past, mediaStatus labels
     * the picture as a saved view.
     */
    private long sceneFreshUntil;
    private final Runnable update = this::refresh;

    TvScene(Context owner, boolean service, Host observer) {
        context = owner; host = observer; scope = service ? "saver" : "app"; prefs = owner.getSharedPreferences("orbita-tv", Context.MODE_PRIVATE);
        root = new FrameLayout(owner); root.setBackgroundColor(TvOverlay.BACK);
        picture = new ImageView(owner); picture.setScaleType(ImageView.ScaleType.FIT_CENTER); root.addView(picture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        video = new VideoView(owner); video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE); video.setVisibility(View.GONE); root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // The prepared handler ignores a late preparation after stop or after video mode is turned
        // off. The error handler captures the hash first, so an error from an earlier video that
        // arrives after a switch leaves the new one alone; returning true marks the error as
        // handled.
        overlay = new TvOverlay(owner); video.setOnPreparedListener(player -> { if (!active || !videoMode()) return; player.setLooping(true); player.setVolume(0, 0); videoReady = true; mediaStatus(); video.start(); overlay.invalidate(); }); video.setOnErrorListener((player, what, code) -> { String hash = playingHash; main.post(() -> { if (hash.equals(playingHash)) { stopVideo(); mediaStatus(); overlay.invalidate(); }}); return true; });
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); audio = new TvAudio(owner, prefs, host::changed); feed = new StationFeed(owner);
        // The media constructor can throw a checked exception, which is rethrown unchecked so no
        // half-built scene is returned.
        try { media = new OrbitalMedia(owner); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    void start() {
        if (active) return; active = true; overlay.restartCards(); audio.activate(mediaScope()); applyPreferences();
        // Shows the cached feed quickly, reading it off the main thread; an empty cache is skipped
        // so it cannot replace data already shown.
        final int gen = generation; feedJob = dataWorker.submit(() -> { JSONObject cached = feed.cached(); main.post(() -> { if (valid(gen) && cached.length() > 0) setData(cached); }); });
        main.postDelayed(update, 1500);
    }
    /**
     * Bumping generation before cancelling makes any result already posted by a running job fail
     * valid.
     */
    void stop() { if (!active) return; active = false; generation++; main.removeCallbacks(update); if (feedJob != null) feedJob.cancel(true); if (videoJob != null) videoJob.cancel(true); stopVideo(); audio.deactivate(); overlay.active = false; overlay.invalidate(); }
    void destroy() { stop(); dataWorker.shutdownNow(); mediaWorker.shutdownNow(); }

    void applyPreferences() {
        overlay.active = active; overlay.showJournal = prefs.getBoolean(mediaScope() + "_journal", true); overlay.showExchange = prefs.getBoolean(mediaScope() + "_exchange", true);
        for (int i = 0; i < TvOverlay.CARDS.length; i++) overlay.cards[i] = prefs.getBoolean("card_" + i, true);
        // The card interval is clamped to at least 30: a stored 10 becomes 30, and a missing value
        // gives 120.
        overlay.interval = Math.max(30, prefs.getInt("card_interval", 120)); overlay.invalidate();
        // A forced reload is needed because the scope or video setting may have changed what
        // should be shown.
        if (active) { if (!videoMode()) stopVideo(); loadMedia(true); }
    }
    private String mediaScope() { return saverPreview ? "saver" : scope; }
    void useSaverPreview(boolean value) { if (saverPreview == value) return; saverPreview = value; audio.activate(mediaScope()); applyPreferences(); }
    boolean videoMode() { return prefs.getBoolean(mediaScope() + "_video", false); }
    boolean audioProfile(String expected) { return mediaScope().equals(expected); }

    /**
     * Re-arms the 60 s timer before anything else, and starts a feed job only when none is
     * pending; a failed fetch is only logged and keeps the old data.
     */
    void refresh() { if (!active) return; main.removeCallbacks(update); main.postDelayed(update, 60000); if (feedJob == null || feedJob.isDone()) { final int gen = generation; feedJob = dataWorker.submit(() -> { try { JSONObject next = feed.refresh(); main.post(() -> { if (valid(gen)) setData(next); }); } catch (Exception e) { Log.w("OrbitaTV", "Station data", e); } }); } if (videoJob == null || videoJob.isDone()) loadMedia(false); }
    private void loadMedia(boolean force) {
        // A routine refresh never interrupts a running media job; a forced one cancels it and
        // starts over.
        if (!active) return; if (videoJob != null && !videoJob.isDone()) { if (!force) return; videoJob.cancel(true); }
        // The video flag and current image hash are copied here so the worker never reads
        // main-thread fields.
        final int gen = generation, request = ++mediaRequest; final boolean allowVideo = videoMode(); final String current = imageHash;
        videoJob = mediaWorker.submit(() -> {
            // A forced load shows the cached scene first, then the fetched one, both under the
            // same request number.
            if (force) postMedia(gen, request, media.cached(allowVideo), 1, current, allowVideo);
            try { postMedia(gen, request, media.refresh(allowVideo, current), 1, current, allowVideo); }
            catch (Exception failure) { Log.w("OrbitaTV", "Orbital 4K feed", failure); main.post(() -> { if (valid(gen) && request == mediaRequest && imageHash.isEmpty() && playingHash.isEmpty()) { overlay.frameStatus = "Вид станции пока недоступен"; overlay.invalidate(); }}); }
        });
    }
    /**
     * Decoding is skipped when the frame's hash equals the shown image. A decoded bitmap that
     * arrives stale is recycled at once. A new video starts only when its hash differs from the
     * playing one; the file is pinned while it plays and unpinned in stopVideo.
     */
    private void postMedia(int gen, int request, OrbitalMedia.Scene scene, int sample, String currentImage, boolean allowVideo) { try { Bitmap next = scene.frame() == null || scene.frame().sha.equals(currentImage) ? null : media.decode(scene, sample); main.post(() -> { if (!valid(gen) || request != mediaRequest) { if (next != null) next.recycle(); return; } if (next != null) { picture.setImageBitmap(next); imageHash = scene.frame().sha; } if (scene.frame() != null) sceneFreshUntil = scene.frame().until; if (scene.inputs() != null) { inputs = scene.inputs(); audio.setScene(stationSound.scene(data, inputs)); } if (allowVideo && videoMode() && scene.video() != null && !scene.videoHash().equals(playingHash)) { stopVideo(); playingHash = scene.videoHash(); media.pin(playingHash); video.setVisibility(View.VISIBLE); video.setVideoPath(scene.video().getAbsolutePath()); } mediaStatus(); overlay.invalidate(); host.changed(); }); } catch (Exception failure) { Log.w("OrbitaTV", "Decode frame", failure); } }
    /**
     * Sound is recomputed from the new data and the last media inputs, which stay null until the
     * first media result arrives.
     */
    private void setData(JSONObject value) { data = value; overlay.setFeed(value); audio.setScene(stationSound.scene(value, inputs)); stationSound.events(value, audio); host.changed(); }
    boolean playingVideo() { return videoReady; }
    private boolean valid(int gen) { return active && generation == gen; }
    /**
     * With nothing shown yet, the status text is left alone. A sceneFreshUntil of 0 never adds the
     * saved-view suffix.
     */
    private void mediaStatus() { if (!videoReady && imageHash.isEmpty()) return; String base = videoReady ? "Видео 4K" : videoMode() ? "4K · изображение до запуска видео" : "Изображение 4K"; overlay.frameStatus = sceneFreshUntil > 0 && sceneFreshUntil < System.currentTimeMillis() ? base + " · сохранённый вид" : base; }
    /**
     * Playback is stopped and unpinned only when a video was actually set, so repeated calls are
     * harmless.
     */
    private void stopVideo() { if (!playingHash.isEmpty()) { video.stopPlayback(); media.unpin(playingHash); } video.setVisibility(View.GONE); playingHash = ""; videoReady = false; if (videoMode() && !imageHash.isEmpty()) overlay.frameStatus = "4K · изображение до запуска видео"; }
}
