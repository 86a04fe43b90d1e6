/*
 * Runs OrbitalMedia against a local TestServer that publishes the station theme. The published
 * chain goes from the theme block to a state document, then to a picture and a video with given
 * hashes and sizes. The tests check that refresh downloads and verifies both files and that cached
 * rebuilds the scene from disk after the server stops. They also check that addresses or redirects
 * leaving the views prefix are refused, that a wrong hash or size fails the picture but only drops
 * the video, and that a changed saved state file yields no frame.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.melredor.orbita.TestServer;

@RunWith(RobolectricTestRunner.class)
public class OrbitalMediaTest {
    static final String BASE = "http://localhost:18082/assets/arcade/views/";
    static final String STATE = BASE + "themes/orbital-station/desktop_3840x2160/now.json";
    /**
     * ISO_8859_1 keeps each character as one byte, so the data starts with the real PNG signature,
     * including 0x89.
     */
    static final byte[] PICTURE = "\u0089PNG\r\n\u001a\nstation picture".getBytes(StandardCharsets.ISO_8859_1);
    public static final byte[] VIDEO = "station video".getBytes(StandardCharsets.UTF_8);
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void serve() throws Exception {
        server = new TestServer(18082, false);
        server.put("/assets/arcade/views/collections/orbital-station/files/station.png", 200, PICTURE, Map.of());
        // Publishes the true hash and length of PICTURE; the tests below republish with wrong
        // values.
        publish(server, CacheStore.hash(PICTURE), PICTURE.length);
    }

    @After
    public void stop() { server.close(); }

    /** The views server's station block and its state: the picture by that hash and size, and VIDEO. */
    public static void publish(TestServer server, String sha, long bytes) throws Exception {
        // The theme block maps the desktop_3840x2160 rendition to STATE, which the state route
        // below serves.
        server.json("/assets/arcade/views/themes/orbital-station/current.json", new JSONObject().put("schema", 1)
                .put("theme", "orbital-station").put("renditions", new JSONObject()
                        .put("desktop_3840x2160", new JSONObject().put("state", STATE))));
        server.put("/assets/arcade/views/videos/station.mp4", 200, VIDEO, Map.of());
        // The state is valid from a minute ago until an hour ahead, so the current time always
        // falls inside it.
        long now = System.currentTimeMillis();
        server.json("/assets/arcade/views/themes/orbital-station/desktop_3840x2160/now.json", new JSONObject()
                .put("schema", 1).put("theme", "orbital-station").put("device", "desktop_3840x2160")
                .put("valid_from", Instant.ofEpochMilli(now - 60_000).toString())
                .put("valid_until", Instant.ofEpochMilli(now + 3_600_000).toString())
                .put("image", new JSONObject().put("url", BASE + "collections/orbital-station/files/station.png")
                        .put("sha256", sha).put("bytes", bytes).put("width", 3840).put("height", 2160).put("format", "png"))
                .put("video", new JSONObject().put("url", BASE + "videos/station.mp4")
                        .put("sha256", CacheStore.hash(VIDEO)).put("bytes", VIDEO.length))
                .put("inputs", new JSONObject().put("space", new JSONObject().put("orbit_phase", 90))));
    }

    @Test
    public void refreshVerifiesAndCachesThePictureAndVideo() throws Exception {
        OrbitalMedia.Scene scene = new OrbitalMedia(context).refresh(true, "");
        assertEquals(CacheStore.hash(PICTURE), scene.frame().sha);
        assertEquals("png", scene.frame().format);
        assertEquals(90, scene.inputs().getJSONObject("space").getInt("orbit_phase"));
        assertArrayEquals(VIDEO, Files.readAllBytes(scene.video().toPath()));
        // With the server closed, cached can only read what refresh wrote to the cache directory.
        server.close();
        OrbitalMedia.Scene cached = new OrbitalMedia(context).cached(true);
        assertEquals(scene.frame().sha, cached.frame().sha);
        assertEquals(scene.video(), cached.video());
        assertNull("inputs come only from the server", cached.inputs());
    }

    @Test
    public void addressesOffTheViewsServerAreRefused() throws Exception {
        // Refused in turn: another host, another port, a user part, a `..` escape, a path outside
        // the views prefix, and text that is no address.
        for (String address : new String[]{"https://games.studio.example/assets/arcade/views/a.json",
                "http://localhost:18083/assets/arcade/views/a.json", "http://user@localhost:18082/assets/arcade/views/a.json",
                BASE + "../secret.json", "http://localhost:18082/assets/other/a.json", "not an address"})
            assertThrows(address, IllegalArgumentException.class, () -> Protocol.url(address));
        // A redirect to a different port is refused, just as a direct address there would be.
        server.put("/assets/arcade/views/themes/orbital-station/current.json", 302, new byte[0],
                Map.of("Location", "http://localhost:18099/assets/arcade/views/themes/orbital-station/current.json"));
        assertThrows(IllegalArgumentException.class, () -> new OrbitalMedia(context).refresh(false, ""));
        // A relative redirect that climbs out of the views prefix is refused as well.
        server.put("/assets/arcade/views/themes/orbital-station/current.json", 302, new byte[0],
                Map.of("Location", "../../../../other/current.json"));
        assertThrows(IllegalArgumentException.class, () -> new OrbitalMedia(context).refresh(false, ""));
    }

    @Test
    public void aFileWhoseHashOrSizeDiffersIsRefused() throws Exception {
        // The hash is that of VIDEO, so the downloaded picture does not match even though its size
        // does.
        publish(server, CacheStore.hash(VIDEO), PICTURE.length);
        assertThrows(IOException.class, () -> new OrbitalMedia(context).refresh(false, ""));
        // The right hash with a size one byte too large is also refused.
        publish(server, CacheStore.hash(PICTURE), PICTURE.length + 1);
        assertThrows(IOException.class, () -> new OrbitalMedia(context).refresh(false, ""));
        // After both failed refreshes no frame has been stored, so cached has nothing to give.
        assertNull(new OrbitalMedia(context).cached(false).frame());
        // A broken video never fails the refresh: the scene keeps its picture.
        publish(server, CacheStore.hash(PICTURE), PICTURE.length);
        // The video route now serves the picture bytes, which match neither the video hash nor its
        // size.
        server.put("/assets/arcade/views/videos/station.mp4", 200, PICTURE, Map.of());
        OrbitalMedia.Scene scene = new OrbitalMedia(context).refresh(true, "");
        assertEquals(CacheStore.hash(PICTURE), scene.frame().sha);
        assertNull(scene.video());
    }

    @Test
    public void anAlteredSavedFrameIsRefused() throws Exception {
        new OrbitalMedia(context).refresh(false, "");
        // refresh saves the state under the theme and device names in the app's cache directory.
        File state = new File(context.getCacheDir(), "imperial-tv/state-orbital-station-desktop_3840x2160.json");
        String saved = new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8);
        // Three separate edits: the recorded size, the file name in the URL, and the host and
        // port.
        for (String altered : new String[]{saved.replace("\"bytes\":" + PICTURE.length, "\"bytes\":" + (PICTURE.length - 1)),
                saved.replace("station.png", "station.jpg"), saved.replace("localhost:18082", "localhost:18099")}) {
            // Each edit must actually change the text, or the null check below would pass without
            // testing anything.
            assertTrue(!altered.equals(saved));
            Files.write(state.toPath(), altered.getBytes(StandardCharsets.UTF_8));
            assertNull(altered, new OrbitalMedia(context).cached(false).frame());
        }
    }
}
