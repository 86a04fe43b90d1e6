/*
 * Serves canned answers for tests from a JDK HttpServer, or an HttpsServer when tls is set, bound
 * to localhost. answers maps a raw request path to a status, body and headers, and requests
 * records every path with its query in arrival order. Tests register answers with put or json,
 * also while the server is running, because both collections are concurrent. Paths with no answer
 * get 404 with an empty body, and close stops the server.
 */
package ru.melredor.orbita;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A server of the tests' own on localhost: each path answers with a status, headers and a body. */
public final class TestServer implements AutoCloseable {
    public record Answer(int status, byte[] body, Map<String, String> headers) {}

    /**
     * Written by the test thread and read by the server's handler threads.
     */
    public final Map<String, Answer> answers = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer(int port, boolean tls) throws Exception {
        if (tls) {
            // The PKCS12 key store is read from the build directory; if that file is missing, the
            // constructor throws before any port is bound.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("target/test-tls.p12")) { keys.load(in, "testtls".toCharArray()); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "testtls".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Only key managers are set, because the server just presents its own certificate and
            // checks no client.
            context.init(managers.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            server = secure;
        } else {
            // A backlog of 0 lets the JDK choose its default.
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        }
        server.createContext("/", exchange -> {
            // Answers are looked up by the raw path, so percent-encoded paths must be registered
            // encoded; the query is logged but never used in the lookup.
            String path = exchange.getRequestURI().getRawPath();
            requests.add(path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            Answer answer = answers.getOrDefault(path, new Answer(404, new byte[0], Map.of()));
            answer.headers().forEach(exchange.getResponseHeaders()::add);
            // HEAD gets the status and headers but never a body.
            byte[] body = exchange.getRequestMethod().equals("HEAD") ? new byte[0] : answer.body();
            // In the JDK server a length of -1 means no body and 0 means chunked, so empty bodies
            // and 304 must use -1.
            exchange.sendResponseHeaders(answer.status(), answer.status() == 304 || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException closed) {
                // The client went away.
            }
        });
        server.start();
    }

    public void put(String path, int status, byte[] body, Map<String, String> headers) {
        answers.put(path, new Answer(status, body, headers));
    }

    /**
     * Serialises through toString as UTF-8 and answers 200 with a JSON content type.
     */
    public void json(String path, Object json) {
        put(path, 200, json.toString().getBytes(StandardCharsets.UTF_8), Map.of("Content-Type", "application/json"));
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges and frees the port for the next
        // test.
        server.stop(0);
    }
}
