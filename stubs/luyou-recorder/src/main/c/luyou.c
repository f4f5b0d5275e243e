/*
 * Stand-in for the native screen recorder (libluyou) that the SDK copies out of its class path
 * and loads. It encodes no video: it keeps the recorder's status machine, the parameters it is
 * given, and counts of the frames and audio bytes it receives, and at finish writes a file at
 * videoDstFilePath whose bytes come from that record. Built for the machine it runs on.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_PARAMS 32

static int status = 0;          /* 0 uninitialised, 1 ready, 2 recording, 3 paused */
static int last_errno = 0;
static int width = 0, height = 0;
static long frames = 0;
static long audio_bytes = 0;
static int recordings = 0;
static int audio_on = 0;
static char *keys[MAX_PARAMS];
static char *values[MAX_PARAMS];
static int param_count = 0;

static const char *get_param(const char *key)
{
    for (int i = 0; i < param_count; i++) {
        if (strcmp(keys[i], key) == 0) {
            return values[i];
        }
    }
    return NULL;
}

static void call_void(JNIEnv *env, jobject thiz, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "()V");
    if (mid != NULL) {
        (*env)->CallVoidMethod(env, thiz, mid);
    }
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_setParam(JNIEnv *env, jobject thiz, jstring jkey, jstring jvalue)
{
    if (jkey == NULL) {
        return -1;
    }
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    const char *value = jvalue == NULL ? "" : (*env)->GetStringUTFChars(env, jvalue, NULL);
    int i;
    for (i = 0; i < param_count && strcmp(keys[i], key) != 0; i++) {
    }
    int ret = 0;
    if (i < param_count) {
        free(values[i]);
        values[i] = strdup(value);
    } else if (param_count < MAX_PARAMS) {
        keys[param_count] = strdup(key);
        values[param_count] = strdup(value);
        param_count++;
    } else {
        ret = -1;
    }
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    if (jvalue != NULL) {
        (*env)->ReleaseStringUTFChars(env, jvalue, value);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_init(JNIEnv *env, jobject thiz, jint w, jint h)
{
    if (status > 1 || w <= 0 || h <= 0) {
        return -1;
    }
    width = w;
    height = h;
    status = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_start(JNIEnv *env, jobject thiz)
{
    const char *path = get_param("videoDstFilePath");
    if (status != 1 || path == NULL || path[0] == '\0') {
        return -1;
    }
    const char *audio = get_param("audioEnable");
    audio_on = audio != NULL && atoi(audio) != 0;
    frames = 0;
    audio_bytes = 0;
    last_errno = 0;
    status = 2;
    if (audio_on) {
        call_void(env, thiz, "startAudioRecord");
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_pause(JNIEnv *env, jobject thiz)
{
    if (status != 2) {
        return -1;
    }
    status = 3;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_resume(JNIEnv *env, jobject thiz)
{
    if (status != 3) {
        return -1;
    }
    status = 2;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_finish(JNIEnv *env, jobject thiz)
{
    if (status != 2 && status != 3) {
        return -1;
    }
    status = 1;
    if (audio_on) {
        call_void(env, thiz, "stopAudioRecord");
    }
    const char *path = get_param("videoDstFilePath");
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        last_errno = 1;
        return -1;
    }
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    recordings++;
    fprintf(f, "luyou stand-in recording %d at %ld.%09ld\nsize=%dx%d\nframes=%ld\naudioBytes=%ld\n",
            recordings, (long) now.tv_sec, now.tv_nsec, width, height, frames, audio_bytes);
    for (int i = 0; i < param_count; i++) {
        fprintf(f, "%s=%s\n", keys[i], values[i]);
    }
    fclose(f);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_destroy(JNIEnv *env, jobject thiz)
{
    if (status == 2 || status == 3) {
        Java_com_dordero_core_Recorder_finish(env, thiz);
    }
    status = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_getStatus(JNIEnv *env, jobject thiz)
{
    return status;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_getErrno(JNIEnv *env, jobject thiz)
{
    return last_errno;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_support(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID getConfigPath = (*env)->GetStaticMethodID(env, cls, "getConfigPath", "()Ljava/lang/String;");
    jstring jpath = (jstring) (*env)->CallStaticObjectMethod(env, cls, getConfigPath);
    int ret = -1;
    if (jpath != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        struct stat st;
        ret = stat(path, &st) == 0 ? 0 : -1;
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    }
    /* the online white list for this SDK version and model */
    jstring model = (*env)->NewStringUTF(env, "unknown");
    jclass build = (*env)->FindClass(env, "android/os/Build");
    if (build != NULL) {
        jfieldID fid = (*env)->GetStaticFieldID(env, build, "MODEL", "Ljava/lang/String;");
        jobject m = fid == NULL ? NULL : (*env)->GetStaticObjectField(env, build, fid);
        if (m != NULL) {
            model = (jstring) m;
        }
    }
    (*env)->ExceptionClear(env);
    jmethodID getNetConfig = (*env)->GetStaticMethodID(env, cls, "getNetConfig",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, cls, getNetConfig, (*env)->NewStringUTF(env, "v1.0.15"), model);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_supportUhd(JNIEnv *env, jobject thiz)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_writeAudioData(JNIEnv *env, jobject thiz, jbyteArray data, jint len)
{
    if (status == 2 && data != NULL) {
        audio_bytes += len;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_beginDraw(JNIEnv *env, jobject thiz)
{
    return status == 2 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_endDraw(JNIEnv *env, jobject thiz)
{
    if (status == 2) {
        frames++;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dordero_core_Recorder_captureFrame(JNIEnv *env, jobject thiz, jint textureId)
{
    if (status == 2) {
        frames++;
    }
    return 0;
}
