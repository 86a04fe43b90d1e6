/* Stand-in for androidx.media3 (not served by the registries reached here): a media address. */
package androidx.media3.common;

public final class MediaItem {
    public final String uri;

    private MediaItem(String uri) { this.uri = uri; }

    public static MediaItem fromUri(String uri) { return new MediaItem(uri); }
}
