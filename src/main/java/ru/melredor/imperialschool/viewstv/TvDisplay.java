/*
 * Maps a stored resolution setting ("auto", "1080p", "4k") to a label and a target size, and picks
 * a display mode. Among the landscape modes within 3840x2160, it prefers the largest area, also
 * capped at 1920x1080 when Full HD is chosen.
 */
package ru.melredor.imperialschool.viewstv;

public final class TvDisplay {
  public static final String AUTO = "auto", FULL_HD = "1080p", UHD = "4k";

  public static final class Mode {
    public final int id, width, height; public final float hz;
    public Mode(int id, int width, int height, float hz) {
      this.id = id; this.width = width; this.height = height; this.hz = hz;
    }
  }

  public static String resolution(String setting) {
    // Any other value, null included, becomes AUTO.
    return UHD.equals(setting) ? UHD : FULL_HD.equals(setting) ? FULL_HD : AUTO;
  }

  public static String label(String setting) {
    String value = resolution(setting);
    return UHD.equals(value) ? "4\u041a · 3840×2160" :
        FULL_HD.equals(value) ? "Full HD · 1920×1080" : "Авто";
  }

  public static int[] targetSize(String setting, int fallbackWidth, int fallbackHeight) {
    String value = resolution(setting);
    // In auto mode the fallback size is clamped per axis, so 5120x2880 becomes 3840x2160 and 0x0
    // becomes 1x1.
    return UHD.equals(value) ? new int[]{3840, 2160} :
        FULL_HD.equals(value) ? new int[]{1920, 1080} :
        new int[]{Math.max(1, Math.min(3840, fallbackWidth)),
            Math.max(1, Math.min(2160, fallbackHeight))};
  }

  public static Mode choose(Mode current, Mode[] modes) { return choose(current, modes, AUTO); }

  public static Mode choose(Mode current, Mode[] modes, String setting) {
    Mode best = null;
    for (Mode mode : modes) {
      if (mode.width < mode.height || mode.width <= 0 || mode.height <= 0 ||
          mode.width > 3840 || mode.height > 2160) continue;
      if (FULL_HD.equals(resolution(setting)) &&
          (mode.width > 1920 || mode.height > 1080)) continue;
      long area = (long) mode.width * mode.height;
      // On equal area, the mode whose refresh rate is closest to the current mode's wins. On a
      // further tie, the earlier mode is kept.
      if (best == null || area > (long) best.width * best.height ||
          (area == (long) best.width * best.height &&
           Math.abs(mode.hz - current.hz) < Math.abs(best.hz - current.hz))) best = mode;
    }
    // If no mode passes the filters, the current mode is kept.
    return best != null ? best : current;
  }

  public static boolean is4k(int width, int height) { return width >= 3840 && height >= 2160; }
}
