/*
 * Runs HttpTransport against a local TestServer on port 18082, with its cache in a temporary
 * folder. The tests cover ETag revalidation, gzip and brotli bodies, chained encodings, a `.br`
 * file name, a relative redirect, and pruning of cached JSON. Each test gets a fresh server and
 * transport from serve, and stop closes the server, so the routes a test puts are gone before the
 * next one.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.melredor.orbita.TestServer;

public class HttpTransportTest {
    /**
     * Every address used here sits under this prefix on the test server's port.
     */
    static final String BASE = "http://localhost:18082/assets/arcade/views/";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private TestServer server;
    private HttpTransport transport;

    @Before
    public void serve() throws Exception {
        server = new TestServer(18082, false);
        transport = new HttpTransport(new CacheStore(folder.getRoot()));
    }

    @After
    public void stop() { server.close(); }

    /** A brotli stream holding the bytes in one uncompressed meta-block. */
    static byte[] brotli(byte[] data) {
        // Per the brotli format: bit 0 clear picks the default window, then ISLAST is 0, the two
        // MNIBBLES bits are 0 (four nibbles), MLEN-1 goes in bits 4–19 and bit 20 sets
        // ISUNCOMPRESSED. For the 26-byte body below the header is (25 << 4) | 0x100000. Data must
        // be 1 to 65536 bytes long.
        int header = ((data.length - 1) << 4) | (1 << 20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        out.write(header >> 8);
        out.write(header >> 16);
        out.write(data, 0, data.length);
        // The value 3 sets ISLAST and ISLASTEMPTY, closing the stream with an empty last
        // meta-block.
        out.write(3);
        return out.toByteArray();
    }

    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) { zip.write(data); }
        return out.toByteArray();
    }

    @Test
    public void cachedJsonIsRevalidatedWithItsEtag() throws Exception {
        server.put("/assets/arcade/views/a.json", 200, "{\"n\":1}".getBytes(StandardCharsets.UTF_8), Map.of("ETag", "\"v1\""));
        assertEquals(1, transport.json(BASE + "a.json", false, "").getInt("n"));
        // The 304 has an empty body, so getting n equal to 1 again proves the cached body was
        // reused after revalidation.
        server.put("/assets/arcade/views/a.json", 304, new byte[0], Map.of());
        assertEquals(1, transport.json(BASE + "a.json", false, "").getInt("n"));
    }

    @Test
    public void compressedBodiesAndRedirectsAreFollowed() throws Exception {
        byte[] body = "{\"station\":\"Орбита\"}".getBytes(StandardCharsets.UTF_8);
        server.put("/assets/arcade/views/g.json", 200, gzip(body), Map.of("Content-Encoding", "gzip"));
        server.put("/assets/arcade/views/b.json", 200, brotli(body), Map.of("Content-Encoding", "br"));
        // With "gzip, br" the body was gzipped and then brotli-compressed, and the transport must
        // undo the two encodings in reverse order.
        server.put("/assets/arcade/views/both.json", 200, brotli(gzip(body)), Map.of("Content-Encoding", "gzip, br"));
        // No Content-Encoding header here, yet the `.br` suffix alone is enough to get a decoded
        // body.
        server.put("/assets/arcade/views/packed.json.br", 200, brotli(body), Map.of());
        // The relative Location resolves against the requested address to packed.json.br.
        server.put("/assets/arcade/views/moved.json", 301, new byte[0], Map.of("Location", "packed.json.br"));
        for (String name : new String[]{"g.json", "b.json", "both.json", "packed.json.br", "moved.json"})
            assertEquals(name, "Орбита", transport.json(BASE + name, true, "").getString("station"));
    }

    @Test
    public void pruningKeepsTheCurrentKeyAndLeavesFewerThanAHundredFiles() throws Exception {
        File json = new File(folder.getRoot(), "imperial-tv/json");
        // 120 one-byte files whose modification times rise with i, so lower i is older. Only the
        // first two carry the key "current".
        for (int i = 0; i < 120; i++) {
            File file = new File(json, (i < 2 ? "current" : "other" + i) + ".body" + i);
            Files.write(file.toPath(), new byte[]{1});
            file.setLastModified(1_000_000L + i);
        }
        transport.pruneJson("current");
        String[] left = json.list();
        // 21 files go, leaving 99. current.body0 is the oldest file yet survives because its key
        // is current, while other2.body2, the oldest other file, is deleted.
        assertEquals(99, left.length);
        assertTrue(Arrays.asList(left).contains("current.body0"));
        assertTrue(!Arrays.asList(left).contains("other2.body2"));
    }
}
