/*
 * Holds a state's video entry together with the Frame it belongs to. parse reads the video object
 * of a fresh state, and saved reads back what json wrote, its frame included. Both go through
 * read, so stored and fresh data meet the same rules.
 */
package ru.melredor.imperialschool.viewstv;

import org.json.JSONException;
import org.json.JSONObject;

/** A state's video: an mp4 on the views server of at most 32 MiB, and the frame it belongs to. */
public final class VideoInfo {
    public final String sha, url;
    public final long bytes;
    public final Protocol.Frame frame;

    private VideoInfo(String url, String sha, long bytes, Protocol.Frame frame) {
        this.url = url; this.sha = sha; this.bytes = bytes; this.frame = frame;
    }

    public static VideoInfo parse(JSONObject state, Protocol.Frame frame) throws JSONException {
        return read(state.getJSONObject("video"), frame);
    }

    /** Reads back what json wrote, with the same checks as fresh data. */
    public static VideoInfo saved(JSONObject saved) throws JSONException {
        return read(saved, Protocol.savedFrame(saved.getJSONObject("frame")));
    }

    private static VideoInfo read(JSONObject video, Protocol.Frame frame) throws JSONException {
        String url = video.getString("url"), sha = video.getString("sha256");
        // Example: for theme orbital-station, videos/intro.mp4 and
        // collections/orbital-station/videos/intro.mp4 pass, while another theme's collection or a
        // non-mp4 name is refused.
        Protocol.require(Protocol.relative(url).matches("(?:collections/" + frame.theme + "/)?videos/[a-zA-Z0-9_-]+\\.mp4")
                && Protocol.hash(sha), "Неверное видео");
        return new VideoInfo(url, sha, Protocol.integer(video, "bytes", 1, 32L * 1024 * 1024), frame);
    }

    public JSONObject json() throws JSONException {
        return new JSONObject().put("url", url).put("sha256", sha).put("bytes", bytes).put("frame", frame.json());
    }
}
