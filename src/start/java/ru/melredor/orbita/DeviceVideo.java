/*
 * Replaces decoding for VideoView paths. After the real setVideoPath records the path, a shown
 * view that is not playing gets its prepared or error callback posted on the main looper. The
 * file's first eight bytes choose between the two callbacks.
 */
package ru.melredor.orbita;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A stand-in for the device's video decoder, which Robolectric lacks: a file handed to a shown
 * VideoView that is not playing is opened once, as a decoder would; an ISO media file (an ftyp box
 * at byte 4) prepares the view, a missing file or any other bytes report an error. It decodes and
 * draws nothing.
 */
@Implements(VideoView.class)
public class DeviceVideo extends ShadowVideoView {
    @RealObject private VideoView view;

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        // A hidden view, or one already playing, gets no callback.
        if (!view.isShown() || isPlaying()) return;
        // Posting makes the callback arrive later, as from a real decoder, and only once Start
        // idles the looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A later setVideoPath makes this callback stale, so only the latest path reports.
            if (!path.equals(getVideoPath())) return;
            MediaPlayer player = new MediaPlayer();
            if (isoMedia(path)) getOnPreparedListener().onPrepared(player);
            else getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        });
    }

    private static boolean isoMedia(String path) {
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(path)) {
            // Bytes 4 to 7 must read ftyp; a file shorter than 8 bytes, or one that cannot be
            // opened, counts as not media.
            return in.readNBytes(head, 0, 8) == 8 && new String(head, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
        } catch (IOException missing) {
            return false;
        }
    }
}
