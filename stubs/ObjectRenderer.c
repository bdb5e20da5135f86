/*
 * STAND-IN for the maker's OpenGL object renderer (libObjectRenderer). A renderer is not rebuilt
 * here: this draws nothing. It keeps what CamTexRenderer hands it, reads the textures back as a
 * GL upload would, and for each object it is asked to render prints one line through
 * System.out: the object, its vertex count and the box in normalized screen coordinates that
 * its transformed vertices would cover.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define MAX_OBJECTS 16

typedef struct {
    int vertexCount;
    const float *vertices;
    const float *texCoords;
    float translation[3], rotation[3], scale[3];
} Object;

static Object objects[MAX_OBJECTS];
static int objectCount;
static int vertexStride = 3 * sizeof(float);
static float projection[16];
static int started;

#define RENDERER_FN(name) Java_net_prilebex_libarpanftandroid_CamTexRenderer_##name

static void println(JNIEnv *env, const char *text)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
                                           "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, method, (*env)->NewStringUTF(env, text));
}

/* r = a * b, column-major 4x4. */
static void multiply(float *r, const float *a, const float *b)
{
    float t[16];
    for (int c = 0; c < 4; c++)
        for (int row = 0; row < 4; row++) {
            t[c * 4 + row] = 0.0f;
            for (int k = 0; k < 4; k++)
                t[c * 4 + row] += a[k * 4 + row] * b[c * 4 + k];
        }
    memcpy(r, t, sizeof t);
}

static void rotate(float *m, float degrees, int axis)
{
    float r[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    float s = sinf(degrees * (float)M_PI / 180.0f), c = cosf(degrees * (float)M_PI / 180.0f);
    int i = (axis + 1) % 3, j = (axis + 2) % 3;
    r[i * 4 + i] = c;
    r[j * 4 + j] = c;
    r[i * 4 + j] = s;
    r[j * 4 + i] = -s;
    multiply(m, m, r);
}

static int valid(jint id) { return id >= 0 && id < MAX_OBJECTS; }

JNIEXPORT void JNICALL RENDERER_FN(initApplicationNative)(JNIEnv *env, jobject thiz)
{
    memset(objects, 0, sizeof objects);
    objectCount = 0;
    started = 1;
}

JNIEXPORT void JNICALL RENDERER_FN(deinitApplicationNative)(JNIEnv *env, jobject thiz)
{
    started = 0;
}

JNIEXPORT void JNICALL RENDERER_FN(initRendering)(JNIEnv *env, jobject thiz)
{
    jclass rendererClass = (*env)->GetObjectClass(env, thiz);
    jint count = (*env)->CallIntMethod(env, thiz,
        (*env)->GetMethodID(env, rendererClass, "getTextureCount", "()I"));
    jmethodID getTexture = (*env)->GetMethodID(env, rendererClass, "getTexture",
        "(I)Lnet/prilebex/libarpanftandroid/Texture;");
    char line[160];
    for (jint i = 0; i < count; i++) {
        jobject texture = (*env)->CallObjectMethod(env, thiz, getTexture, i);
        if (!texture) {
            snprintf(line, sizeof line, "ObjectRenderer: texture %d missing", (int)i);
            println(env, line);
            continue;
        }
        jclass textureClass = (*env)->GetObjectClass(env, texture);
        jint width = (*env)->GetIntField(env, texture, (*env)->GetFieldID(env, textureClass, "mWidth", "I"));
        jint height = (*env)->GetIntField(env, texture, (*env)->GetFieldID(env, textureClass, "mHeight", "I"));
        jbyteArray data = (*env)->CallObjectMethod(env, texture,
            (*env)->GetMethodID(env, textureClass, "getData", "()[B"));
        jsize bytes = data ? (*env)->GetArrayLength(env, data) : 0;
        snprintf(line, sizeof line, "ObjectRenderer: texture %d %dx%d, %s", (int)i, (int)width,
                 (int)height, bytes == 4 * width * height ? "RGBA uploaded" : "wrong size, skipped");
        println(env, line);
    }
}

JNIEXPORT void JNICALL RENDERER_FN(renderObject)(JNIEnv *env, jobject thiz, jint id, jfloatArray modelView)
{
    if (!started || !valid(id) || id >= objectCount || !objects[id].vertices || !modelView)
        return;
    Object *o = &objects[id];
    float m[16];
    (*env)->GetFloatArrayRegion(env, modelView, 0, 16, m);
    multiply(m, projection, m);
    float t[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    memcpy(t + 12, o->translation, 3 * sizeof(float));
    multiply(m, m, t);
    for (int axis = 0; axis < 3; axis++)
        rotate(m, o->rotation[axis], axis);
    float s[16] = {o->scale[0], 0, 0, 0, 0, o->scale[1], 0, 0, 0, 0, o->scale[2], 0, 0, 0, 0, 1};
    multiply(m, m, s);

    float minX = INFINITY, minY = INFINITY, maxX = -INFINITY, maxY = -INFINITY;
    for (int v = 0; v < o->vertexCount; v++) {
        const float *p = (const float *)((const char *)o->vertices + (long)v * vertexStride);
        float clip[4];
        for (int row = 0; row < 4; row++)
            clip[row] = m[row] * p[0] + m[4 + row] * p[1] + m[8 + row] * p[2] + m[12 + row];
        if (clip[3] == 0.0f)
            continue;
        float x = clip[0] / clip[3], y = clip[1] / clip[3];
        minX = fminf(minX, x);
        maxX = fmaxf(maxX, x);
        minY = fminf(minY, y);
        maxY = fmaxf(maxY, y);
    }
    char line[160];
    snprintf(line, sizeof line, "ObjectRenderer: object %d, %d vertices, screen box x %.2f..%.2f y %.2f..%.2f",
             (int)id, o->vertexCount, minX, maxX, minY, maxY);
    println(env, line);
}

JNIEXPORT void JNICALL RENDERER_FN(setSizeOfVertexDataTextured)(JNIEnv *env, jobject thiz, jint size)
{
    if (size > 0)
        vertexStride = size;
}

JNIEXPORT void JNICALL RENDERER_FN(setNumberOfObjects)(JNIEnv *env, jobject thiz, jint count)
{
    objectCount = count < 0 ? 0 : count > MAX_OBJECTS ? MAX_OBJECTS : count;
}

JNIEXPORT void JNICALL RENDERER_FN(setNumberOfVertices)(JNIEnv *env, jobject thiz, jint id, jint count)
{
    if (valid(id))
        objects[id].vertexCount = count;
}

JNIEXPORT void JNICALL RENDERER_FN(setVertexPointer)(JNIEnv *env, jobject thiz, jint id, jlong pointer)
{
    if (valid(id))
        objects[id].vertices = (const float *)(intptr_t)pointer;
}

JNIEXPORT void JNICALL RENDERER_FN(setTexCoordPointer)(JNIEnv *env, jobject thiz, jint id, jlong pointer)
{
    if (valid(id))
        objects[id].texCoords = (const float *)(intptr_t)pointer;
}

JNIEXPORT void JNICALL RENDERER_FN(setProjectionMat)(JNIEnv *env, jobject thiz, jfloatArray matrix)
{
    (*env)->GetFloatArrayRegion(env, matrix, 0, 16, projection);
}

#define RENDERER_SETTER(name, field, k)                                                       \
    JNIEXPORT void JNICALL RENDERER_FN(name)(JNIEnv *env, jobject thiz, jint id, jfloat value) \
    {                                                                                         \
        if (valid(id))                                                                        \
            objects[id].field[k] = value;                                                     \
    }

RENDERER_SETTER(setTranslationX, translation, 0)
RENDERER_SETTER(setTranslationY, translation, 1)
RENDERER_SETTER(setTranslationZ, translation, 2)
RENDERER_SETTER(setRotationX, rotation, 0)
RENDERER_SETTER(setRotationY, rotation, 1)
RENDERER_SETTER(setRotationZ, rotation, 2)
RENDERER_SETTER(setScaleX, scale, 0)
RENDERER_SETTER(setScaleY, scale, 1)
RENDERER_SETTER(setScaleZ, scale, 2)
