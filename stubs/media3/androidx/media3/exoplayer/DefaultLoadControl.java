/* Stand-in for androidx.media3 (not served by the registries reached here): buffer durations, kept as given. */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public final int[] bufferDurationsMs;

    private DefaultLoadControl(int[] durations) { bufferDurationsMs = durations; }

    public static final class Builder {
        private int[] durations = {50000, 50000, 2500, 5000};

        public Builder setBufferDurationsMs(int min, int max, int playback, int rebuffer) {
            durations = new int[]{min, max, playback, rebuffer};
            return this;
        }

        public DefaultLoadControl build() { return new DefaultLoadControl(durations); }
    }
}
