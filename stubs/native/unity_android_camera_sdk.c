/*
 * Stand-in for the maker's native SDK libunity_android_camera_sdk (face and marker detectors, and
 * Unity's native camera plug-in), which is not on these machines. It holds the JNI functions that
 * the Java code declares and computes plain answers from the frames it is given:
 * - the face is the box of the luma pixels of 128 or more;
 * - the marker is the brightest luma pixel, the first in scan order;
 * - each frame that reaches the native camera plug-in is printed as one line.
 * Lines are printed through System.out so that they stand among the Java output.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>

static int model = -1;
static int has_marker = 0;
static int has_previous = 0;
static float marker[2];
static float previous[2];
static float roi[4];

static void say(JNIEnv *env, const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* ---- CameraNativeUtils ---- */

JNIEXPORT jlong JNICALL Java_com_midato_unity_CameraNativeUtils_getJNIEnv(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) env;
}

/* ---- BridgeTo6klop ---- */

JNIEXPORT void JNICALL Java_com_midato_unity_wrapper_BridgeTo6klop_markerDetectorInit(
        JNIEnv *env, jclass cls, jobject assetManager, jint modelIndex, jstring assetName, jint spinType,
        jboolean minnie100, jint hfov, jint vfov, jint encoding, jlong maxAddedLagMs, jint cameraHeight) {
    const char *name = assetName ? (*env)->GetStringUTFChars(env, assetName, NULL) : NULL;
    model = modelIndex;
    say(env, "native: markerDetectorInit model=%d asset=%s spin=%d mirrored=%d hfov=%d vfov=%d encoding=%d "
             "maxAddedLagMs=%lld cameraHeight=%d assets=%s",
        modelIndex, name ? name : "null", spinType, minnie100, hfov, vfov, encoding,
        (long long) maxAddedLagMs, cameraHeight, assetManager ? "yes" : "null");
    if (name) {
        (*env)->ReleaseStringUTFChars(env, assetName, name);
    }
}

JNIEXPORT void JNICALL Java_com_midato_unity_wrapper_BridgeTo6klop_setModel(JNIEnv *env, jclass cls, jint id) {
    model = id;
    say(env, "native: setModel %d", id);
}

JNIEXPORT void JNICALL Java_com_midato_unity_wrapper_BridgeTo6klop_resetDetectors(JNIEnv *env, jclass cls) {
    has_marker = 0;
    has_previous = 0;
}

/* ---- FaceDetectionThread ---- */

JNIEXPORT jfloatArray JNICALL Java_com_midato_unity_detection_FaceDetectionThread_faceDetect(
        JNIEnv *env, jobject thiz, jobject buffer, jint height, jint width, jlong timestamp) {
    const unsigned char *luma = (*env)->GetDirectBufferAddress(env, buffer);
    int minX = width, minY = height, maxX = -1, maxY = -1;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (luma[y * width + x] >= 128) {
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
    }
    if (maxX < 0) {
        return NULL;
    }
    float result[10] = {
        (float) minX / width, (float) minY / height, (float) maxX / width, (float) maxY / height,
        (minX + maxX) / 2.0f / width, (minY + maxY) / 2.0f / height, 0,
        0, 0, 0
    };
    jfloatArray array = (*env)->NewFloatArray(env, 10);
    (*env)->SetFloatArrayRegion(env, array, 0, 10, result);
    return array;
}

/* ---- ToothbrushDetectionThread ---- */

JNIEXPORT jfloatArray JNICALL Java_com_midato_unity_detection_ToothbrushDetectionThread_markerDetectorDetect(
        JNIEnv *env, jobject thiz, jobject buffer, jint height, jint width, jfloatArray points,
        jfloatArray translation, jfloatArray rotation, jint gameHint, jlong timestamp) {
    const unsigned char *luma = (*env)->GetDirectBufferAddress(env, buffer);
    int best = 0;
    for (int i = 1; i < width * height; i++) {
        if (luma[i] > luma[best]) best = i;
    }
    if (has_marker) {
        previous[0] = marker[0];
        previous[1] = marker[1];
        has_previous = 1;
    }
    marker[0] = (float) (best % width) / width;
    marker[1] = (float) (best / width) / height;
    has_marker = 1;

    float box[4] = {0, 0, 0, 0};
    if ((*env)->GetArrayLength(env, points) >= 4) {
        (*env)->GetFloatArrayRegion(env, points, 0, 4, box);
    }
    roi[0] = box[0];
    roi[1] = box[1];
    roi[2] = box[2] - box[0];
    roi[3] = box[3] - box[1];

    jfloatArray array = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, array, 0, 2, marker);
    return array;
}

JNIEXPORT jfloatArray JNICALL Java_com_midato_unity_detection_ToothbrushDetectionThread_markerDetectorGetROI(
        JNIEnv *env, jobject thiz) {
    jfloatArray array = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, array, 0, 4, roi);
    return array;
}

JNIEXPORT jint JNICALL Java_com_midato_unity_detection_ToothbrushDetectionThread_positionDetectorDetect(
        JNIEnv *env, jobject thiz) {
    return (marker[0] >= 0.5f ? 1 : 0) + (marker[1] >= 0.5f ? 2 : 0);
}

JNIEXPORT jint JNICALL Java_com_midato_unity_detection_ToothbrushDetectionThread_speedAlertTracking(
        JNIEnv *env, jobject thiz) {
    if (!has_previous) {
        return 0;
    }
    float dx = marker[0] - previous[0];
    float dy = marker[1] - previous[1];
    return dx * dx + dy * dy > 0.25f * 0.25f ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_midato_unity_detection_ToothbrushDetectionThread_brushBorderAlert(
        JNIEnv *env, jobject thiz) {
    return marker[0] < 0.1f || marker[0] > 0.9f || marker[1] < 0.1f || marker[1] > 0.9f ? 1 : 0;
}

/* ---- CameraNativeLegacy: Unity's native camera plug-in ---- */

JNIEXPORT void JNICALL Java_com_midato_unity_CameraNativeLegacy_onNewFrameCallback(
        JNIEnv *env, jclass cls, jlong ptr, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    /* NV21: the luma plane is the first two thirds of the frame. */
    jsize lumaLength = length * 2 / 3;
    long long sum = 0;
    for (jsize i = 0; i < lumaLength; i++) {
        sum += (unsigned char) bytes[i];
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    say(env, "native: onNewFrameCallback ptr=%lld length=%d meanLuma=%.1f",
        (long long) ptr, (int) length, lumaLength ? (double) sum / lumaLength : 0.0);
}
