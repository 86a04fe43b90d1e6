/*
 * tvchip: the JNI side of ru.melredor.imperialschool.viewstv.ChipSource. VGM decoding is done by
 * Debian's libgme; this layer checks the VGM header, keeps the play position and hands out stereo
 * 16-bit little-endian frames.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <gme/gme.h>

#define RATE 44100

typedef struct {
    Music_Emu *emu;
    jint frames;
    jint position; /* the next frame gme_play gives */
    short buffer[4096];
} chip;

static uint32_t le32(const jbyte *data, int offset) {
    const unsigned char *p = (const unsigned char *) data + offset;
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

/* Returns the handle, or 0 when the bytes are no VGM that libgme opens. Strict also wants the
 * header's end-of-file offset to match the size. */
JNIEXPORT jlong JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_open(
        JNIEnv *env, jclass type, jbyteArray file, jboolean strict) {
    jsize size = (*env)->GetArrayLength(env, file);
    if (size < 0x40) return 0;
    jbyte *data = (*env)->GetByteArrayElements(env, file, NULL);
    if (data == NULL) return 0;
    chip *handle = NULL;
    uint32_t samples = le32(data, 0x18);
    if (memcmp(data, "Vgm ", 4) == 0 && le32(data, 0x08) >= 0x100 && samples > 0 && samples <= INT32_MAX
            && (!strict || le32(data, 0x04) + 4 == (uint32_t) size)) {
        Music_Emu *emu = NULL;
        if (gme_open_data(data, size, &emu, RATE) == NULL && emu != NULL) {
            gme_ignore_silence(emu, 1);
            handle = calloc(1, sizeof(chip));
            if (handle != NULL && gme_start_track(emu, 0) == NULL) {
                handle->emu = emu;
                handle->frames = (jint) samples;
            } else {
                free(handle);
                handle = NULL;
                gme_delete(emu);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, file, data, JNI_ABORT);
    return (jlong) (intptr_t) handle;
}

/* The rate in the high 32 bits, the frame count in the low 32 bits. */
JNIEXPORT jlong JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_info(
        JNIEnv *env, jclass type, jlong handle) {
    chip *music = (chip *) (intptr_t) handle;
    return music == NULL ? 0 : (jlong) RATE << 32 | (uint32_t) music->frames;
}

/* Writes count frames from start into output, four bytes a frame, left first. */
JNIEXPORT jboolean JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_render(
        JNIEnv *env, jclass type, jlong handle, jint start, jint count, jbyteArray output) {
    chip *music = (chip *) (intptr_t) handle;
    if (music == NULL || start < 0 || count < 0 || start > music->frames - count
            || (*env)->GetArrayLength(env, output) / 4 < count)
        return JNI_FALSE;
    if (start != music->position) {
        if (gme_seek_samples(music->emu, start * 2) != NULL) return JNI_FALSE;
        music->position = start;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, output, NULL);
    if (bytes == NULL) return JNI_FALSE;
    jboolean ok = JNI_TRUE;
    for (jint done = 0; done < count && ok; ) {
        int frames = count - done < 2048 ? count - done : 2048;
        if (gme_play(music->emu, frames * 2, music->buffer) != NULL) {
            ok = JNI_FALSE;
            break;
        }
        for (int i = 0; i < frames * 2; i++) {
            bytes[(done * 2 + i) * 2] = (jbyte) (music->buffer[i] & 255);
            bytes[(done * 2 + i) * 2 + 1] = (jbyte) ((music->buffer[i] >> 8) & 255);
        }
        done += frames;
        music->position += frames;
    }
    (*env)->ReleaseByteArrayElements(env, output, bytes, ok ? 0 : JNI_ABORT);
    return ok;
}

JNIEXPORT void JNICALL Java_ru_melredor_imperialschool_viewstv_ChipSource_dispose(
        JNIEnv *env, jclass type, jlong handle) {
    chip *music = (chip *) (intptr_t) handle;
    if (music == NULL) return;
    gme_delete(music->emu);
    free(music);
}
