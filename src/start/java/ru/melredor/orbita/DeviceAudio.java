/*
 * Shadows AudioTrack with a clock-driven model. The playback head moves at the sample rate from
 * the first play. Writes are accepted only up to 4096 frames ahead of the head, and every non-zero
 * sample accepted adds to HEARD.
 */
package ru.melredor.orbita;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, which Robolectric lacks: it takes short[] writes at the real rate
 * (up to a buffer of 4096 frames ahead of the head) and moves the playback head with time.
 */
@Implements(AudioTrack.class)
public class DeviceAudio extends ShadowAudioTrack {
    /** Samples written that were not silent, over all tracks. */
    static final AtomicLong HEARD = new AtomicLong();
    private static final int BUFFER_FRAMES = 4096;
    @RealObject private AudioTrack track;
    private long started = -1, written;

    @Implementation
    @Override
    protected void play() {
        super.play();
        // Only the first play sets the clock; a later play keeps it running.
        if (started < 0) started = System.nanoTime();
    }

    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        // The head never passes what was written, so a starved track shows as a stalled head.
        return (int) Math.min(written, played());
    }

    @Implementation
    protected synchronized int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int channels = track.getChannelCount();
        // Example: stereo with 1000 frames played and 4000 written gives room 1096, so a write of
        // 8192 samples takes 1096 frames and returns 2192 samples.
        long room = Math.max(0, played() + BUFFER_FRAMES - written);
        int frames = (int) Math.min(size / channels, room);
        for (int i = offset; i < offset + frames * channels; i++) if (data[i] != 0) HEARD.incrementAndGet();
        written += frames;
        return frames * channels;
    }

    private long played() {
        // Frames elapsed since the first play, 0 before it: half a second at 48000 Hz gives 24000.
        return started < 0 ? 0 : (System.nanoTime() - started) * track.getSampleRate() / 1_000_000_000L;
    }
}
