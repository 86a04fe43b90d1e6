/*
 * Ties the cache and the transport to one video theme stored in the app's cache directory. cached
 * builds a Scene from disk alone. refresh fetches the current block, then the state JSON it points
 * to, and downloads the frame and, when asked, the video. The hash stays pinned while each file is
 * fetched and saved. decode turns the frame file of a Scene into a Bitmap.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrbitalMedia {
    private final CacheStore cache;
    private final HttpTransport transport;
    private final Protocol.Theme theme;

    public OrbitalMedia(Context context) throws Exception {
        cache = new CacheStore(context.getCacheDir());
        transport = new HttpTransport(cache);
        theme = Protocol.videoProfile(Protocol.defaultTheme());
    }

    public Scene cached(boolean includeVideo) {
        Protocol.Frame frame = cache.cached(theme);
        VideoInfo video = includeVideo ? cache.cachedVideo(theme) : null;
        // With no cached video, the video file is null and the hash is empty.
        return new Scene(frame, null, video == null ? null : cache.video(video.sha), video == null ? "" : video.sha);
    }

    /**
     * videoHash is passed as the owner for every cache reservation made while fetching.
     */
    public Scene refresh(boolean includeVideo, String videoHash) throws Exception {
        JSONObject block = transport.json(theme.current, false, videoHash);
        Protocol.publishedVideo(block, theme);
        JSONObject state = transport.json(Protocol.statePath(block, theme), false, videoHash);
        Protocol.Frame frame = Protocol.frame(state, block, theme, System.currentTimeMillis());
        cache.pinImage(frame.sha);
        try {
            transport.image(frame, videoHash);
            cache.save(frame);
        } finally {
            cache.unpinImage(frame.sha);
        }
        JSONObject inputs = state.getJSONObject("inputs");
        // A state without a video object still yields the new frame and inputs, with an empty
        // hash.
        if (!includeVideo || state.optJSONObject("video") == null) return new Scene(frame, inputs, null, "");
        try {
            VideoInfo video = VideoInfo.parse(state, frame);
            cache.pinVideo(video.sha);
            try {
                File file = transport.video(video, videoHash);
                cache.saveVideo(video);
                return new Scene(frame, inputs, file, video.sha);
            } finally {
                cache.unpinVideo(video.sha);
            }
        } catch (IOException | IllegalArgumentException | JSONException error) {
            return new Scene(frame, inputs, null, "");
        }
    }

    public Bitmap decode(Scene scene, int sample) throws IOException {
        if (scene.frame() == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of 2 decodes half the width and half the height.
        options.inSampleSize = sample;
        cache.pinImage(scene.frame().sha);
        try {
            File file = cache.image(scene.frame());
            // A frame whose file is missing yields null instead of an exception.
            return file.isFile() ? BitmapFactory.decodeFile(file.getPath(), options) : null;
        } finally {
            cache.unpinImage(scene.frame().sha);
        }
    }

    /**
     * An empty hash stands for a Scene without video and is ignored, matching what cached and
     * refresh return.
     */
    public void pin(String videoHash) {
        if (!videoHash.isEmpty()) cache.pinVideo(videoHash);
    }

    public void unpin(String videoHash) {
        if (!videoHash.isEmpty()) cache.unpinVideo(videoHash);
    }

    public record Scene(Protocol.Frame frame, JSONObject inputs, File video, String videoHash) {
    }
}
