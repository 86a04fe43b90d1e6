/*
 * Wraps a native VGM decoder from the tvchip library. The constructor opens the data into a native
 * handle and reads its sample rate and length, read renders samples into a caller's buffer, and
 * close frees the handle.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.IOException;

public final class ChipSource implements AutoCloseable {
    static {
        System.loadLibrary("tvchip");
    }

    private long handle;
    public final int rate;
    public final int frames;

    public ChipSource(byte[] data) throws IOException {
        handle = open(data, false);
        if (handle == 0)
            throw new IOException("Не удалось открыть VGM");
        // info packs the rate into the high 32 bits and the frame count into the low 32 bits.
        long packed = info(handle);
        rate = (int) (packed >>> 32);
        frames = (int) packed;
        if (rate < 8000 || rate > 192_000 || frames <= 0) {
            close();
            throw new IOException("Неверная длительность или частота VGM");
        }
    }

    public void read(int start, int count, byte[] output) throws IOException {
        if (!render(handle, start, count, output))
            throw new IOException("Ошибка декодирования VGM");
    }

    @Override
    public void close() {
        // Zeroing the handle makes a second close do nothing.
        if (handle != 0) {
            dispose(handle);
            handle = 0;
        }
    }

    private static native long open(byte[] file, boolean strict);

    private static native long info(long handle);

    private static native boolean render(long handle, int start, int count, byte[] output);

    private static native void dispose(long handle);
}
