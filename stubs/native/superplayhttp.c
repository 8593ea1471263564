/*
 * Stand-in for the game's native side of the HTTP bridge (libsuperplayhttp, not part of this
 * project). It implements BridgeEntry's four callbacks and consumes what it receives the way the
 * game's code would: it copies each callback's values and bytes, one line per callback, to the file
 * named by SUPERPLAYHTTP_OUT (standard output when unset), so a run can read them:
 *   headers <handle> <request> <status> <expectedBodyLength> <isBodyDecoded> <header block hex> <protocol>
 *   body <handle> <request> <length> <bytes hex>
 *   complete <handle> <request>
 *   error <handle> <request> <errorCode> <failureReason> <detail hex>
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t out_lock = PTHREAD_MUTEX_INITIALIZER;

static FILE *open_out(void) {
    const char *path = getenv("SUPERPLAYHTTP_OUT");
    return path ? fopen(path, "a") : stdout;
}

static void close_out(FILE *out) {
    if (out != stdout) fclose(out); else fflush(out);
}

static void write_hex(FILE *out, const unsigned char *bytes, jlong length) {
    if (bytes == NULL || length <= 0) { fputc('-', out); return; }
    for (jlong i = 0; i < length; i++) fprintf(out, "%02x", bytes[i]);
}

static const unsigned char *address(JNIEnv *env, jobject buffer) {
    return buffer ? (const unsigned char *) (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

JNIEXPORT void JNICALL Java_com_beltaria_http_BridgeEntry_onHeaders(
        JNIEnv *env, jclass cls, jlong handle, jlong request_id, jint status, jobject block,
        jint header_length, jint protocol_length, jlong expected_body_length, jboolean is_body_decoded) {
    const unsigned char *bytes = address(env, block);
    pthread_mutex_lock(&out_lock);
    FILE *out = open_out();
    if (out) {
        fprintf(out, "headers %lld %lld %d %lld %d ", (long long) handle, (long long) request_id, status,
                (long long) expected_body_length, is_body_decoded ? 1 : 0);
        write_hex(out, bytes, header_length);
        fputc(' ', out);
        if (bytes && protocol_length > 0) fwrite(bytes + header_length, 1, (size_t) protocol_length, out);
        else fputc('-', out);
        fputc('\n', out);
        close_out(out);
    }
    pthread_mutex_unlock(&out_lock);
}

JNIEXPORT void JNICALL Java_com_beltaria_http_BridgeEntry_onBody(
        JNIEnv *env, jclass cls, jlong handle, jlong request_id, jobject chunk, jint length) {
    const unsigned char *bytes = address(env, chunk);
    pthread_mutex_lock(&out_lock);
    FILE *out = open_out();
    if (out) {
        fprintf(out, "body %lld %lld %d ", (long long) handle, (long long) request_id, length);
        write_hex(out, bytes, length);
        fputc('\n', out);
        close_out(out);
    }
    pthread_mutex_unlock(&out_lock);
}

JNIEXPORT void JNICALL Java_com_beltaria_http_BridgeEntry_onComplete(
        JNIEnv *env, jclass cls, jlong handle, jlong request_id, jobject block, jint protocol_length) {
    pthread_mutex_lock(&out_lock);
    FILE *out = open_out();
    if (out) {
        fprintf(out, "complete %lld %lld\n", (long long) handle, (long long) request_id);
        close_out(out);
    }
    pthread_mutex_unlock(&out_lock);
}

JNIEXPORT void JNICALL Java_com_beltaria_http_BridgeEntry_onError(
        JNIEnv *env, jclass cls, jlong handle, jlong request_id, jint error_code, jint failure_reason,
        jobject detail, jint detail_length) {
    const unsigned char *bytes = address(env, detail);
    pthread_mutex_lock(&out_lock);
    FILE *out = open_out();
    if (out) {
        fprintf(out, "error %lld %lld %d %d ", (long long) handle, (long long) request_id, error_code, failure_reason);
        write_hex(out, bytes, detail_length);
        fputc('\n', out);
        close_out(out);
    }
    pthread_mutex_unlock(&out_lock);
}
