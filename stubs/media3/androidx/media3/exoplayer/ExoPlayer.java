/*
 * Stand-in for androidx.media3's ExoPlayer, which the registries reached here do not serve. A media
 * player is an engine and is not rebuilt: this one does the network part for real (it opens the
 * item's address through the OkHttp client and user agent it was handed and reads the stream while
 * playing) and reports to its listeners, on the thread that built it, playing once audio bytes
 * arrive, an error when the request fails or is not a success, and STATE_ENDED when the stream
 * ends. It decodes nothing and plays no sound.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class ExoPlayer implements Player {
    private final Handler events = new Handler(Looper.myLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultMediaSourceFactory sources;
    private TrackSelectionParameters tracks = new TrackSelectionParameters.Builder(Set.of()).build();
    private MediaItem item;
    private volatile Call call;
    private volatile boolean released;

    private ExoPlayer(DefaultMediaSourceFactory sources) { this.sources = sources; }

    public void addListener(Listener listener) { listeners.add(listener); }
    /**
     * Ignored here, so no audio focus is requested; media3 applies the attributes and, when asked,
     * handles focus.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {}
    public TrackSelectionParameters getTrackSelectionParameters() { return tracks; }
    public void setTrackSelectionParameters(TrackSelectionParameters value) { tracks = value; }
    /**
     * No effect here; media3 scales the output volume.
     */
    public void setVolume(float value) {}
    public void setMediaItem(MediaItem value) { item = value; }
    /**
     * Does nothing here, while media3 starts loading at this point, so in this stub all work
     * begins at play().
     */
    public void prepare() {}

    public void play() {
        if (item == null || call != null || released) return;
        Request.Builder request = new Request.Builder().url(item.uri);
        if (sources.dataSource.userAgent != null) request.header("User-Agent", sources.dataSource.userAgent);
        call = sources.dataSource.client.newCall(request.build());
        new Thread(this::read, "ExoPlayerStandIn").start();
    }

    private void read() {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            InputStream stream = response.body().byteStream();
            byte[] buffer = new byte[8192];
            boolean playing = false;
            for (int read; (read = stream.read(buffer)) != -1; ) {
                if (!playing && read > 0) {
                    playing = true;
                    post(listener -> listener.onIsPlayingChanged(true));
                }
            }
            post(listener -> listener.onPlaybackStateChanged(STATE_ENDED));
        } catch (IOException | RuntimeException failure) {
            post(listener -> listener.onPlayerError(new PlaybackException(failure.getMessage(), failure)));
        }
    }

    private void post(Consumer<Listener> event) {
        events.post(() -> { if (!released) for (Listener listener : listeners) event.accept(listener); });
    }

    public void release() {
        released = true;
        if (call != null) call.cancel();
        listeners.clear();
    }

    public static final class Builder {
        private DefaultMediaSourceFactory sources;

        /**
         * The context is ignored, and media3 falls back to a default source factory, while here
         * sources stay null unless set.
         */
        public Builder(Context context) {}
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory value) { sources = value; return this; }
        public Builder setLoadControl(DefaultLoadControl control) { return this; }
        public ExoPlayer build() { return new ExoPlayer(sources); }
    }
}
