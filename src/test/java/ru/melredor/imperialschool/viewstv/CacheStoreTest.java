/*
 * Checks how CacheStore frees space and clears its folders, using small media files in a temporary
 * folder whose modification times are pushed back by a set number of milliseconds. The first test
 * builds one file of each kind: unreferenced, referenced by a saved frame, pinned as a video,
 * shown now, and partly written. It then checks which of them each reservation pass may delete.
 * The pin must be released before clearDirectory can empty the root. The second test checks that
 * the constructor removes stale `.part` leftovers.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes three bytes and backdates the file by age milliseconds, so the ages 5000 down to 1000
     * below make the unused file the oldest and the partial one the newest.
     */
    private static File media(File directory, String name, long age) throws IOException {
        File file = new File(directory, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void reserveFirstDropsUnusedMediaThenTheOldestUnprotected() throws Exception {
        CacheStore cache = new CacheStore(folder.getRoot());
        String saved = "b".repeat(64), pinned = "c".repeat(64), current = "d".repeat(64);
        File unused = media(cache.images, "a".repeat(64) + ".jpg", 5000);
        File referenced = media(cache.images, saved + ".png", 4000);
        File held = media(cache.videos, pinned + ".mp4", 3000);
        File shown = media(cache.images, current + ".jpg", 2000);
        File partial = media(cache.images, "pending-1.part", 1000);
        // Saving a frame whose hashes equal saved is what marks referenced as in use for the first
        // pass.
        cache.save(new Protocol.Frame("sea", "plain", "Море", "http://localhost:18082/assets/arcade/views/files/s.png",
                saved, saved, 1920, 1080, 3, 0, 1));
        cache.pinVideo(pinned);
        try {
            // A zero-byte reservation still runs the first pass, which removes only the
            // unreferenced image and leaves the referenced, pinned, current and partial files.
            cache.reserve(0, current);
            assertFalse(unused.exists());
            assertTrue(referenced.exists() && held.exists() && shown.exists() && partial.exists());
            // No pass can free Long.MAX_VALUE bytes, so the reservation runs the second pass and
            // still throws SpaceException. The pinned video, the current image and the partial
            // file survive that pass too.
            assertThrows(CacheStore.SpaceException.class, () -> cache.reserve(Long.MAX_VALUE, current));
            assertFalse("the second pass takes referenced media too", referenced.exists());
            assertTrue(held.exists() && shown.exists() && partial.exists());
            // While a video is pinned, clearing the root is refused with an IOException.
            assertThrows(IOException.class, () -> CacheStore.clearDirectory(cache.root));
        } finally {
            // Unpinning in finally lets the clear below succeed even if an assertion above failed.
            cache.unpinVideo(pinned);
        }
        // With nothing pinned the root empties, but the directory itself stays.
        CacheStore.clearDirectory(cache.root);
        assertEquals(0, cache.root.list().length);
        assertTrue(cache.root.isDirectory());
    }

    @Test
    public void leftoverPartsOlderThanAnHourAreCleanedUp() throws Exception {
        File images = new File(folder.getRoot(), "imperial-tv/images");
        images.mkdirs();
        // One leftover is two hours old and the other one minute old; only the first is past the
        // one-hour limit the constructor enforces.
        File old = media(images, "frame-1.part", 2 * 3_600_000L), fresh = media(images, "frame-2.part", 60_000L);
        new CacheStore(folder.getRoot());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
