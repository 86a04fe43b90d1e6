/* Stand-in for androidx.media3 (not served by the registries reached here): audio attributes, which a player that plays nothing does not use. */
package androidx.media3.common;

public final class AudioAttributes {
    public static final class Builder {
        /**
         * Ignored; media3 stores the usage.
         */
        public Builder setUsage(int value) { return this; }
        public Builder setContentType(int value) { return this; }
        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
