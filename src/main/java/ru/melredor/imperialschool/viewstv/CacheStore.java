/*
 * Keeps a disk cache under an imperial-tv folder with images, videos and json subfolders, plus
 * per-theme state JSON files that point at a media file by its SHA-256. Saves publish the state
 * through an atomic temp-file rename and touch the media's modification time. Cached lookups parse
 * the state, recheck size and hash, and return null on any failure. A static lock guards state,
 * pins and cleanup across every instance. reserve frees space by deleting unreferenced media
 * first, then the oldest unprotected files, while pin counts shield media in use from eviction and
 * block clearing.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Persistent cache; state files are published through atomic renames. */
public final class CacheStore {
    /**
     * Shared by all instances, so two stores over the same base still serialize state writes, pin
     * changes and eviction.
     */
    private final static Object LOCK = new Object();
    /**
     * Reference counts keyed by absolute file path; a key is present only while its count is at
     * least one, which protectedMedia and clearDirectory rely on.
     */
    private final static Map<String, Integer> MEDIA_PINS = new HashMap<>();

    public final File root;
    public final File images;
    public final File videos;
    public final File json;

    /**
     * Creates the folder tree under base and then removes stale partial files, so construction
     * touches the disk.
     */
    public CacheStore(File base) {
        root = new File(base, "imperial-tv");
        images = new File(root, "images");
        videos = new File(root, "videos");
        json = new File(root, "json");
        images.mkdirs();
        videos.mkdirs();
        json.mkdirs();
        cleanupParts();
    }

    public File video(String sha) {
        // Checks the hash format before it becomes part of a file name.
        Protocol.require(Protocol.hash(sha), "Неверный хеш видео");
        return new File(videos, sha + ".mp4");
    }

    /**
     * Each pin needs a matching unpinVideo; while the count is positive, reserve skips the file.
     */
    public void pinVideo(String sha) {
        synchronized (LOCK) {
            String key = video(sha).getAbsolutePath();
            MEDIA_PINS.put(key, MEDIA_PINS.getOrDefault(key, 0) + 1);
        }
    }

    public void unpinVideo(String sha) {
        synchronized (LOCK) {
            String key = video(sha).getAbsolutePath();
            int count = MEDIA_PINS.getOrDefault(key, 0);
            // A count of one or less drops the key, so unpinning a file that was never pinned does
            // nothing rather than leaving a negative count.
            if (count <= 1)
                MEDIA_PINS.remove(key);
            else
                MEDIA_PINS.put(key, count - 1);
        }
    }

    public void pinImage(String sha) {
        synchronized (LOCK) {
            // The frame format is not known here, so both extensions are pinned; unpinImage walks
            // the same two names.
            for (String format : new String[]{"jpg", "png"}) {
                File file = new File(images, sha + "." + format);
                String key = file.getAbsolutePath();
                MEDIA_PINS.put(key, MEDIA_PINS.getOrDefault(key, 0) + 1);
            }
        }
    }

    public void unpinImage(String sha) {
        synchronized (LOCK) {
            for (String format : new String[]{"jpg", "png"}) {
                File file = new File(images, sha + "." + format);
                String key = file.getAbsolutePath();
                int count = MEDIA_PINS.getOrDefault(key, 0);
                if (count <= 1)
                    MEDIA_PINS.remove(key);
                else
                    MEDIA_PINS.put(key, count - 1);
            }
        }
    }

    public boolean valid(VideoInfo video) throws IOException {
        File file = video(video.sha);
        // The cheap existence and length checks short-circuit before the full SHA-256 read of the
        // file.
        return file.isFile() && file.length() == video.bytes && sha(file).equals(video.sha);
    }

    public void saveVideo(VideoInfo video) throws IOException, JSONException {
        synchronized (LOCK) {
            // There is one state file per theme and device, so a newer save for the same pair
            // replaces the older one.
            File state = new File(root, "video-state-" + video.frame.theme + "-" + video.frame.device + ".json");
            atomic(state, video.json().toString().getBytes(StandardCharsets.UTF_8));
            // Touching the video marks it recently used, which moves it later in reserve's
            // oldest-first eviction order.
            video(video.sha).setLastModified(System.currentTimeMillis());
        }
    }

    public VideoInfo cachedVideo(Protocol.Theme theme) {
        synchronized (LOCK) {
            try {
                // Only the desktop_3840x2160 state is looked up here, whatever device the theme
                // names.
                File state = new File(root, "video-state-" + theme.id + "-desktop_3840x2160.json");
                VideoInfo video = VideoInfo.saved(new JSONObject(new String(
                        read(state, 100000L), StandardCharsets.UTF_8)));
                // Rejects a state whose theme differs from the requested one or whose video fails
                // the size or hash check; parse and I/O errors fall to the catch and also give
                // null.
                if (!video.frame.theme.equals(theme.id) || !valid(video))
                    return null;
                video(video.sha).setLastModified(System.currentTimeMillis());
                return video;
            } catch (Exception e) {
                return null;
            }
        }
    }

    static String hash(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Masking with 255 turns the signed byte into 0 to 255, so byte -1 prints as ff and every byte
     * yields two lowercase digits.
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format(Locale.ROOT, "%02x", b & 255));
        return sb.toString();
    }

    /**
     * Streams the file in 64 KiB chunks, so large videos are hashed without loading them into
     * memory.
     */
    public static String sha(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1)
                    digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void atomic(File file, byte[] body) throws IOException {
        file.getParentFile().mkdirs();
        // The temp file sits in the target's folder, so the move stays on one file system and can
        // be atomic. Its .part suffix keeps it out of eviction and lets cleanupParts remove
        // leftovers.
        File temp = File.createTempFile("pending-", ".part", file.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(body);
                // Syncs the data to disk before the rename, so a crash cannot publish a name that
                // points at unwritten content.
                out.getFD().sync();
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes the
            // file when writing or moving failed.
            temp.delete();
        }
    }

    /**
     * Counts bytes as they arrive rather than trusting a declared length; with a limit of 100000,
     * reads totalling 100001 bytes throw before the last chunk is kept.
     */
    static byte[] bounded(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Checked once per chunk, so a cancelled thread stops a long read promptly.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            total += read;
            if (total > limit)
                throw new IOException("Ответ сервера слишком большой");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static byte[] read(File file, long limit) throws IOException {
        // The length check rejects oversized files without opening them, and bounded still
        // enforces the limit if the file grows while it is read.
        if (!file.isFile() || file.length() > limit)
            throw new IOException("Нет исправного кеша");
        try (InputStream in = new FileInputStream(file)) {
            return bounded(in, limit);
        }
    }

    public File image(String sha) {
        Protocol.require(Protocol.hash(sha), "Неверный хеш");
        // Always uses the jpg extension; frames saved as png are reached through image(Frame)
        // instead.
        return new File(images, sha + ".jpg");
    }

    public File image(Protocol.Frame frame) {
        // Builds the name from the frame's own sha and format, without the hash check done by
        // image(String).
        return new File(images, frame.sha + "." + frame.format);
    }

    public boolean valid(Protocol.Frame frame) throws IOException {
        File file = image(frame);
        return file.isFile() && file.length() == frame.bytes && sha(file).equals(frame.sha);
    }

    /** Возвращает только полностью верифицированный контент выбранной темы. */
    public Protocol.Frame cached(Protocol.Theme theme) {
        synchronized (LOCK) {
            try {
                File state = snapshot(theme.id, theme.device);
                Protocol.Frame frame = Protocol.savedFrame(new JSONObject(new String(
                        read(state, 100000L), StandardCharsets.UTF_8)));
                // A state is used only when its recorded theme and device both equal the requested
                // ones and its image passes the size and hash check.
                if (!frame.theme.equals(theme.id) || !frame.device.equals(theme.device) || !valid(frame))
                    return null;
                // Refreshing the modification time keeps the image late in reserve's oldest-first
                // order.
                image(frame).setLastModified(System.currentTimeMillis());
                return frame;
            } catch (Exception e) {
                return null;
            }
        }
    }

    File snapshot(String themeId, String device) {
        // The theme id must be 1 to 80 characters of lowercase letters, digits, underscore or
        // hyphen, starting with a letter or digit, so it cannot add a path separator to the file
        // name.
        Protocol.require(themeId.matches("[a-z0-9][a-z0-9_-]{0,79}") && Protocol.id(device),
                "Неверная область кеша");
        return new File(root, "state-" + themeId + "-" + device + ".json");
    }

    public void save(Protocol.Frame frame) throws IOException, JSONException {
        synchronized (LOCK) {
            File state = snapshot(frame.theme, frame.device);
            atomic(state, frame.json().toString().getBytes(StandardCharsets.UTF_8));
            image(frame).setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Sums only the files directly inside the four folders, without descending into deeper
     * subfolders.
     */
    public long bytes() {
        synchronized (LOCK) {
            long total = 0;
            for (File dir : new File[]{root, images, videos, json}) {
                File[] files = dir.listFiles();
                if (files == null)
                    continue;
                for (File file : files)
                    if (file.isFile())
                        total += file.length();
            }
            return total;
        }
    }

    /** Имена медиафайлов, на которые ссылаются сохранённые состояния. */
    Set<String> retainedMedia() {
        // Called by reserve while it holds LOCK. It collects bare file names, so reserve matches
        // files by name, not by path.
        Set<String> names = new HashSet<>();
        File[] states = root.listFiles();
        if (states == null)
            return names;
        for (File state : states) {
            String name = state.getName();
            if (!name.startsWith("state-") && !name.startsWith("video-state-"))
                continue;
            try {
                JSONObject object = new JSONObject(new String(read(state, 100000L), StandardCharsets.UTF_8));
                // The prefix decides how the JSON is parsed: video states yield an mp4 name, and
                // image states yield a name with the frame's format.
                if (name.startsWith("video-state-"))
                    names.add(video(VideoInfo.saved(object).sha).getName());
                else
                    names.add(image(Protocol.savedFrame(object)).getName());
            } catch (Exception ignored) {
            }
        }
        return names;
    }

    /** Освобождает место: сначала удаляет неиспользуемые файлы, затем самые старые незащищённые. */
    public void reserve(long needed, String currentSha) throws IOException {
        synchronized (LOCK) {
            if (needed < 0)
                throw new IllegalArgumentException("Negative reservation");
            // Both passes walk the same list of image and video files, ordered by modification
            // time with the oldest first.
            Set<String> retained = retainedMedia();
            List<File> files = new ArrayList<>();
            for (File directory : new File[]{images, videos})
                files.addAll(Arrays.asList(Optional.ofNullable(directory.listFiles()).orElse(new File[0])));
            files.sort(Comparator.comparingLong(File::lastModified));
            // The first pass deletes every unprotected file that no state references, whether or
            // not space is already sufficient.
            for (File file : files) {
                if (protectedMedia(file, currentSha) || retained.contains(file.getName()))
                    continue;
                file.delete();
            }
            // The second pass deletes the remaining unprotected files, now including referenced
            // ones, oldest first, until usable space reaches needed. For example, with 300 MB free
            // and 500 MB needed, it stops as soon as deletions bring free space to 500 MB.
            for (File file : files) {
                if (root.getUsableSpace() >= needed)
                    break;
                if (!protectedMedia(file, currentSha))
                    file.delete();
            }
            // If even that is not enough, SpaceException is thrown, and files already deleted stay
            // deleted.
            if (root.getUsableSpace() < needed)
                throw new SpaceException();
        }
    }

    boolean protectedMedia(File file, String currentSha) {
        // Protects both image forms of the current sha, any pinned path and any .part file. A
        // video with the current sha is protected only while pinned, since only the jpg and png
        // names are compared.
        return file.getName().equals(currentSha + ".jpg")
                || file.getName().equals(currentSha + ".png")
                || MEDIA_PINS.containsKey(file.getAbsolutePath())
                || file.getName().endsWith(".part");
    }

    public static long directoryBytes(File file) {
        if (!file.exists())
            return 0;
        // Symbolic links count as zero and are not followed, so the recursion never reaches files
        // through a link.
        if (Files.isSymbolicLink(file.toPath()))
            return 0;
        if (file.isFile())
            return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                total += directoryBytes(child);
        }
        return total;
    }

    public static void clearDirectory(File dir) throws IOException {
        synchronized (LOCK) {
            // Refuses to delete anything while any media is pinned, so files still in use are not
            // removed underneath their readers.
            if (!MEDIA_PINS.isEmpty())
                throw new IOException("Кеш ещё используется. Повторите очистку.");
            if (!dir.isDirectory())
                return;
            Path top = dir.toPath();
            Files.walkFileTree(top, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                    if (failure != null)
                        throw failure;
                    // The top folder itself survives and only its contents are removed; a failure
                    // while walking any folder aborts the walk.
                    if (!directory.equals(top))
                        Files.delete(directory);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Recreates the three subfolders, which clearing the root folder removes.
     */
    public void recreate() {
        images.mkdirs();
        videos.mkdirs();
        json.mkdirs();
    }

    void cleanupParts() {
        synchronized (LOCK) {
            for (File dir : new File[]{root, images, videos, json}) {
                File[] files = dir.listFiles();
                if (files == null)
                    continue;
                for (File file : files)
                    if (file.getName().endsWith(".part") && file.lastModified() < System.currentTimeMillis() - 3_600_000L)
                        file.delete();
            }
        }
    }

    /**
     * A distinct IOException subtype lets callers tell a full disk apart from other I/O failures.
     */
    public static final class SpaceException extends IOException {
        SpaceException() {
            super("Недостаточно места на телевизоре");
        }
    }
}
