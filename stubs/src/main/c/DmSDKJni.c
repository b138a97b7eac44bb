/*
 * Stand-in for the device's native depth engine (libDmSDKJni) that com.htc.lib1.duallens.DualLens
 * loads. It computes no depth from two lenses: a two-lens photo, for this stand-in, is the main
 * lens's JPEG followed, right after its end marker (FF D9), by the photo's depth as a binary PGM
 * gray map ("P5", width, height, "255", each followed by one whitespace character, then
 * width x height bytes). Prepare, depth map and bokeh each run on a native thread, as on the
 * device, and report through DualLens.postEventFromNative.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* values that DualLens declares */
#define DUAL_LENS_PREPARED 2
#define DUAL_LENS_DEPTHMAP_DONE 3
#define DUAL_LENS_BOKEH_DONE 4
#define DEPTH_MAP_NO_ERROR 0x10000000
#define DEPTH_MAP_ERROR_UNKNOWN 0x10000001

#define MAX_CONTEXTS 64

typedef struct {
    jobject weakThis;           /* global reference to the Java side's WeakReference */
    char *path;
    pthread_t thread;
    int hasThread;
    unsigned char *depth;
    int depthWidth, depthHeight;
    unsigned char *strength;
    int strengthWidth, strengthHeight;
    int strengthValue, focusX, focusY;
} Context;

/* a photo read into memory: the JPEG is data[0, jpegLength), the gray map follows its header */
typedef struct {
    unsigned char *data;
    long jpegLength;
    unsigned char *gray;
    int width, height;
} Photo;

typedef void (*Work)(Context *ctx, JNIEnv *env);

typedef struct {
    Context *ctx;
    Work work;
} Task;

static JavaVM *gVm;
static jclass gClass;
static jmethodID gPostEvent;
static jfieldID gNativeContext;
static Context *gContexts[MAX_CONTEXTS];   /* slot 0 stays empty: 0 means released */
static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    gVm = vm;
    return JNI_VERSION_1_6;
}

/* reads one header number of the PGM and the whitespace character after it */
static int readNumber(const unsigned char *p, long length, long *pos) {
    int value = 0, digits = 0;
    while (*pos < length && p[*pos] >= '0' && p[*pos] <= '9' && digits < 9) {
        value = value * 10 + (p[*pos] - '0');
        (*pos)++;
        digits++;
    }
    if (digits == 0 || *pos >= length || !strchr(" \t\r\n", p[*pos])) return -1;
    (*pos)++;
    return value;
}

/* returns 0 and fills photo when path is a two-lens photo; the caller frees photo->data */
static int readPhoto(const char *path, Photo *photo) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    fseek(f, 0, SEEK_END);
    long length = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *p = length > 0 ? malloc(length) : NULL;
    if (p == NULL || fread(p, 1, length, f) != (size_t) length) {
        free(p);
        fclose(f);
        return -1;
    }
    fclose(f);
    if (length >= 2 && p[0] == 0xFF && p[1] == 0xD8) {
        for (long i = 2; i + 4 < length; i++) {
            if (p[i] != 0xFF || p[i + 1] != 0xD9 || p[i + 2] != 'P' || p[i + 3] != '5'
                    || !strchr(" \t\r\n", p[i + 4])) continue;
            long pos = i + 5;
            int width = readNumber(p, length, &pos);
            int height = readNumber(p, length, &pos);
            int max = readNumber(p, length, &pos);
            if (width > 0 && height > 0 && max == 255 && length - pos == (long) width * height) {
                photo->data = p;
                photo->jpegLength = i + 2;
                photo->gray = p + pos;
                photo->width = width;
                photo->height = height;
                return 0;
            }
        }
    }
    free(p);
    return -1;
}

static Context *getContext(JNIEnv *env, jobject thiz) {
    int handle = (*env)->GetIntField(env, thiz, gNativeContext);
    pthread_mutex_lock(&gLock);
    Context *ctx = handle > 0 && handle < MAX_CONTEXTS ? gContexts[handle] : NULL;
    pthread_mutex_unlock(&gLock);
    return ctx;
}

static void postEvent(Context *ctx, JNIEnv *env, int what, int ok) {
    jstring path = (*env)->NewStringUTF(env, ctx->path);
    (*env)->CallStaticVoidMethod(env, gClass, gPostEvent, ctx->weakThis, what,
            ok ? DEPTH_MAP_NO_ERROR : DEPTH_MAP_ERROR_UNKNOWN, 0, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, path);
}

static void *runTask(void *arg) {
    Task *task = arg;
    JNIEnv *env;
    if ((*gVm)->AttachCurrentThread(gVm, (void **) &env, NULL) == JNI_OK) {
        task->work(task->ctx, env);
        (*gVm)->DetachCurrentThread(gVm);
    }
    free(task);
    return NULL;
}

/* waits for the context's previous task, so at most one runs and release frees nothing in use */
static void joinTask(Context *ctx) {
    if (ctx->hasThread) {
        pthread_join(ctx->thread, NULL);
        ctx->hasThread = 0;
    }
}

static void startTask(JNIEnv *env, jobject thiz, Work work) {
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "released");
        return;
    }
    joinTask(ctx);
    Task *task = malloc(sizeof(Task));
    task->ctx = ctx;
    task->work = work;
    if (pthread_create(&ctx->thread, NULL, runTask, task) == 0) {
        ctx->hasThread = 1;
    } else {
        free(task);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "no thread");
    }
}

static void prepareWork(Context *ctx, JNIEnv *env) {
    Photo photo;
    int ok = readPhoto(ctx->path, &photo) == 0;
    if (ok) free(photo.data);
    postEvent(ctx, env, DUAL_LENS_PREPARED, ok);
}

static void depthMapWork(Context *ctx, JNIEnv *env) {
    Photo photo;
    int ok = readPhoto(ctx->path, &photo) == 0;
    if (ok) {
        free(ctx->depth);
        ctx->depth = malloc((size_t) photo.width * photo.height);
        memcpy(ctx->depth, photo.gray, (size_t) photo.width * photo.height);
        ctx->depthWidth = photo.width;
        ctx->depthHeight = photo.height;
        free(photo.data);
    }
    postEvent(ctx, env, DUAL_LENS_DEPTHMAP_DONE, ok);
}

/* each pixel |d - f| * strength / 100, where f is the depth at the focus point or the centre */
static void bokehWork(Context *ctx, JNIEnv *env) {
    int ok = ctx->depth != NULL;
    if (ok) {
        int width = ctx->depthWidth, height = ctx->depthHeight;
        int x = ctx->focusX, y = ctx->focusY;
        if (x < 0 || y < 0 || x >= width || y >= height) {
            x = width / 2;
            y = height / 2;
        }
        int focus = ctx->depth[y * width + x];
        free(ctx->strength);
        ctx->strength = malloc((size_t) width * height);
        for (int i = 0; i < width * height; i++) {
            ctx->strength[i] = (unsigned char) (abs(ctx->depth[i] - focus) * ctx->strengthValue / 100);
        }
        ctx->strengthWidth = width;
        ctx->strengthHeight = height;
    }
    postEvent(ctx, env, DUAL_LENS_BOKEH_DONE, ok);
}

static jbyteArray toByteArray(JNIEnv *env, const unsigned char *data, long length) {
    if (data == NULL) return NULL;
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    return array;
}

JNIEXPORT void JNICALL Java_com_htc_lib1_duallens_DualLens__1init(JNIEnv *env, jclass clazz) {
    gClass = (*env)->NewGlobalRef(env, clazz);
    gPostEvent = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
            "(Ljava/lang/Object;IIILjava/lang/String;)V");
    gNativeContext = (*env)->GetFieldID(env, clazz, "mNativeContext", "I");
}

JNIEXPORT void JNICALL Java_com_htc_lib1_duallens_DualLens_native_1setup(JNIEnv *env, jobject thiz,
        jobject weakThis, jstring path) {
    Context *ctx = calloc(1, sizeof(Context));
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    ctx->path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    ctx->weakThis = (*env)->NewGlobalRef(env, weakThis);
    int handle = 0;
    pthread_mutex_lock(&gLock);
    for (int i = 1; i < MAX_CONTEXTS && handle == 0; i++) {
        if (gContexts[i] == NULL) {
            gContexts[i] = ctx;
            handle = i;
        }
    }
    pthread_mutex_unlock(&gLock);
    if (handle == 0) {
        (*env)->DeleteGlobalRef(env, ctx->weakThis);
        free(ctx->path);
        free(ctx);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"),
                "too many DualLens objects");
        return;
    }
    (*env)->SetIntField(env, thiz, gNativeContext, handle);
}

JNIEXPORT void JNICALL Java_com_htc_lib1_duallens_DualLens__1release(JNIEnv *env, jobject thiz) {
    int handle = (*env)->GetIntField(env, thiz, gNativeContext);
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL) return;
    joinTask(ctx);
    pthread_mutex_lock(&gLock);
    gContexts[handle] = NULL;
    pthread_mutex_unlock(&gLock);
    (*env)->SetIntField(env, thiz, gNativeContext, 0);
    (*env)->DeleteGlobalRef(env, ctx->weakThis);
    free(ctx->path);
    free(ctx->depth);
    free(ctx->strength);
    free(ctx);
}

JNIEXPORT jboolean JNICALL Java_com_htc_lib1_duallens_DualLens__1isDualImage(JNIEnv *env,
        jclass clazz, jstring path) {
    if (path == NULL) return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    Photo photo;
    int ok = readPhoto(chars, &photo) == 0;
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (ok) free(photo.data);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_htc_lib1_duallens_DualLens__1prepare(JNIEnv *env, jobject thiz) {
    startTask(env, thiz, prepareWork);
}

JNIEXPORT void JNICALL Java_com_htc_lib1_duallens_DualLens__1calDepthMap(JNIEnv *env, jobject thiz) {
    startTask(env, thiz, depthMapWork);
}

JNIEXPORT void JNICALL Java_com_htc_lib1_duallens_DualLens__1calBokehStrength(JNIEnv *env,
        jobject thiz, jint strength, jobject point) {
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL || point == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), NULL);
        return;
    }
    /* the previous task may still be writing the context */
    joinTask(ctx);
    jclass pointClass = (*env)->GetObjectClass(env, point);
    ctx->focusX = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, pointClass, "x", "I"));
    ctx->focusY = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, pointClass, "y", "I"));
    ctx->strengthValue = strength;
    startTask(env, thiz, bokehWork);
}

JNIEXPORT jbyteArray JNICALL Java_com_htc_lib1_duallens_DualLens_getImage(JNIEnv *env, jobject thiz,
        jint idx) {
    Context *ctx = getContext(env, thiz);
    Photo photo;
    if (ctx == NULL || idx != 0 || readPhoto(ctx->path, &photo) != 0) return NULL;
    jbyteArray image = toByteArray(env, photo.data, photo.jpegLength);
    free(photo.data);
    return image;
}

JNIEXPORT jbyteArray JNICALL Java_com_htc_lib1_duallens_DualLens_getDepthMap(JNIEnv *env,
        jobject thiz) {
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL) return NULL;
    return toByteArray(env, ctx->depth, (long) ctx->depthWidth * ctx->depthHeight);
}

JNIEXPORT jbyteArray JNICALL Java_com_htc_lib1_duallens_DualLens_getStrengthMap(JNIEnv *env,
        jobject thiz) {
    Context *ctx = getContext(env, thiz);
    if (ctx == NULL) return NULL;
    return toByteArray(env, ctx->strength, (long) ctx->strengthWidth * ctx->strengthHeight);
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DualLens_getDepthMapWidth(JNIEnv *env, jobject thiz) {
    Context *ctx = getContext(env, thiz);
    return ctx == NULL ? 0 : ctx->depthWidth;
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DualLens_getDepthMapHeight(JNIEnv *env, jobject thiz) {
    Context *ctx = getContext(env, thiz);
    return ctx == NULL ? 0 : ctx->depthHeight;
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DualLens_getDepthMapDepth(JNIEnv *env, jobject thiz) {
    Context *ctx = getContext(env, thiz);
    return ctx == NULL || ctx->depth == NULL ? 0 : 8;
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DualLens_getStrengthWidth(JNIEnv *env, jobject thiz) {
    Context *ctx = getContext(env, thiz);
    return ctx == NULL ? 0 : ctx->strengthWidth;
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DualLens_getStrengthHeight(JNIEnv *env, jobject thiz) {
    Context *ctx = getContext(env, thiz);
    return ctx == NULL ? 0 : ctx->strengthHeight;
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DualLens_getStrengthDepth(JNIEnv *env, jobject thiz) {
    Context *ctx = getContext(env, thiz);
    return ctx == NULL || ctx->strength == NULL ? 0 : 8;
}
