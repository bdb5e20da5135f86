/*
 * STAND-IN for the maker's tracking engine (libarpanft), which can't be had. It is a small
 * working replacement written from the Java callers (ArpanftImpl, ArpanftHelper, IntVector,
 * InitParams, ArpaDetector): it trains on 24-bit BMP targets, matches NV21 frames against them by
 * the correlation of small grey thumbnails, and places each match in front of the camera.
 * The licence check always refuses: no file, key or setting passes it.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define THUMB_W 16
#define THUMB_H 12
#define THUMB_SIZE (THUMB_W * THUMB_H)
#define MAX_OBJECTS 5
#define MATCH_SCORE 0.8f
#define TARGET_DISTANCE 4.0f

typedef struct {
    int count;
    int width, height;
    int multitracking;
    float (*thumbs)[THUMB_SIZE];
} Engine;

typedef struct {
    int size;
    char **items;
} StringVector;

typedef struct {
    int size;
    int *items;
} IntVector;

typedef struct {
    float m[MAX_OBJECTS][16];
} Mat516;

#define ENGINE_FN(name) Java_net_prilebex_libarpanftandroid_ARPANFTJNI_##name
#define PTR(type, handle) ((type *)(intptr_t)(handle))

/* Scales a thumbnail to zero mean and unit length; returns 0 for a flat image. */
static int normalize(float *t)
{
    float mean = 0.0f, norm = 0.0f;
    for (int i = 0; i < THUMB_SIZE; i++)
        mean += t[i];
    mean /= THUMB_SIZE;
    for (int i = 0; i < THUMB_SIZE; i++) {
        t[i] -= mean;
        norm += t[i] * t[i];
    }
    norm = sqrtf(norm);
    if (norm < 1e-3f)
        return 0;
    for (int i = 0; i < THUMB_SIZE; i++)
        t[i] /= norm;
    return 1;
}

/* Averages a w x h grey image, read through luma(x, y), into a thumbnail. */
#define REDUCE(thumb, w, h, luma)                                                        \
    do {                                                                                 \
        for (int by = 0; by < THUMB_H; by++)                                             \
            for (int bx = 0; bx < THUMB_W; bx++) {                                       \
                float sum = 0.0f;                                                        \
                int n = 0;                                                               \
                for (int y = by * (h) / THUMB_H; y < (by + 1) * (h) / THUMB_H; y++)      \
                    for (int x = bx * (w) / THUMB_W; x < (bx + 1) * (w) / THUMB_W; x++) { \
                        sum += (luma);                                                   \
                        n++;                                                             \
                    }                                                                    \
                (thumb)[by * THUMB_W + bx] = n ? sum / n : 0.0f;                         \
            }                                                                            \
    } while (0)

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

/* Reads a 24-bit uncompressed BMP into a grey thumbnail; returns 0 when it can't. */
static int loadTarget(const char *path, float *thumb)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = size > 54 ? malloc(size) : NULL;
    int ok = data && fread(data, 1, size, f) == (size_t)size;
    fclose(f);
    if (ok && (data[0] != 'B' || data[1] != 'M' || data[28] != 24 || le32(data + 30) != 0))
        ok = 0;
    if (ok) {
        uint32_t offset = le32(data + 10);
        int w = (int32_t)le32(data + 18), h = (int32_t)le32(data + 22);
        int bottomUp = h > 0;
        h = abs(h);
        long row = ((long)w * 3 + 3) / 4 * 4;
        ok = w >= THUMB_W && h >= THUMB_H && (long)offset + row * h <= size;
        if (ok) {
            const unsigned char *px = data + offset;
#define BMP_LUMA(x, y)                                                                   \
    (0.114f * px[(bottomUp ? h - 1 - (y) : (y)) * row + (x) * 3] +                       \
     0.587f * px[(bottomUp ? h - 1 - (y) : (y)) * row + (x) * 3 + 1] +                   \
     0.299f * px[(bottomUp ? h - 1 - (y) : (y)) * row + (x) * 3 + 2])
            REDUCE(thumb, w, h, BMP_LUMA(x, y));
            normalize(thumb);
        }
    }
    free(data);
    return ok;
}

JNIEXPORT jlong JNICALL ENGINE_FN(new_1ARPANFT_1Impl)(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Engine));
}

JNIEXPORT void JNICALL ENGINE_FN(delete_1ARPANFT_1Impl)(JNIEnv *env, jclass cls, jlong handle)
{
    Engine *e = PTR(Engine, handle);
    if (e)
        free(e->thumbs);
    free(e);
}

JNIEXPORT jint JNICALL ENGINE_FN(ARPANFT_1Impl_1checkLicense)(JNIEnv *env, jclass cls, jlong handle,
    jobject self, jstring license, jstring product, jstring packageName, jstring device)
{
    return -1; /* always refused */
}

JNIEXPORT jboolean JNICALL ENGINE_FN(ARPANFT_1Impl_1init_1_1SWIG_10)(JNIEnv *env, jclass cls,
    jlong handle, jobject self, jlong params, jobject paramsObj, jint width, jint height,
    jstring path, jstring options)
{
    Engine *e = PTR(Engine, handle);
    StringVector *paths = PTR(StringVector, params);
    if (!e || !paths || width <= 0 || height <= 0)
        return JNI_FALSE;
    free(e->thumbs);
    e->count = paths->size < MAX_OBJECTS ? paths->size : MAX_OBJECTS;
    e->thumbs = calloc(e->count ? e->count : 1, sizeof(*e->thumbs));
    e->width = width;
    e->height = height;
    for (int i = 0; i < e->count; i++)
        if (!paths->items[i] || !loadTarget(paths->items[i], e->thumbs[i])) {
            e->count = 0;
            return JNI_FALSE;
        }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL ENGINE_FN(ARPANFT_1Impl_1setMultitracking)(JNIEnv *env, jclass cls,
    jlong handle, jobject self, jint mode)
{
    Engine *e = PTR(Engine, handle);
    if (e)
        e->multitracking = mode;
}

JNIEXPORT void JNICALL ENGINE_FN(ARPANFT_1Impl_1getProjectionMatrix)(JNIEnv *env, jclass cls,
    jlong handle, jobject self, jlong array)
{
    Engine *e = PTR(Engine, handle);
    float *p = PTR(float, array);
    if (!e || !p || e->height <= 0)
        return;
    /* Column-major OpenGL perspective: 45 degrees vertical field, the frame's aspect ratio. */
    const float near = 0.1f, far = 100.0f;
    float f = 1.0f / tanf(22.5f * (float)M_PI / 180.0f);
    memset(p, 0, 16 * sizeof(float));
    p[0] = f * e->height / e->width;
    p[5] = f;
    p[10] = (far + near) / (near - far);
    p[11] = -1.0f;
    p[14] = 2.0f * far * near / (near - far);
}

JNIEXPORT jboolean JNICALL ENGINE_FN(ARPANFT_1Impl_1getData)(JNIEnv *env, jclass cls, jlong handle,
    jobject self, jbyteArray frame, jlong matrix, jlong ids, jobject idsObj)
{
    Engine *e = PTR(Engine, handle);
    Mat516 *mat = PTR(Mat516, matrix);
    IntVector *found = PTR(IntVector, ids);
    if (!e || !mat || !found || !frame || e->width <= 0)
        return JNI_FALSE;
    /* NV21: the luma plane, then half as many bytes of interleaved chroma. */
    long needed = (long)e->width * e->height * 3 / 2;
    if ((*env)->GetArrayLength(env, frame) < needed)
        return JNI_FALSE;
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    const unsigned char *y0 = (const unsigned char *)bytes;
    int w = e->width;
    float thumb[THUMB_SIZE];
    REDUCE(thumb, e->width, e->height, (float)y0[(long)y * w + x]);
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
    int textured = normalize(thumb);

    int best = -1;
    float bestScore = MATCH_SCORE;
    for (int i = 0; i < found->size; i++) {
        float score = 0.0f;
        if (textured && i < e->count)
            for (int k = 0; k < THUMB_SIZE; k++)
                score += thumb[k] * e->thumbs[i][k];
        found->items[i] = score >= MATCH_SCORE;
        if (score >= bestScore) {
            best = i;
            bestScore = score;
        }
    }
    for (int i = 0; i < found->size; i++) {
        if (!e->multitracking && i != best)
            found->items[i] = 0;
        if (found->items[i] && i < MAX_OBJECTS) {
            /* Model-view: the target faces the camera, centred, TARGET_DISTANCE away. */
            float *m = mat->m[i];
            memset(m, 0, 16 * sizeof(float));
            m[0] = m[5] = m[10] = m[15] = 1.0f;
            m[14] = -TARGET_DISTANCE;
        }
    }
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL ENGINE_FN(ARPANFT_1Impl_1loadLogo)(JNIEnv *env, jclass cls, jlong handle,
    jobject self, jstring tempPath, jstring fileName)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    unsigned char magic[8] = {0};
    FILE *f = fopen(name, "rb");
    size_t n = f ? fread(magic, 1, sizeof magic, f) : 0;
    if (f)
        fclose(f);
    int image = (n >= 8 && memcmp(magic, "\x89PNG\r\n\x1a\n", 8) == 0) ||
                (n >= 3 && memcmp(magic, "\xff\xd8\xff", 3) == 0) ||
                (n >= 2 && memcmp(magic, "BM", 2) == 0) ||
                (n >= 4 && memcmp(magic, "GIF8", 4) == 0);
    jstring result = image ? (*env)->NewStringUTF(env, name) : (*env)->NewStringUTF(env, "ERROR");
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return result;
}

JNIEXPORT jlong JNICALL ENGINE_FN(new_1StringVector_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong size)
{
    StringVector *v = calloc(1, sizeof(StringVector));
    v->size = size > 0 ? (int)size : 0;
    v->items = calloc(v->size ? v->size : 1, sizeof(char *));
    return (jlong)(intptr_t)v;
}

JNIEXPORT void JNICALL ENGINE_FN(StringVector_1set)(JNIEnv *env, jclass cls, jlong handle,
    jobject self, jint index, jstring value)
{
    StringVector *v = PTR(StringVector, handle);
    if (!v || index < 0 || index >= v->size)
        return;
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    free(v->items[index]);
    v->items[index] = strdup(s);
    (*env)->ReleaseStringUTFChars(env, value, s);
}

JNIEXPORT void JNICALL ENGINE_FN(delete_1StringVector)(JNIEnv *env, jclass cls, jlong handle)
{
    StringVector *v = PTR(StringVector, handle);
    if (!v)
        return;
    for (int i = 0; i < v->size; i++)
        free(v->items[i]);
    free(v->items);
    free(v);
}

JNIEXPORT jlong JNICALL ENGINE_FN(new_1IntVector_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong size)
{
    IntVector *v = calloc(1, sizeof(IntVector));
    v->size = size > 0 ? (int)size : 0;
    v->items = calloc(v->size ? v->size : 1, sizeof(int));
    return (jlong)(intptr_t)v;
}

JNIEXPORT jint JNICALL ENGINE_FN(IntVector_1get)(JNIEnv *env, jclass cls, jlong handle,
    jobject self, jint index)
{
    IntVector *v = PTR(IntVector, handle);
    return v && index >= 0 && index < v->size ? v->items[index] : 0;
}

JNIEXPORT void JNICALL ENGINE_FN(delete_1IntVector)(JNIEnv *env, jclass cls, jlong handle)
{
    IntVector *v = PTR(IntVector, handle);
    if (v)
        free(v->items);
    free(v);
}

JNIEXPORT jlong JNICALL ENGINE_FN(new_1mat516)(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Mat516));
}

JNIEXPORT jfloat JNICALL ENGINE_FN(mat516_1get)(JNIEnv *env, jclass cls, jlong handle, jint r, jint c)
{
    Mat516 *m = PTR(Mat516, handle);
    return m && r >= 0 && r < MAX_OBJECTS && c >= 0 && c < 16 ? m->m[r][c] : 0.0f;
}

JNIEXPORT void JNICALL ENGINE_FN(free_1mat516)(JNIEnv *env, jclass cls, jlong handle)
{
    free(PTR(Mat516, handle));
}

JNIEXPORT jlong JNICALL ENGINE_FN(new_1floatArray)(JNIEnv *env, jclass cls, jint size)
{
    return (jlong)(intptr_t)calloc(size > 0 ? size : 1, sizeof(float));
}

JNIEXPORT jfloat JNICALL ENGINE_FN(floatArray_1getitem)(JNIEnv *env, jclass cls, jlong handle, jint index)
{
    return PTR(float, handle)[index];
}
