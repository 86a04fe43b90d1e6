/*
 * Static helpers for network access. allowed checks the active network's capabilities against a
 * mode string, and openHttp opens a connection through the system-selected proxy or directly.
 */
package ru.melredor.orbita;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Проверка доступности сети и открытие HTTP-соединений с учётом системного прокси.
 * Режим "any" разрешает любую сеть с интернетом, иначе нужен Wi-Fi без сотовой связи.
 */
final class NetworkPolicy {

    static boolean allowed(Context context, String mode) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities caps = manager.getNetworkCapabilities(network);
        // Null capabilities or no internet capability means no access in any mode.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }
        if ("any".equals(mode)) return true;
        // A network that reports both Wi-Fi and cellular transports is rejected.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** Открывает соединение через первый прокси, выбранный системным ProxySelector. */
    static HttpURLConnection openHttp(URL url) throws IOException {
        ProxySelector selector = ProxySelector.getDefault();
        List<Proxy> proxies;
        try {
            proxies = selector == null
                    ? Collections.singletonList(Proxy.NO_PROXY)
                    : selector.select(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException | SecurityException e) {
            // Proxy lookup failures become IOException, so callers handle one exception type for
            // all connection setup.
            throw new IOException("Не удалось применить системные настройки прокси", e);
        }
        // A null or empty proxy list falls back to a direct connection.
        Proxy proxy = proxies == null || proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
        // DIRECT proxies use the plain openConnection rather than the proxy overload.
        return proxy.type() == Proxy.Type.DIRECT
                ? (HttpURLConnection) url.openConnection()
                : (HttpURLConnection) url.openConnection(proxy);
    }
}
