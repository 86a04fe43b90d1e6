/*
 * Normalises image format names and checks files against them. canonical and fromURL both reduce a
 * name or a URL path extension to png or jpg, and throw IllegalArgumentException for anything
 * else. signature reads up to the first eight bytes of a file and compares them with the magic
 * bytes of the declared format.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class ImageFormat {
    /**
     * Case-insensitive: "JPEG" and "Jpg" both give "jpg".
     */
    public static String canonical(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.equals("png")) return "png";
        if (lower.equals("jpg") || lower.equals("jpeg")) return "jpg";
        throw new IllegalArgumentException("Неподдерживаемый формат изображения");
    }

    public static String fromURL(String value) {
        String path = Protocol.url(value).getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".png")) return "png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "jpg";
        throw new IllegalArgumentException("Неверное расширение изображения");
    }

    public static boolean signature(File file, String declared) throws IOException {
        byte[] head = new byte[8];
        int read = 0;
        try (InputStream input = new FileInputStream(file)) {
            // read may return fewer bytes than asked, so the loop repeats until eight bytes are in
            // or the stream ends.
            while (read < head.length) {
                int next = input.read(head, read, head.length - read);
                if (next < 0) break;
                read += next;
            }
        }
        // declared goes through canonical, so an unsupported name throws instead of returning
        // false. JPEG needs three marker bytes, while PNG needs the full eight-byte signature.
        if (canonical(declared).equals("jpg")) {
            // & 255 turns a signed byte such as -1 into 255 so it can be compared with 0xFF.
            return read >= 3 && (head[0] & 255) == 0xFF && (head[1] & 255) == 0xD8 && (head[2] & 255) == 0xFF;
        }
        return read == 8 && (head[0] & 255) == 0x89 && head[1] == 0x50 && head[2] == 0x4E &&
                head[3] == 0x47 && head[4] == 0x0D && head[5] == 0x0A && head[6] == 0x1A && head[7] == 0x0A;
    }
}
