/*
 * Decodes the VGM tracks shipped in the app's assets with ChipSource and checks the PCM it writes.
 * The first test reads one block twice, with a read from the start of the track in between, and
 * expects the same bytes. It also expects an IOException for a read that runs past the end. The
 * second test checks that a damaged header or a closed source is refused.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChipSourceTest {
    /**
     * Reads a whole asset from the soundtrack folder through the Robolectric application.
     */
    static byte[] track(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("soundtrack/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aShippedTrackDecodesToSound() throws Exception {
        try (ChipSource music = new ChipSource(track("docking.vgm"))) {
            assertEquals(44100, music.rate);
            // 88200 frames at 44100 per second makes the track two seconds long.
            assertEquals(8 * 11025, music.frames);
            // The buffers hold four bytes per frame: 4096 frames take 16384 bytes, and the 20- and
            // 10-frame reads below use 80 and 40 bytes.
            byte[] output = new byte[4096 * 4];
            music.read(11025, 4096, output);
            assertTrue(countNonZero(output) > 1000);
            // Reading backwards restarts the track and gives the same sound again.
            byte[] again = new byte[4096 * 4];
            music.read(11025, 4096, again);
            // This read goes back to frame 0, so the following read at 11025 must restart the
            // track to give the same bytes.
            music.read(0, 10, new byte[40]);
            music.read(11025, 4096, again);
            assertTrue(Arrays.equals(output, again));
            // Ten frames before the end plus twenty requested runs ten frames past the track.
            assertThrows(IOException.class, () -> music.read(music.frames - 10, 20, new byte[80]));
        }
    }

    @Test
    public void bytesThatAreNoVgmAndClosedSourcesAreRefused() throws Exception {
        byte[] bad = track("night-watch.vgm");
        // Changing only the first byte is enough for the constructor to refuse the data.
        bad[0] = 'X';
        IOException refused = assertThrows(IOException.class, () -> new ChipSource(bad));
        assertEquals("Не удалось открыть VGM", refused.getMessage());
        ChipSource music = new ChipSource(track("night-watch.vgm"));
        music.close();
        // A second close does not throw, but any read after close does.
        music.close();
        assertThrows(IOException.class, () -> music.read(0, 1, new byte[4]));
    }

    private static int countNonZero(byte[] bytes) {
        int count = 0;
        for (byte value : bytes) if (value != 0) count++;
        return count;
    }
}
