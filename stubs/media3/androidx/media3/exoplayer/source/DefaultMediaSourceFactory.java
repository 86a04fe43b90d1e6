/* Stand-in for androidx.media3 (not served by the registries reached here): hands the data source to the player. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.okhttp.OkHttpDataSource;

public final class DefaultMediaSourceFactory {
    /**
     * Public here so the player can read it; media3 keeps its factory private.
     */
    public final OkHttpDataSource.Factory dataSource;

    public DefaultMediaSourceFactory(OkHttpDataSource.Factory dataSource) { this.dataSource = dataSource; }
}
