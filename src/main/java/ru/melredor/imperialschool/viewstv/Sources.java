/*
 * Turns catalog JSON into validated display frames for one collection. theme checks a collection
 * entry and fixes the picture size in its Theme: for weather items, from the best landscape
 * format; otherwise, from the first catalog item of that collection with a usable landscape file.
 * Later calls read that Theme's id, descriptor, device and size. Weather frames come from source,
 * which checks a source's addresses, and weather, which cross-checks the current and forecast
 * documents and finds the active interval. Plain frames come from ordinary, which picks an item by
 * month, season or day. Both paths end in pictureFrame, which validates the file entry.
 */
package ru.melredor.imperialschool.viewstv;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Sources {
  // Lower is better: penalises distance from a 16:9 aspect ratio (heavily) and from a 3840x2160 area.
  static double score(int width, int height) {
    // For example, 1920x1080 has an exact 16:9 ratio, so the first term is 0, and a quarter of the
    // target area, so the score is |ln 0.25| ≈ 1.39. A 1600x1200 (4:3) image scores about 28.8
    // from the ratio term alone.
    return Math.abs(Math.log((double) width / height / (16.0 / 9.0))) * 100 +
        Math.abs(Math.log((double) width * height / (3840.0 * 2160.0)));
  }
  public static Protocol.Theme theme(JSONObject item, JSONObject catalog) throws JSONException {
    String collection = item.getString("id");
    String title = item.getString("title");
    // The id must be 1 to 80 characters and start with a lowercase letter or digit. The title must
    // be 1 to 300 characters long.
    Protocol.require(collection.matches("[a-z0-9][a-z0-9_-]{0,79}") &&
        !title.isEmpty() && title.length() <= 300, "Неверная коллекция");
    if (item.optString("type").equals("weather")) {
      String bestKey = null;
      JSONObject formats = item.getJSONObject("formats");
      double best = Double.MAX_VALUE;
      int width = 0, height = 0;
      for (Iterator<String> keys = formats.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONObject format = formats.getJSONObject(key);
        int w = format.getInt("width"), h = format.getInt("height");
        // Every format is validated, portrait ones included, so a single malformed entry rejects
        // the whole theme.
        Protocol.require(Protocol.id(key) && w > 0 && h > 0 && w <= 16384 && h <= 16384,
            "Неверный погодный формат");
        if (w >= h && score(w, h) < best) {
          best = score(w, h); bestKey = key; width = w; height = h;
        }
      }
      Protocol.require(bestKey != null, "Нет горизонтального погодного формата");
      // The chosen format's size becomes the theme's size, which weather later requires the
      // forecast image to match exactly.
      return new Protocol.Theme(collection, title, bestKey, item.getString("current_url"), width, height, item);
    }
    JSONObject selected = null;
    JSONArray items = catalog.getJSONArray("items");
    // The loop stops at the first item of this collection that yields a landscape picture, so
    // later items are never considered for the theme size.
    for (int i = 0; i < items.length(); i++) {
      JSONObject candidate = items.getJSONObject(i);
      if (candidate.getString("collection").equals(collection)) {
        try {
          selected = picture(candidate.getJSONArray("files"));
          break;
        } catch (IllegalArgumentException ignored) {
          // No usable horizontal picture in this item; try the next one.
        }
      }
    }
    Protocol.require(selected != null, "Нет горизонтальных изображений");
    // A plain theme's size comes from this item, although ordinary may later choose a different
    // item of the same collection.
    return new Protocol.Theme(collection, title, "plain", "", selected.getInt("width"), selected.getInt("height"), item);
  }

  public static boolean pictureURL(String value, String collection) {
    // The path after the views base must be files/<name>.<jpg|jpeg|png>, optionally under
    // collections/<collection>/, and the collection is quoted so its characters match literally.
    return Protocol.relative(value)
        .matches("(?:collections/" + Pattern.quote(collection) + "/)?files/[a-zA-Z0-9_-]+\\.(?:jpe?g|png)");
  }

  static JSONObject picture(JSONArray files) throws JSONException {
    JSONObject selected = null;
    double best = Double.MAX_VALUE;
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.getJSONObject(i);
      // Files whose format is missing or not accepted by ImageFormat are skipped rather than
      // failing the whole list.
      try { ImageFormat.canonical(file.getString("format")); } catch (IllegalArgumentException | JSONException ignored) { continue; }
      int width = file.getInt("width"), height = file.getInt("height");
      // Square images qualify, because the check is width >= height rather than strictly wider.
      if (width >= height && width > 0 && height > 0 && width <= 16384 && height <= 16384 &&
         score(width, height) < best) {
        best = score(width, height); selected = file;
      }
    }
    Protocol.require(selected != null, "Нет горизонтального изображения");
    return selected;
  }

  static Protocol.Frame pictureFrame(JSONObject file, Protocol.Theme theme, String title,
      long start, long end) throws JSONException {
    String format = ImageFormat.canonical(file.getString("format"));
    String url = file.getString("url"), sha = file.getString("sha256");
    // The extension in the URL must map to the same canonical format as the declared format field.
    Protocol.require(ImageFormat.fromURL(url).equals(format),
        "Расширение изображения не совпало с форматом");
    // The declared size must lie in the range 1 byte to 32 MiB.
    long bytes = Protocol.integer(file, "bytes", 1, 32L * 1024 * 1024);
    Protocol.require(pictureURL(url, theme.id) && Protocol.hash(sha), "Неверное изображение коллекции");
    return new Protocol.Frame(theme.id, theme.device, title, url, sha, sha,
        file.getInt("width"), file.getInt("height"), bytes, start, end);
  }

  /**
   * Returns the source entry whose id matches. For theme id "rain" and id "game-world",
   * current_url must be the endpoint weather/rain/sources/game-world/current.json; for "real" it
   * must be weather/rain/current.json.
   */
  public static JSONObject source(Protocol.Theme theme, String id) throws JSONException {
    JSONArray sources = theme.descriptor.getJSONArray("sources");
    for (int i = 0; i < sources.length(); i++) {
      JSONObject source = sources.getJSONObject(i);
      if (!source.getString("id").equals(id)) continue;
      // The id is only checked after a match, so an id absent from the list falls through to
      // "unavailable" instead.
      Protocol.require(id.equals("real") || id.equals("game-world"), "Неверный источник погоды");
      String base = "weather/" + theme.id + "/" + (id.equals("game-world") ?
          "sources/game-world/" : "");
      Protocol.require(Protocol.endpoint(source.getString("current_url"), base + "current.json") &&
          Protocol.endpoint(source.getJSONObject("forecasts").getString(theme.device),
          base + "forecast-" + theme.device + ".json"), "Неверный адрес погодного источника");
      return source;
    }
    throw new IllegalArgumentException("Источник погоды недоступен");
  }

  static String identity(JSONObject object, String key) {
    // A null value and an absent key both give "", so they compare equal.
    return object.isNull(key) ? "" : object.optString(key);
  }

  public static Protocol.Frame weather(JSONObject current, JSONObject forecast, Protocol.Theme theme,
      String source, long now) throws JSONException {
    Protocol.require(current.getInt("schema") == 1 && current.getString("type").equals("weather") &&
        current.getString("collection_id").equals(theme.id) &&
        current.getString("source_id").equals(source), "Неверная текущая погода");
    Protocol.require(forecast.getInt("schema") == 1 &&
        forecast.getString("document_type").equals("weather-forecast") &&
        forecast.getString("collection_id").equals(theme.id) &&
        forecast.getString("source_id").equals(source) &&
        forecast.getString("format").equals(theme.device), "Неверный погодный прогноз");
    // The world, location revision and timezone must agree, so that the current document and the
    // forecast describe the same place and world.
    for (String key : new String[]{"world_id", "location_revision", "timezone"})
      Protocol.require(identity(current, key).equals(identity(forecast, key)),
          "Погодный мир или место изменились: повторю получение");
    // The call is made only so that an unknown zone id throws; the ZoneId itself is discarded.
    ZoneId.of(current.getString("timezone"));
    // This check is needed because identity treats a missing revision as "", so two missing
    // revisions would pass the comparison above.
    Protocol.require(current.has("location_revision") && forecast.has("location_revision"), "Нет ревизии места");
    Protocol.require(Arrays.asList("ready", "not_ready", "stale", "unresolved_weather")
        .contains(current.optString("status")) &&
        !forecast.optString("status").equals("unavailable"), "Погодные данные пока недоступны");
    long generated = Protocol.time(forecast.getString("generated_at"));
    long validUntil = Protocol.time(forecast.getString("valid_until"));
    Protocol.require(generated <= now && now < validUntil, "Прогноз устарел");
    JSONArray intervals = forecast.getJSONArray("intervals");
    Protocol.require(intervals.length() <= 2000, "Прогноз слишком большой");
    JSONObject active = null;
    for (int i = 0; i < intervals.length(); i++) {
      JSONObject interval = intervals.getJSONObject(i);
      long start = Protocol.time(interval.getString("valid_from"));
      long end = Protocol.time(interval.getString("valid_until"));
      Protocol.require(end > start, "Неверный интервал прогноза");
      // Intervals are half-open, so two intervals that meet exactly at now do not count as
      // overlapping; only one may contain now.
      if (start <= now && now < end) {
        Protocol.require(active == null, "Пересекающиеся интервалы прогноза");
        active = interval;
      }
    }
    Protocol.require(active != null && active.optString("status").equals("ready"),
        "Текущий погодный кадр ещё не готов");
    Protocol.require(active.has("state_id") && active.has("moon_phase"), "Нет состояния погодного кадра");
    JSONObject file = active.getJSONObject("file");
    // The image must be this theme's rendition, at exactly the width and height fixed by theme.
    Protocol.require(ImageFormat.fromURL(file.getString("url"))
        .equals(ImageFormat.canonical(file.getString("format"))) &&
        file.getString("rendition").equals(theme.device) &&
        file.getInt("width") == theme.width && file.getInt("height") == theme.height,
        "Неверное погодное изображение");
    Protocol.Frame frame = pictureFrame(file, theme,
        theme.title + " · " + (source.equals("real") ? "Погода Столицы Империи" : "Игровой мир"),
        Protocol.time(active.getString("valid_from")),
        Math.min(validUntil, Protocol.time(active.getString("valid_until"))));
    frame.kind = "weather";
    frame.sourceId = source;
    // Refresh happens at the earliest of three times: the frame's end and the refresh_after of
    // each document.
    frame.refreshAt = Math.min(frame.until, Math.min(Protocol.time(current.getString("refresh_after")),
        Protocol.time(forecast.getString("refresh_after"))));
    return frame;
  }

  public static String mode(Protocol.Theme theme, String setting) {
    JSONObject schedule = theme.descriptor.optJSONObject("schedule");
    // An explicit setting is returned as is. With "auto", a monthly schedule wins over a seasonal
    // one, and daily is used when neither exists.
    return !setting.equals("auto") ? setting : schedule != null && schedule.has("monthly") ? "monthly" :
        schedule != null && schedule.has("seasonal") ? "seasonal" : "daily";
  }

  public static Protocol.Frame ordinary(JSONObject config, Protocol.Theme theme, String setting, long now)
      throws JSONException {
    String timezone = config.optString("timezone", "local");
    // "local" means the JVM default zone. Any other value must be a valid zone id.
    ZoneId zone = timezone.equals("local") ? ZoneId.systemDefault() : ZoneId.of(timezone);
    LocalDate date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
    String effective = mode(theme, setting);
    String slot = null;
    // By default the frame lasts until the next local midnight; only monthly mode extends it to
    // the first of the next month.
    long end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
    if (effective.equals("monthly")) {
      JSONObject monthly = theme.descriptor.getJSONObject("schedule").getJSONObject("monthly");
      // Monthly keys are month numbers without padding, "1" to "12".
      slot = monthly.getString(Integer.toString(date.getMonthValue()));
      end = date.withDayOfMonth(1).plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli();
    } else if (effective.equals("seasonal")) {
      // Months 3–5 are spring, 6–8 summer and 9–11 autumn; 12, 1 and 2 fall through to winter.
      String season = date.getMonthValue() >= 3 && date.getMonthValue() <= 5 ? "spring" :
          date.getMonthValue() >= 6 && date.getMonthValue() <= 8 ? "summer" :
          date.getMonthValue() >= 9 && date.getMonthValue() <= 11 ? "autumn" : "winter";
      slot = theme.descriptor.getJSONObject("schedule").getJSONObject("seasonal").getString(season);
    } else Protocol.require(effective.equals("daily"), "Неизвестный режим смены");
    JSONArray catalogItems = config.getJSONArray("items");
    List<JSONObject> candidates = new ArrayList<>();
    for (int i = 0; i < catalogItems.length(); i++) {
      JSONObject item = catalogItems.getJSONObject(i);
      if (item.getString("collection").equals(theme.id) &&
          (slot == null || item.getString("id").equals(slot))) candidates.add(item);
    }
    Protocol.require(!candidates.isEmpty(), "В коллекции нет текущего изображения");
    // Daily mode rotates by epoch day. With 3 candidates on epoch day 10, floorMod gives 1, so the
    // second item is chosen. floorMod keeps the index non-negative for days before 1970. With a
    // slot, the first item matching it is used.
    JSONObject selected = slot == null ? candidates.get((int) Math.floorMod(date.toEpochDay(),
        (long) candidates.size())) : candidates.get(0);
    JSONObject file = picture(selected.getJSONArray("files"));
    Protocol.Frame frame = pictureFrame(file, theme, selected.getString("title"),
        date.atStartOfDay(zone).toInstant().toEpochMilli(), end);
    frame.kind = "plain";
    frame.sourceId = "none";
    return frame;
  }
}
