/*
 * Checks two sets of helpers. TvDisplay turns a resolution setting into a target size and picks a
 * display mode. ImageFormat names image formats and checks file headers. The mode list mixes a
 * wrong refresh rate, a portrait mode and an oversized mode, so each choose call shows which
 * candidate survives. The format checks cover aliases, address paths with misleading queries, and
 * headers that are correct, of the wrong kind or too short.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DisplayAndFormatTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void displayModesAndSizesFollowTheSetting() {
        assertEquals(TvDisplay.AUTO, TvDisplay.resolution(null));
        assertEquals(TvDisplay.UHD, TvDisplay.resolution("4k"));
        // Auto on a 5120x1440 screen gives 3840x1440: the width drops and the height stays.
        assertArrayEquals(new int[]{3840, 1440}, TvDisplay.targetSize("auto", 5120, 1440));
        // A zero screen size still yields at least 1x1.
        assertArrayEquals(new int[]{1, 1}, TvDisplay.targetSize("auto", 0, 0));
        assertArrayEquals(new int[]{1920, 1080}, TvDisplay.targetSize("1080p", 3840, 2160));
        TvDisplay.Mode current = new TvDisplay.Mode(1, 1920, 1080, 50f);
        TvDisplay.Mode uhd60 = new TvDisplay.Mode(2, 3840, 2160, 60f), uhd50 = new TvDisplay.Mode(3, 3840, 2160, 50f);
        TvDisplay.Mode portrait = new TvDisplay.Mode(4, 2160, 3840, 50f), huge = new TvDisplay.Mode(5, 7680, 4320, 50f);
        TvDisplay.Mode[] modes = {current, uhd60, uhd50, portrait, huge};
        // Of the 3840x2160 modes, the 50 Hz one wins because it matches the current refresh rate;
        // the portrait and 7680-wide modes are never chosen.
        assertSame(uhd50, TvDisplay.choose(current, modes));
        // A 1080p setting keeps the current 1920x1080 mode even though larger modes exist.
        assertSame(current, TvDisplay.choose(current, modes, "1080p"));
        // When only the portrait and oversized modes are offered, the current mode is returned.
        assertSame(current, TvDisplay.choose(current, new TvDisplay.Mode[]{portrait, huge}));
    }

    @Test
    public void imageFormatsAreReadFromNamesAddressesAndHeaders() throws Exception {
        assertEquals("jpg", ImageFormat.canonical("JPEG"));
        assertThrows(IllegalArgumentException.class, () -> ImageFormat.canonical("gif"));
        // The format comes from the path's `.PNG`, case-insensitively; the `.jpg` in the query
        // string is ignored.
        assertEquals("png", ImageFormat.fromURL("http://localhost:18082/assets/arcade/views/files/a.PNG?x=1.jpg"));
        assertThrows(IllegalArgumentException.class, () -> ImageFormat.fromURL("http://localhost:18082/assets/arcade/views/a.gif"));
        File png = folder.newFile(), jpg = folder.newFile(), short_ = folder.newFile();
        // The full eight-byte PNG signature followed by one extra byte.
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0});
        Files.write(jpg.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        // Only the first four signature bytes, so the check must fail rather than read past the
        // end of the file.
        Files.write(short_.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        assertTrue(ImageFormat.signature(png, "png"));
        assertTrue(ImageFormat.signature(jpg, "jpeg"));
        assertFalse(ImageFormat.signature(png, "jpg"));
        assertFalse(ImageFormat.signature(short_, "png"));
    }
}
