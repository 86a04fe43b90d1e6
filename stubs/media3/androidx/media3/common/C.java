/* Stand-in for androidx.media3 (not served by the registries reached here): the constants TvAudio uses. */
package androidx.media3.common;

public final class C {
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    public static final int TRACK_TYPE_VIDEO = 2;

    private C() {}
}
