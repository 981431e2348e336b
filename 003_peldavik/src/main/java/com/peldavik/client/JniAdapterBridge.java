/*
 * Declares the native entry points of the bridge, bound through JNI to the library loaded when the
 * class is first initialized. createAdapter returns a long adapter handle that every other method
 * takes as its first argument, and releaseAdapter takes that same handle. Apart from that pair,
 * each method that takes an int also takes a process value in second place, and most return an
 * int. The two async methods take a JniCallback and return nothing.
 */
package com.peldavik.client;

import com.peldavik.bridge.NativeLibraryLoader;

import java.nio.ByteBuffer;

class JniAdapterBridge {
  static {
    // Runs once, when the class is initialized; if load throws, initialization fails and later
    // uses of the class get NoClassDefFoundError.
    NativeLibraryLoader.load("bridgejni");
  }

  /**
   * The returned long is the adapter handle the caller keeps and passes to every other method.
   */
  static native long createAdapter(
      String[] mrcServiceUuids,
      String[] mrcAddresses,
      int requestTimeout,
      boolean verifyServerId,
      byte[] clientUuid);

  /**
   * Takes the handle from createAdapter and reports its outcome as a boolean.
   */
  static native boolean releaseAdapter(long adapter);

  /**
   * These three resolvers return a String rather than an int.
   */
  static native String getVolumeName(long adapter, int process, byte[] data, String string);

  static native String resolveVolumeUuid(long adapter, int process, byte[] data, String string);

  static native String resolveVolumeTenantId(long adapter, int process, String string);

  /**
   * Takes only the adapter handle, with no process value.
   */
  static native String clientUuid(long adapter);

  static native int mkdir(
      long adapter, int process, byte[] data, byte[] data2, int acl);

  static native int rmdir(
      long adapter, int process, byte[] data, byte[] data2);

  static native int rmdirByParentAndName(
      long adapter,
      int process,
      byte[] data,
      byte[] parentObjectId,
      long parentFileId,
      byte[] name);

  static native int readdir(
      long adapter,
      int process,
      byte[] data,
      byte[] data2,
      byte[] data3,
      int flags,
      int offset,
      boolean includeParent,
      boolean includeChild,
      boolean fileflags,
      boolean write,
      ByteBuffer destBuf);

  static native int rename(
      long adapter,
      int process,
      byte[] data,
      byte[] data2,
      byte[] data3);

  static native int conditionalRename(
      long adapter,
      int process,
      byte[] data,
      String volume,
      long fileId,
      byte[] parentObjectId,
      long parentId,
      byte[] oldName,
      boolean newOid,
      long name,
      long ignoreType,
      boolean zero,
      boolean one);

  static native int link(
      long adapter, int process, byte[] data, byte[] data2, byte[] data3);

  static native int symlink(
      long adapter, int process, byte[] data, byte[] data2, byte[] data3);

  static native int unlink(
      long adapter, int process, byte[] data, byte[] data2);

  static native int conditionalUnlink(
      long adapter,
      int process,
      byte[] data,
      String volume,
      long fileId,
      byte[] parentObjectId,
      long offset,
      long val,
      boolean zero);

  static native int deleteFileData(
      long adapter, int process, String volume, byte[] oid);

  static native int open(
      long adapter,
      int process,
      byte[] data,
      byte[] fileId,
      int size,
      ByteBuffer server,
      boolean offset,
      boolean oid,
      byte[] zero,
      boolean flags);

  static native int openById(
      long adapter,
      int process,
      byte[] data,
      String volume,
      long fileId,
      int size,
      long val,
      boolean b0,
      boolean b1,
      boolean write,
      ByteBuffer serverList,
      byte[] oid,
      boolean target,
      int acl);

  /**
   * Unlike most of the others here, returns a long rather than an int.
   */
  static native long create(
      long adapter,
      int process,
      byte[] data,
      byte[] path,
      int parentFid,
      int uid,
      long gid,
      byte[] access);

  /**
   * Takes the caller's ByteBuffer in last place; the Java side passes the buffer itself, not a
   * copy.
   */
  static native int read(
      long adapter, int process, long fileId, long target, int byteId, ByteBuffer volumeName);

  static native int nativeWrite(
      long adapter,
      int process,
      long data,
      long fileNo,
      ByteBuffer flags,
      long size,
      long set);

  /**
   * These two take an int array in last place alongside the numeric arguments.
   */
  static native int nativeCatchUp(
      long adapter, int process, long fileOffset, long value, int[] value2);

  static native int rebuildObject(
      long adapter, int process, long fileId, long size, long offset, int[] value);

  static native int rebuildStripes(
      long adapter, int process, long fileId, long size, int[] value);

  static native int checkConsistencyAndRepair(
      long adapter, int process, long value, long pos, ByteBuffer size);

  static native int getRebuildState(
      long adapter, int process, long value, long pos, ByteBuffer size);

  /**
   * Returns void; the JniCallback parameter is the route by which a result can reach Java.
   */
  static native void getRebuildStateAsync(
      long adapter, byte[] cookie, long other, JniCallback callback);

  /**
   * Synchronous counterpart of validateFileSizeAsync, returning a long.
   */
  static native long validateFileSize(long adapter, int process, long fileId);

  /**
   * Takes a cookie byte array and a JniCallback instead of returning a result.
   */
  static native void validateFileSizeAsync(
      long adapter, byte[] cookie, JniCallback callback);

  /**
   * Takes a file id as bytes plus a long value.
   */
  static native int close(long adapter, int process, byte[] fileId, long value);

  static native int getXattr(
      long adapter,
      int process,
      byte[] data,
      byte[] data2,
      String key,
      ByteBuffer value);

  static native int setXattr(
      long adapter,
      int process,
      byte[] data,
      byte[] data2,
      byte[] keyValue);

  static native int getAttr(
      long adapter,
      int process,
      byte[] data,
      byte[] parentId,
      boolean symlink,
      boolean both,
      boolean metadataChecksum,
      ByteBuffer statRet);

  static native int getAttrById(
      long adapter,
      int process,
      byte[] data,
      String volume,
      long oid,
      ByteBuffer attrBuffer);

  static native int chown(
      long adapter, int process, byte[] data, byte[] data2, String user, String group);

  static native int setAcl(
      long adapter, int process, byte[] data, byte[] parentId, byte[] access);

  static native int getAcl(
      long adapter, int process, byte[] data, byte[] parentId, ByteBuffer access);
}
