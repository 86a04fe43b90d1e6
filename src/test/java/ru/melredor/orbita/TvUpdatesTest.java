/*
 * Exercises the TV self-update flow against a local HTTP server that serves a latest.json offer
 * and the APK read from target/orbita-update.apk. Each test drives TvUpdates through check,
 * download and install by way of run(), which waits for the background work to finish before
 * reading the status text, and asserts the exact status strings. The first test also reads the
 * staged APK back through TvUpdateProvider by a content URI whose path holds the APK's SHA-256,
 * and checks that the provider refuses writing and deleting.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvUpdatesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private byte[] apk;
    private TestServer server;
    private TvUpdates updates;

    @Before
    public void serve() throws Exception {
        // The APK must already exist at this path relative to the working directory; if it is
        // missing, readAllBytes throws and every test fails in setup.
        apk = Files.readAllBytes(Paths.get("target/orbita-update.apk"));
        server = new TestServer(18081, false);
        // Served next to latest.json, where the relative href "orbita-tv-0.2.apk" in offer()
        // points.
        server.put("/game-worlds/orbita/android-tv/orbita-tv-0.2.apk", 200, apk, Map.of());
        // The default offer is version code 2 with the real hash and size, so in the first test
        // the check finds an update and the download passes verification.
        offer("ru.melredor.orbita", 2, hash(apk), apk.length);
        updates = new TvUpdates(context);
    }

    @After
    public void stop() {
        updates.destroy();
        server.close();
    }

    /**
     * Replaces latest.json on the server; the sha256 and bytes given here are what the downloaded
     * APK is compared against.
     */
    private void offer(String packageName, int code, String sha, long bytes) throws Exception {
        server.json("/game-worlds/orbita/android-tv/latest.json", new JSONObject().put("schema", 1).put("packageName", packageName)
                .put("versionCode", code).put("versionName", "0.2").put("minSdk", 26)
                .put("apk", new JSONObject().put("href", "orbita-tv-0.2.apk").put("bytes", bytes).put("sha256", sha)));
    }

    /**
     * Lower-case hex of the SHA-256 digest, two digits per byte through %02x (byte 0x0a gives
     * "0a"), so the result is always 64 characters, the form used in the offer and in the provider
     * URI.
     */
    static String hash(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Runs a step that starts background work, waits through TvAudioTest.await until busy() is
     * false, and only then reads status(), so the asserted text is the final one.
     */
    private String run(Runnable step) throws Exception {
        step.run();
        TvAudioTest.await(() -> !updates.busy());
        return updates.status();
    }

    @Test
    public void aNewerBuildIsCheckedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        assertEquals("Доступна версия 0.2", run(() -> updates.check(true)));
        assertEquals("APK проверен. Можно установить.", run(updates::download));
        assertTrue(updates.ready());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without permission to install packages, install() must open the unknown-sources settings
        // screen for this package instead of the installer.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        updates.install(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.melredor.orbita", settings.getData().toString());
        // Once the permission is granted, the same call starts a VIEW intent with the APK type and
        // a read grant on the content URI.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        updates.install(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(TvUpdates.APK_TYPE, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        // Authority, then the 64-character hash of the APK, then the file name from the offer's
        // href.
        assertEquals("content://ru.melredor.orbita.updates/" + hash(apk) + "/orbita-tv-0.2.apk", uri.toString());

        // Registers the provider so the resolver calls below reach it under Robolectric.
        Robolectric.setupContentProvider(TvUpdateProvider.class);
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(apk, in.readAllBytes()); }
        // One row: column 0 is the file name, column 1 the size in bytes.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("orbita-tv-0.2.apk", cursor.getString(0));
            assertEquals(apk.length, cursor.getLong(1));
        }
        // A well-formed hash that differs from the staged APK's hash finds no file.
        Uri other = Uri.parse("content://ru.melredor.orbita.updates/" + "0".repeat(64) + "/orbita-tv-0.2.apk");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
        // The right hash with another file name gives no row.
        assertNull(resolver.query(Uri.parse("content://ru.melredor.orbita.updates/" + hash(apk) + "/x.zip"), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void anApkThatDiffersFromTheOfferIsRefused() throws Exception {
        // Three wrong offers: the hash of other bytes, a size one byte too large, and version code
        // 3 with the true hash and size, so verification looks beyond hash and size.
        for (Object[] wrong : new Object[][]{{2, hash(new byte[]{1}), (long) apk.length}, {2, hash(apk), apk.length + 1L},
                {3, hash(apk), (long) apk.length}}) {
            offer("ru.melredor.orbita", (int) wrong[0], (String) wrong[1], (long) wrong[2]);
            // Each wrong offer still passes the check; the refusal comes only at download.
            assertTrue(run(() -> updates.check(true)).startsWith("Доступна версия"));
            assertEquals("APK не прошёл проверку. Попробуйте скачать снова.", run(updates::download));
            assertFalse(updates.ready());
        }
    }

    @Test
    public void anotherPackageOrAnOlderBuildIsNotOffered() throws Exception {
        // An offer for another package is treated as an unavailable channel rather than as having
        // no update.
        offer("ru.other.app", 2, hash(apk), apk.length);
        assertEquals("Канал обновлений недоступен. Проверку можно повторить.", run(() -> updates.check(true)));
        // Version code 1 is reported as up to date and leaves no current offer.
        offer("ru.melredor.orbita", 1, hash(apk), apk.length);
        assertEquals("Установлена актуальная версия", run(() -> updates.check(true)));
        assertNull(updates.offer());
    }
}
