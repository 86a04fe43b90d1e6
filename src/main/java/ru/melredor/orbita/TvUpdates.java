/*
 * Checks a remote feed for a newer build of the running app, downloads the APK it names into
 * app-private storage, verifies it, and opens the Android package installer on it. check and
 * download run their network and file work on one single-thread executor and post the outcome back
 * to the main looper, which updates busy, status, release and ready and then runs onChange. The
 * required order is check, then download, then install: download acts only on the release that
 * check found, and install acts only once ready matches that release.
 */
package ru.melredor.orbita;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class TvUpdates {
    static final String APK_TYPE = "application/vnd.android.package-archive";

    interface Transport { HttpURLConnection open(String path) throws IOException; }

    /**
     * Both paths are relative and are resolved by the transport; an APK is fetched from DIRECTORY
     * plus the manifest's href.
     */
    private static final String DIRECTORY = "android-tv/", FEED = DIRECTORY + "latest.json";
    /**
     * After a successful check the next automatic check waits six hours, and after a failed one it
     * waits fifteen minutes; a forced check ignores both.
     */
    private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(6), RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(15);
    /**
     * Keeps the declared size within int range, so the cast when calling transfer loses nothing.
     */
    private static final long MAX_APK = Integer.MAX_VALUE;

    static final class Release {
        final long code, bytes;
        final int minSdk;
        final String version, href, sha256;

        private Release(long code, String version, int minSdk, String href, long bytes, String sha256) {
            this.code = code; this.version = version; this.minSdk = minSdk; this.href = href;
            this.bytes = bytes; this.sha256 = sha256;
        }

        /**
         * Throws JSONException for any field that is missing, has the wrong type or fails a range
         * check, so a malformed feed never produces a Release.
         */
        static Release parse(JSONObject root, String packageName) throws JSONException {
            // schema must be exactly the integer 1, and packageName must equal this app's package
            // name.
            if (integer(root, "schema") != 1 || !packageName.equals(root.getString("packageName"))) {
                throw new JSONException("Неизвестный формат обновления");
            }
            long code = integer(root, "versionCode");
            String version = root.getString("versionName");
            long minSdk = integer(root, "minSdk");
            JSONObject apk = root.getJSONObject("apk");
            String href = apk.getString("href");
            long bytes = integer(apk, "bytes");
            String sha = apk.getString("sha256").toLowerCase(Locale.ROOT);
            // href must be a bare file name, such as "orbita-2.1.apk", with no slash. "../x.apk"
            // fails the first-character rule, and "a..apk" passes the pattern but is caught by the
            // ".." test. The minSdk upper bound makes the int cast below lossless. The hash was
            // lowercased above, so uppercase hex in the feed is accepted.
            if (code < 1 || version.trim().isEmpty() || minSdk < 1 || minSdk > Integer.MAX_VALUE
                    || !href.matches("[a-zA-Z0-9][a-zA-Z0-9._-]*\\.apk") || href.contains("..")
                    || bytes < 1 || bytes > MAX_APK || !sha.matches("[0-9a-f]{64}")) {
                throw new JSONException("Неверные параметры APK");
            }
            return new Release(code, version, (int) minSdk, href, bytes, sha);
        }

        /**
         * Only values that org.json parsed as Integer or Long are accepted. A quoted "3" arrives
         * as a String and 3.0 arrives as a Double, so both are rejected with the field name as the
         * message.
         */
        private static long integer(JSONObject root, String name) throws JSONException {
            Object value = root.get(name);
            if (!(value instanceof Integer) && !(value instanceof Long)) throw new JSONException(name);
            return ((Number) value).longValue();
        }

        /**
         * Compares every field, so a verified download counts as ready only for the exact manifest
         * entry it was checked against. Returns false for null.
         */
        boolean sameFile(Release other) {
            return other != null && code == other.code && minSdk == other.minSdk && bytes == other.bytes
                    && version.equals(other.version) && href.equals(other.href) && sha256.equals(other.sha256);
        }
    }

    /**
     * Separates a content mismatch from a network or disk failure, which lets download show a
     * different message for each.
     */
    private static final class InvalidApk extends IOException {}

    /**
     * Runs on the main thread after each state change; destroy clears it.
     */
    Runnable onChange;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Context app;
    private final Transport transport;
    private final PackageInfo installed;
    /**
     * Measured in elapsedRealtime, so changes to the wall clock do not move it.
     */
    private long nextCheck;
    /**
     * Set before a job is queued and cleared in the posted callback, so check, download and
     * install each refuse to act while a job is pending.
     */
    private boolean busy;
    private String status = "";
    /**
     * release is the offer from the last successful check. ready is the release whose download
     * passed verify.
     */
    private Release release, ready;

    TvUpdates(Context context) {
        this(context, path -> WorldStore.open(path, "", ""));
    }

    TvUpdates(Context context, Transport transport) {
        app = context.getApplicationContext();
        this.transport = transport;
        try {
            // Looks up this app's own package, so the exception is rethrown unchecked instead of
            // being handled.
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    String version() { return installed.versionName; }
    String status() { return status; }
    boolean busy() { return busy; }
    Release offer() { return release; }
    boolean ready() { return release != null && release.sameFile(ready); }

    void check(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // For example, if the last check succeeded at time t, a non-forced call before t plus six
        // hours returns without doing anything.
        if (busy || !force && now < nextCheck) return;
        busy = true;
        if (force) status = "Проверяем версию…";
        changed();
        worker.execute(() -> {
            boolean checked = false;
            Release found = null;
            String message;
            try {
                Release loaded = fetchManifest();
                checked = true;
                if (loaded.code <= code(installed)) message = "Установлена актуальная версия";
                else if (loaded.minSdk > Build.VERSION.SDK_INT) {
                    message = "Версия " + loaded.version + " требует Android API " + loaded.minSdk;
                } else {
                    message = "Доступна версия " + loaded.version;
                    found = loaded;
                }
            } catch (IOException | JSONException failure) {
                message = "Канал обновлений недоступен. Проверку можно повторить.";
            }
            boolean ok = checked;
            Release next = found;
            String text = message;
            main.post(() -> {
                busy = false;
                nextCheck = SystemClock.elapsedRealtime() + (ok ? CHECK_INTERVAL : RETRY_INTERVAL);
                // A failed check leaves release and ready unchanged and only updates the status
                // and the retry time.
                if (ok) {
                    release = next;
                    // Drops a verified download that no longer matches the new offer, for example
                    // when a newer build has replaced it.
                    if (next == null || !next.sameFile(ready)) ready = null;
                }
                // Keeps the install prompt visible when the offer is unchanged and already
                // verified.
                status = ready() ? "APK проверен. Можно установить." : text;
                changed();
            });
        });
    }

    void download() {
        if (busy || release == null) return;
        // Captured on the main thread, so a later change to release does not alter what this job
        // downloads.
        Release wanted = release;
        busy = true;
        status = "Скачиваем и проверяем APK…";
        changed();
        worker.execute(() -> {
            boolean result = false;
            String message;
            try {
                prepare(wanted);
                result = true;
                message = "APK проверен. Можно установить.";
            } catch (IOException failure) {
                message = failure instanceof InvalidApk
                        ? "APK не прошёл проверку. Попробуйте скачать снова."
                        : "Не удалось скачать APK. Попробуйте ещё раз.";
            }
            boolean ok = result;
            String text = message;
            main.post(() -> {
                busy = false;
                // Stores the release that was actually downloaded. If a check replaced release in
                // the meantime, sameFile fails and ready() stays false.
                ready = ok ? wanted : null;
                status = text;
                changed();
            });
        });
    }

    void install(Activity activity) {
        if (!ready() || busy) return;
        File cached = file(app, release.sha256);
        // The cache file may have been removed since verification, so the user must download
        // again.
        if (!cached.isFile()) {
            ready = null;
            status = "Скачайте APK ещё раз";
            changed();
            return;
        }
        try {
            // Without the install-unknown-apps permission, opens this package's settings page; the
            // user then taps install a second time.
            if (!app.getPackageManager().canRequestPackageInstalls()) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", app.getPackageName(), null)));
                status = "Разрешите установку для «Орбиты», затем снова нажмите «Установить»";
                changed();
                return;
            }
            // The content URI uses the authority packageName.updates and has the hash and the file
            // name as its two path segments. The read grant flag, together with the ClipData,
            // gives the installer temporary access to it.
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(app.getPackageName() + ".updates")
                    .appendPath(release.sha256)
                    .appendPath(release.href).build();
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("APK Орбиты", uri));
            activity.startActivity(install);
        } catch (RuntimeException failure) {
            status = "Не удалось открыть установщик Android";
            changed();
        }
    }

    /**
     * shutdownNow interrupts a running job. Callbacks that were already posted still update state,
     * but with onChange cleared they notify no one.
     */
    void destroy() { onChange = null; worker.shutdownNow(); }

    private void changed() { if (onChange != null) onChange.run(); }

    /**
     * The no-cache header asks for a fresh manifest. Any status other than 200 throws IOException.
     * The connection is disconnected in finally even when reading fails.
     */
    Release fetchManifest() throws IOException, JSONException {
        String text;
        HttpURLConnection connection = transport.open(FEED);
        try {
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Недоступен latest.json");
            }
            try (InputStream input = connection.getInputStream()) {
                text = new String(WorldStore.read(input, 32 * 1024), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
        return Release.parse(new JSONObject(text), app.getPackageName());
    }

    /**
     * Reuses a cached file if it still verifies. Otherwise the file is deleted through AtomicFile
     * and the APK is fetched again into a temp file in the same directory, so the rename is a move
     * within one folder. The finally block removes the temp file on failure; after a successful
     * rename the temp file no longer exists, so the delete does nothing.
     */
    void prepare(Release wanted) throws IOException {
        File cached = file(app, wanted.sha256);
        if (cached.isFile()) {
            try { verify(cached, wanted); return; }
            catch (InvalidApk ignored) { new AtomicFile(cached).delete(); }
        }
        File directory = cached.getParentFile();
        // The second isDirectory test covers the case where mkdirs returned false because the
        // folder appeared in the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Нет папки обновлений");
        }
        File partial = File.createTempFile("download-", ".apk", directory);
        try {
            HttpURLConnection connection = transport.open(DIRECTORY + wanted.href);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("APK недоступен");
                }
                long length = connection.getHeaderFieldLong("Content-Length", -1);
                // A Content-Length that disagrees with the manifest is rejected before the body is
                // read. When the header is absent, the value -1 skips this test.
                if (length >= 0 && length != wanted.bytes) throw new InvalidApk();
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    WorldStore.transfer(input, output, (int) wanted.bytes);
                }
            } finally {
                connection.disconnect();
            }
            verify(partial, wanted);
            if (!partial.renameTo(cached)) throw new IOException("Не удалось сохранить APK");
        } finally {
            partial.delete();
        }
    }

    /**
     * Checks the size and hash first, then the parsed archive. Its package name, versionName and
     * minSdk must match the manifest, and its version code must equal the manifest's and be higher
     * than the installed one. For example, with installed code 5 and manifest code 6, an archive
     * with code 6 passes and one with code 5 fails.
     */
    private void verify(File file, Release wanted) throws IOException {
        if (file.length() != wanted.bytes || !sha256(file).equals(wanted.sha256)) throw new InvalidApk();
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        if (archive == null || !app.getPackageName().equals(archive.packageName)
                || code(archive) != wanted.code || code(archive) <= code(installed)
                || !wanted.version.equals(archive.versionName) || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion != wanted.minSdk) {
            throw new InvalidApk();
        }
    }

    private static long code(PackageInfo info) {
        // API 28 and later expose getLongVersionCode; older releases use the deprecated int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static String sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) >= 0; ) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder(64);
            // Writes each byte as two lowercase hex digits, high nibble first, matching the
            // lowercased hash that parse stores.
            for (byte value : digest.digest()) {
                hex.append(Character.forDigit((value >> 4) & 0xf, 16))
                        .append(Character.forDigit(value & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Naming the file by its hash keeps different releases apart, and it is how install finds the
     * file that verify checked.
     */
    static File file(Context context, String sha256) {
        return new File(new File(context.getFilesDir(), "apk-updates"), sha256 + ".apk");
    }
}
