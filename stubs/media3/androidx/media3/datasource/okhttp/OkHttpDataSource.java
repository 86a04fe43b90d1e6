/* Stand-in for androidx.media3 (not served by the registries reached here): the OkHttp client and user agent a player opens streams with. */
package androidx.media3.datasource.okhttp;

import okhttp3.Call;

public final class OkHttpDataSource {
    private OkHttpDataSource() {}

    public static final class Factory {
        /**
         * Exposed for the player here; media3 keeps these private.
         */
        public final Call.Factory client;
        public String userAgent;

        public Factory(Call.Factory client) { this.client = client; }

        public Factory setUserAgent(String value) { userAgent = value; return this; }
    }
}
