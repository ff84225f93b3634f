/*
 * librslib: the native side of rs.lib.util.ByteBufferUtil, loaded by rs.lib.AppContext.
 * Buffers live outside the Java heap (direct ByteBuffers over malloc'ed memory); getUsedMemory counts the bytes
 * that are held. load reads an asset through the platform's Java API (AssetManager, BitmapFactory), so the library
 * builds against jni.h alone.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jlong usedMemory = 0;

/* Each buffer starts with a header that holds its size, so that releaseBuffer can count it off. */
typedef struct {
    jlong size;
    jlong pad;
} Header;

JNIEXPORT jobject JNICALL Java_rs_lib_util_ByteBufferUtil_createBuffer(JNIEnv *env, jclass cls, jint size) {
    if (size < 0) size = 0;
    Header *h = (Header *) calloc(1, sizeof(Header) + (size_t) size);
    if (h == NULL) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom != NULL) (*env)->ThrowNew(env, oom, "ByteBufferUtil.createBuffer()");
        return NULL;
    }
    h->size = size;
    usedMemory += size;
    return (*env)->NewDirectByteBuffer(env, (void *) (h + 1), (jlong) size);
}

JNIEXPORT void JNICALL Java_rs_lib_util_ByteBufferUtil_releaseBuffer(JNIEnv *env, jclass cls, jobject buffer) {
    if (buffer == NULL) return;
    char *address = (char *) (*env)->GetDirectBufferAddress(env, buffer);
    if (address == NULL) return;
    Header *h = ((Header *) address) - 1;
    usedMemory -= h->size;
    free(h);
}

JNIEXPORT jlong JNICALL Java_rs_lib_util_ByteBufferUtil_getUsedMemory(JNIEnv *env, jclass cls) {
    return usedMemory;
}

static jobject openAsset(JNIEnv *env, jobject assets, jstring path) {
    jclass assetManagerClass = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, assetManagerClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    if (open == NULL) return NULL;
    jobject stream = (*env)->CallObjectMethod(env, assets, open, path);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return stream;
}

static void closeStream(JNIEnv *env, jobject stream) {
    /* a pending error stays pending for the Java caller; the stream is closed all the same */
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (error != NULL) (*env)->ExceptionClear(env);
    jclass streamClass = (*env)->GetObjectClass(env, stream);
    jmethodID close = (*env)->GetMethodID(env, streamClass, "close", "()V");
    if (close != NULL) (*env)->CallVoidMethod(env, stream, close);
    (*env)->ExceptionClear(env);
    if (error != NULL) (*env)->Throw(env, error);
}

/* Decodes the image asset into RGBA pixels, one int each in the byte order that GL_RGBA reads, not premultiplied. */
static void loadPixels(JNIEnv *env, jobject stream, unsigned char *address, jlong capacityBytes) {
    jclass factoryClass = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jclass optionsClass = (*env)->FindClass(env, "android/graphics/BitmapFactory$Options");
    if (factoryClass == NULL || optionsClass == NULL) return;
    jobject options = (*env)->NewObject(env, optionsClass, (*env)->GetMethodID(env, optionsClass, "<init>", "()V"));
    jfieldID premultiplied = (*env)->GetFieldID(env, optionsClass, "inPremultiplied", "Z");
    if (options == NULL || premultiplied == NULL) return;
    (*env)->SetBooleanField(env, options, premultiplied, JNI_FALSE);
    jmethodID decode = (*env)->GetStaticMethodID(env, factoryClass, "decodeStream",
        "(Ljava/io/InputStream;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, factoryClass, decode, stream, NULL, options);
    if ((*env)->ExceptionCheck(env) || bitmap == NULL) return;

    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jintArray row = (*env)->NewIntArray(env, width);
    jint *pixels = (jint *) malloc(sizeof(jint) * (size_t) (width > 0 ? width : 1));
    for (jint y = 0; row != NULL && pixels != NULL && y < height; y++) {
        if ((jlong) (y + 1) * width * 4 > capacityBytes) break;
        (*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, width, 0, y, width, 1);
        if ((*env)->ExceptionCheck(env)) break;
        (*env)->GetIntArrayRegion(env, row, 0, width, pixels);
        unsigned char *out = address + (size_t) y * width * 4;
        for (jint x = 0; x < width; x++) {
            unsigned int p = (unsigned int) pixels[x];
            out[0] = (unsigned char) (p >> 16);
            out[1] = (unsigned char) (p >> 8);
            out[2] = (unsigned char) p;
            out[3] = (unsigned char) (p >> 24);
            out += 4;
        }
    }
    free(pixels);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "recycle", "()V"));
    }
}

/* Copies the asset's bytes into the buffer, as far as the buffer reaches. */
static void loadBytes(JNIEnv *env, jobject stream, unsigned char *address, jlong capacityBytes) {
    jclass streamClass = (*env)->GetObjectClass(env, stream);
    jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([BII)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    jlong offset = 0;
    while (chunk != NULL && offset < capacityBytes) {
        jint wanted = (jint) ((capacityBytes - offset) < 65536 ? (capacityBytes - offset) : 65536);
        jint n = (*env)->CallIntMethod(env, stream, read, chunk, 0, wanted);
        if ((*env)->ExceptionCheck(env) || n <= 0) break;
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) (address + offset));
        offset += n;
    }
}

/*
 * Loads the asset into the buffer: an IntBuffer (IntBitmap) receives the decoded pixels of the image, a ByteBuffer
 * (ByteBitmap) the asset's bytes.
 */
JNIEXPORT void JNICALL Java_rs_lib_util_ByteBufferUtil_load(JNIEnv *env, jclass cls, jobject assets, jobject buffer,
                                                             jstring path) {
    unsigned char *address = (unsigned char *) (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (address == NULL || capacity <= 0) return;
    jclass intBufferClass = (*env)->FindClass(env, "java/nio/IntBuffer");
    jboolean pixelBuffer = intBufferClass != NULL && (*env)->IsInstanceOf(env, buffer, intBufferClass);

    jobject stream = openAsset(env, assets, path);
    if (stream == NULL) return;
    if (pixelBuffer) loadPixels(env, stream, address, capacity * 4);
    else loadBytes(env, stream, address, capacity);
    closeStream(env, stream);
}
