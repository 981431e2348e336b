/*
 * Stand-in for the client half of the native library "bridgejni" that com.peldavik.client
 * (JniAdapterBridge, ClientLibrary) loads; the original client library is outside code and not
 * available here. This file is only glue: each native of JniAdapterBridge calls the static Java
 * method of the same name and signature in com.peldavik.client.NativeClientAdapter (stubs/client/java),
 * which does the work with the project's own RPC clients. Results, -errno values and exceptions
 * pass through unchanged.
 * Built into the same libbridgejni.so as stubs/bridge/bridgejni.c (pom.xml, exec-maven-plugin
 * "bridge-native").
 */
#include <jni.h>

#define FN(name) JNICALL Java_com_peldavik_client_JniAdapterBridge_##name
/* Returns from the native what the Java method returns; 0 (with the Java error pending) if the
   adapter class or method is missing. */
#define CALL(type, kind, name, sig, ...) \
  jmethodID m = method(env, name, sig); \
  if (m == NULL) return (type) 0; \
  return (type) (*env)->CallStatic##kind##Method(env, adapter_cls, m, __VA_ARGS__)
#define CALL_VOID(name, sig, ...) \
  jmethodID m = method(env, name, sig); \
  if (m != NULL) (*env)->CallStaticVoidMethod(env, adapter_cls, m, __VA_ARGS__)

static jclass adapter_cls;

/* The Java adapter, found through the loader of JniAdapterBridge (the caller). */
static jclass adapter_class(JNIEnv *env) {
  if (adapter_cls == NULL) {
    jclass cls = (*env)->FindClass(env, "com/peldavik/client/NativeClientAdapter");
    if (cls != NULL) adapter_cls = (jclass) (*env)->NewGlobalRef(env, cls);
  }
  return adapter_cls;
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
  if (adapter_class(env) == NULL) return NULL;
  return (*env)->GetStaticMethodID(env, adapter_cls, name, sig);
}

JNIEXPORT jlong FN(createAdapter)(JNIEnv *env, jclass c, jobjectArray a0, jobjectArray a1, jint a2, jboolean a3, jbyteArray a4) {
  CALL(jlong, Long, "createAdapter", "([Ljava/lang/String;[Ljava/lang/String;IZ[B)J", a0, a1, a2, a3, a4);
}

JNIEXPORT jboolean FN(releaseAdapter)(JNIEnv *env, jclass c, jlong a0) {
  CALL(jboolean, Boolean, "releaseAdapter", "(J)Z", a0);
}

JNIEXPORT jstring FN(getVolumeName)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jstring a3) {
  CALL(jstring, Object, "getVolumeName", "(JI[BLjava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3);
}

JNIEXPORT jstring FN(resolveVolumeUuid)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jstring a3) {
  CALL(jstring, Object, "resolveVolumeUuid", "(JI[BLjava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3);
}

JNIEXPORT jstring FN(resolveVolumeTenantId)(JNIEnv *env, jclass c, jlong a0, jint a1, jstring a2) {
  CALL(jstring, Object, "resolveVolumeTenantId", "(JILjava/lang/String;)Ljava/lang/String;", a0, a1, a2);
}

JNIEXPORT jstring FN(clientUuid)(JNIEnv *env, jclass c, jlong a0) {
  CALL(jstring, Object, "clientUuid", "(J)Ljava/lang/String;", a0);
}

JNIEXPORT jint FN(mkdir)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jint a4) {
  CALL(jint, Int, "mkdir", "(JI[B[BI)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(rmdir)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3) {
  CALL(jint, Int, "rmdir", "(JI[B[B)I", a0, a1, a2, a3);
}

JNIEXPORT jint FN(rmdirByParentAndName)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jlong a4, jbyteArray a5) {
  CALL(jint, Int, "rmdirByParentAndName", "(JI[B[BJ[B)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint FN(readdir)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jint a5, jint a6, jboolean a7, jboolean a8, jboolean a9, jboolean a10, jobject a11) {
  CALL(jint, Int, "readdir", "(JI[B[B[BIIZZZZLjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11);
}

JNIEXPORT jint FN(rename)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4) {
  CALL(jint, Int, "rename", "(JI[B[B[B)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(conditionalRename)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jstring a3, jlong a4, jbyteArray a5, jlong a6, jbyteArray a7, jboolean a8, jlong a9, jlong a10, jboolean a11, jboolean a12) {
  CALL(jint, Int, "conditionalRename", "(JI[BLjava/lang/String;J[BJ[BZJJZZ)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12);
}

JNIEXPORT jint FN(link)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4) {
  CALL(jint, Int, "link", "(JI[B[B[B)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(symlink)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4) {
  CALL(jint, Int, "symlink", "(JI[B[B[B)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(unlink)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3) {
  CALL(jint, Int, "unlink", "(JI[B[B)I", a0, a1, a2, a3);
}

JNIEXPORT jint FN(conditionalUnlink)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jstring a3, jlong a4, jbyteArray a5, jlong a6, jlong a7, jboolean a8) {
  CALL(jint, Int, "conditionalUnlink", "(JI[BLjava/lang/String;J[BJJZ)I", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint FN(deleteFileData)(JNIEnv *env, jclass c, jlong a0, jint a1, jstring a2, jbyteArray a3) {
  CALL(jint, Int, "deleteFileData", "(JILjava/lang/String;[B)I", a0, a1, a2, a3);
}

JNIEXPORT jint FN(open)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jint a4, jobject a5, jboolean a6, jboolean a7, jbyteArray a8, jboolean a9) {
  CALL(jint, Int, "open", "(JI[B[BILjava/nio/ByteBuffer;ZZ[BZ)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jint FN(openById)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jstring a3, jlong a4, jint a5, jlong a6, jboolean a7, jboolean a8, jboolean a9, jobject a10, jbyteArray a11, jboolean a12, jint a13) {
  CALL(jint, Int, "openById", "(JI[BLjava/lang/String;JIJZZZLjava/nio/ByteBuffer;[BZI)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13);
}

JNIEXPORT jlong FN(create)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jint a4, jint a5, jlong a6, jbyteArray a7) {
  CALL(jlong, Long, "create", "(JI[B[BIIJ[B)J", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint FN(read)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2, jlong a3, jint a4, jobject a5) {
  CALL(jint, Int, "read", "(JIJJILjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint FN(nativeWrite)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2, jlong a3, jobject a4, jlong a5, jlong a6) {
  CALL(jint, Int, "nativeWrite", "(JIJJLjava/nio/ByteBuffer;JJ)I", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint FN(nativeCatchUp)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2, jlong a3, jintArray a4) {
  CALL(jint, Int, "nativeCatchUp", "(JIJJ[I)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(rebuildObject)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2, jlong a3, jlong a4, jintArray a5) {
  CALL(jint, Int, "rebuildObject", "(JIJJJ[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint FN(rebuildStripes)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2, jlong a3, jintArray a4) {
  CALL(jint, Int, "rebuildStripes", "(JIJJ[I)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(checkConsistencyAndRepair)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2, jlong a3, jobject a4) {
  CALL(jint, Int, "checkConsistencyAndRepair", "(JIJJLjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(getRebuildState)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2, jlong a3, jobject a4) {
  CALL(jint, Int, "getRebuildState", "(JIJJLjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT void FN(getRebuildStateAsync)(JNIEnv *env, jclass c, jlong a0, jbyteArray a1, jlong a2, jobject a3) {
  CALL_VOID("getRebuildStateAsync", "(J[BJLcom/peldavik/client/JniCallback;)V", a0, a1, a2, a3);
}

JNIEXPORT jlong FN(validateFileSize)(JNIEnv *env, jclass c, jlong a0, jint a1, jlong a2) {
  CALL(jlong, Long, "validateFileSize", "(JIJ)J", a0, a1, a2);
}

JNIEXPORT void FN(validateFileSizeAsync)(JNIEnv *env, jclass c, jlong a0, jbyteArray a1, jobject a2) {
  CALL_VOID("validateFileSizeAsync", "(J[BLcom/peldavik/client/JniCallback;)V", a0, a1, a2);
}

JNIEXPORT jint FN(close)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jlong a3) {
  CALL(jint, Int, "close", "(JI[BJ)I", a0, a1, a2, a3);
}

JNIEXPORT jint FN(getXattr)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jstring a4, jobject a5) {
  CALL(jint, Int, "getXattr", "(JI[B[BLjava/lang/String;Ljava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint FN(setXattr)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4) {
  CALL(jint, Int, "setXattr", "(JI[B[B[B)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(getAttr)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jboolean a4, jboolean a5, jboolean a6, jobject a7) {
  CALL(jint, Int, "getAttr", "(JI[B[BZZZLjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint FN(getAttrById)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jstring a3, jlong a4, jobject a5) {
  CALL(jint, Int, "getAttrById", "(JI[BLjava/lang/String;JLjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint FN(chown)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jstring a4, jstring a5) {
  CALL(jint, Int, "chown", "(JI[B[BLjava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint FN(setAcl)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4) {
  CALL(jint, Int, "setAcl", "(JI[B[B[B)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint FN(getAcl)(JNIEnv *env, jclass c, jlong a0, jint a1, jbyteArray a2, jbyteArray a3, jobject a4) {
  CALL(jint, Int, "getAcl", "(JI[B[BLjava/nio/ByteBuffer;)I", a0, a1, a2, a3, a4);
}
