package com.peldavik.bridge;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.StampedLock;

/** Computation of CRC32 (iSCSI) from a native code implementation. */
public class NativeCrc {
  static {
    NativeLibraryLoader.load("bridgejni");
  }

  // static lock and zero crc map for zeroCrc(int len)
  private static StampedLock LOCK = new StampedLock();
  /**
   * TreeMap is not thread-safe, so every access goes through LOCK: the read lock for lookups and
   * the write lock for inserts.
   */
  private static Map zeroCrcCache = new TreeMap();

  public static int defaultSeed = 0;

  private static native int computeCrc32iScsi(ByteBuffer buffer, long bufPos, long len);

  private static native int updateCrc32iScsi(int crc, ByteBuffer buffer, long bufPos, long len);

  private static native int computeCrc32iScsiForByteArray(byte[] buffer, long bufPos, long len);

  private static native int updateCrc32iScsiForByteArray(
      int crc, byte[] buffer, long bufPos, long len);

  private static native int computeCrc32iScsiWithPadding(
      ByteBuffer buffer, long padding, long bufPos, long limit);

  private static native int computeCrc32iScsiWithPaddingForByteArray(
      byte[] buffer, long padding, long bufPos, long limit);

  /**
   * Compute CRC for the remaining bytes of the buffer's position range {@literal [position, limit[}
   * and advances the position to the buffer's limit.
   */
  public static int computeCrc(ByteBuffer buffer) {
    int crc;
    // Heap buffers pass their backing array. arrayOffset is added because position and limit are
    // relative to the buffer's slice, e.g. offset 16, position 0 and limit 100 cover array indices
    // 16 to 116.
    if (buffer.isDirect()) {
      // The range is passed as a start and an end index, not as a start and a length.
      crc = computeCrc32iScsi(buffer, buffer.position(), buffer.limit());
    } else {
      assert buffer.hasArray();
      int offset = buffer.arrayOffset();
      crc =
          computeCrc32iScsiForByteArray(
              buffer.array(), buffer.position() + offset, buffer.limit() + offset);
    }
    buffer.position(buffer.limit());
    return crc;
  }

  /** Incremental computation, advances the position to the buffer's limit. */
  public static int updateCrc(int crc, ByteBuffer buffer) {
    int crc32;
    if (buffer.isDirect()) {
      // crc is the value from an earlier computeCrc or updateCrc call, and the computation
      // continues from it.
      crc32 = updateCrc32iScsi(crc, buffer, buffer.position(), buffer.limit());
    } else {
      assert buffer.hasArray();
      int offset = buffer.arrayOffset();
      crc32 =
          updateCrc32iScsiForByteArray(
              crc, buffer.array(), buffer.position() + offset, buffer.limit() + offset);
    }
    buffer.position(buffer.limit());
    return crc32;
  }
  /**
   * Compute CRC for the range {@literal [offset, offset + len[} of the buffer.
   *
   * <p>This method does NOT advance the position of the buffer!
   *
   * @param buffer the buffer to compute
   * @param offset the offset of the desired value
   * @param len the length of the desired value
   * @return the crc32 value
   */
  public static int computeCrcRange(ByteBuffer buffer, int offset, int len) {
    assert offset >= 0;
    assert len >= 0;
    // offset counts from index 0, not from position; position and limit stay unchanged.
    assert buffer.limit() >= offset + len;

    if (buffer.isDirect()) {
      return computeCrc32iScsi(buffer, offset, offset + len);
    }
    assert buffer.hasArray();
    int bufpos0 = buffer.arrayOffset();
    return computeCrc32iScsiForByteArray(
        buffer.array(), bufpos0 + offset, bufpos0 + offset + len);
  }

  /**
   * Compute the CRC of the contents advancing the position of the input "buffer" directly,
   * assuming zero padding.
   *
   * @param buffer the buffer to compute
   * @param rightPadding logical zero padding
   * @return the crc32 value
   */
  public static int computeCrcWithPadding(ByteBuffer buffer, long rightPadding) {
    int crc;
    if (buffer.isDirect()) {
      crc = computeCrc32iScsiWithPadding(buffer, rightPadding, buffer.position(), buffer.limit());
    } else {
      assert buffer.hasArray();
      int bsOffset = buffer.arrayOffset();
      crc =
          computeCrc32iScsiWithPaddingForByteArray(
              buffer.array(), rightPadding, buffer.position() + bsOffset, buffer.limit() + bsOffset);
    }
    buffer.position(buffer.limit());
    return crc;
  }

  /**
   * Compute CRC for the data chunk at "index" in a buffer where chunks are placed at fixed
   * intervals, defined by "stride". The chunk is zero padded to the stride length. The position
   * and limit of the buffer are left unchanged.
   */
  public static int computeCrcWithPaddingStride(
      int index, int size, int stride, ByteBuffer buffer) {
    assert size > 0;
    // Example: position 0, limit 10, stride 4, size 4, index 2. Then start is 8 and end 12 exceeds
    // the limit, so size becomes 10 % 4 = 2 and the 2 missing bytes count as zero padding.
    int start = buffer.position() + (index * stride);
    int end = start + size;
    if (end > buffer.limit()) {
      size = buffer.remaining() % stride;
      end = start + size;
    }
    int pos0 = buffer.position();
    int limit0 = buffer.limit();
    int rc = 0;
    if (buffer.isDirect()) {
      rc = computeCrc32iScsiWithPadding(buffer, stride - size, start, end);
    } else {
      assert buffer.hasArray();
      rc =
          computeCrc32iScsiWithPaddingForByteArray(
              buffer.array(), stride - size, start + buffer.arrayOffset(), end + buffer.arrayOffset());
    }
    buffer.position(pos0);
    buffer.limit(limit0);
    return rc;
  }

  /** CRC of len zero bytes, cached per length. */
  public static int zeroCrc(int len) {
    long stamp = LOCK.readLock();
    Integer zerocrc = (Integer) zeroCrcCache.get(len);
    LOCK.unlockRead(stamp);
    // Two threads that miss the same length both compute and store the same value, so the second
    // put is harmless.
    if (zerocrc != null) {
      return zerocrc;
    }

    ByteBuffer zeroBuffer = ByteBuffer.allocateDirect(len);
    // direct buffers are already zeroed
    while (zeroBuffer.hasRemaining()) {
      zeroBuffer.put((byte) 0);
    }
    zeroBuffer.flip();

    int crc = NativeCrc.computeCrc32iScsi(zeroBuffer, 0, len);
    stamp = LOCK.writeLock();
    zeroCrcCache.put(len, crc);
    LOCK.unlockWrite(stamp);
    return crc;
  }
}
