/* Stand-in for androidx.media3 (not served by the registries reached here): buffering is the engine's part, not done here. */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public static final class Builder {
        /**
         * Arguments ignored; media3 checks and applies them.
         */
        public Builder setBufferDurationsMs(int min, int max, int playback, int rebuffer) { return this; }

        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
