/*
 * libObjects: the app's five objects, one for each training image. Each is a square pyramid
 * drawn with TexturaPiramide.png. The arrays are static, so the addresses handed to the player
 * stay valid for the whole process.
 */
#include <jni.h>
#include <stdint.h>

#define NUM_OBJECTS 5
#define NUM_VERTICES 18 /* four sides and a base of two triangles */

static float vertices[NUM_OBJECTS][NUM_VERTICES * 3];
static float texCoords[NUM_OBJECTS][NUM_VERTICES * 2];
static float translation[NUM_OBJECTS][3];
static float rotation[NUM_OBJECTS][3];
static float scale[NUM_OBJECTS][3];

/* Base corners and apex of a pyramid standing on the target plane (z = 0). */
static const float corner[5][3] = {
    {-1.0f, -1.0f, 0.0f}, {1.0f, -1.0f, 0.0f}, {1.0f, 1.0f, 0.0f}, {-1.0f, 1.0f, 0.0f},
    {0.0f, 0.0f, 1.5f}};
static const float cornerTex[5][2] = {
    {0.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 0.0f}, {0.0f, 0.0f}, {0.5f, 0.5f}};
static const int triangles[NUM_VERTICES] = {
    0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 0, 4, 0, 2, 1, 0, 3, 2};

#define OBJECTS_FN(name) Java_net_prilebex_arpaplayer_MainActivity_##name

static int valid(jint pos) { return pos >= 0 && pos < NUM_OBJECTS; }

JNIEXPORT void JNICALL OBJECTS_FN(setObjects)(JNIEnv *env, jobject thiz)
{
    for (int o = 0; o < NUM_OBJECTS; o++) {
        for (int v = 0; v < NUM_VERTICES; v++) {
            for (int k = 0; k < 3; k++)
                vertices[o][v * 3 + k] = corner[triangles[v]][k];
            for (int k = 0; k < 2; k++)
                texCoords[o][v * 2 + k] = cornerTex[triangles[v]][k];
        }
        for (int k = 0; k < 3; k++) {
            translation[o][k] = 0.0f;
            rotation[o][k] = 0.0f;
            scale[o][k] = 0.5f;
        }
        /* Each pyramid is turned a little further about its axis than the one before. */
        rotation[o][2] = 15.0f * o;
    }
}

JNIEXPORT jint JNICALL OBJECTS_FN(getSizeOfVertexDataTextured)(JNIEnv *env, jobject thiz)
{
    /* Bytes from one vertex position to the next in the vertex array. */
    return (jint)(3 * sizeof(float));
}

JNIEXPORT jint JNICALL OBJECTS_FN(getNumberOfObjects)(JNIEnv *env, jobject thiz)
{
    return NUM_OBJECTS;
}

JNIEXPORT jint JNICALL OBJECTS_FN(getNumberOfVertices)(JNIEnv *env, jobject thiz, jint pos)
{
    return valid(pos) ? NUM_VERTICES : 0;
}

JNIEXPORT jlong JNICALL OBJECTS_FN(getVertexPointer)(JNIEnv *env, jobject thiz, jint pos)
{
    return valid(pos) ? (jlong)(intptr_t)vertices[pos] : 0;
}

JNIEXPORT jlong JNICALL OBJECTS_FN(getTexCoordPointer)(JNIEnv *env, jobject thiz, jint pos)
{
    return valid(pos) ? (jlong)(intptr_t)texCoords[pos] : 0;
}

#define OBJECTS_GETTER(name, array, k)                                                 \
    JNIEXPORT jfloat JNICALL OBJECTS_FN(name)(JNIEnv *env, jobject thiz, jint pos)     \
    {                                                                                  \
        return valid(pos) ? array[pos][k] : 0.0f;                                      \
    }

OBJECTS_GETTER(getTranslationX, translation, 0)
OBJECTS_GETTER(getTranslationY, translation, 1)
OBJECTS_GETTER(getTranslationZ, translation, 2)
OBJECTS_GETTER(getRotationX, rotation, 0)
OBJECTS_GETTER(getRotationY, rotation, 1)
OBJECTS_GETTER(getRotationZ, rotation, 2)
OBJECTS_GETTER(getScaleX, scale, 0)
OBJECTS_GETTER(getScaleY, scale, 1)
OBJECTS_GETTER(getScaleZ, scale, 2)
