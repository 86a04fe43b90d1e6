/* Stand-in for androidx.media3 (not served by the registries reached here): player states and listener. */
package androidx.media3.common;

public interface Player {
    int STATE_ENDED = 4;

    interface Listener {
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
