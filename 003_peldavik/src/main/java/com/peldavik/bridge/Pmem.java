package com.peldavik.bridge;

import java.nio.ByteBuffer;

/**
 * All methods are native and need bridgejni, which the static initializer loads. putNoDrain leaves
 * writes pending; call drain() afterwards for them to complete.
 */
public class Pmem {
  static {
    // Loading native library
    NativeLibraryLoader.load("bridgejni");
  }

  /** Do we have pmem support? */
  public static native boolean hasPmemSupport();

  /** Is the given buffer range persistent memory? */
  public static native boolean isPmem(ByteBuffer byteBuffer, long addr);

  /** Drain pending writes. */
  public static native void drain();

  /** Persist the data range. */
  public static native void persist(ByteBuffer byteBuffer, long addr, long len);

  /** Copy data into the persistent buffer and persist it. */
  public static native void putPersist(ByteBuffer byteBuffer, long addr, ByteBuffer buffer, long bufPos, long len);

  /** Copy data into the persistent buffer without draining. */
  public static native void putNoDrain(ByteBuffer byteBuffer, long addr, ByteBuffer buffer, long bufPos, long len);
}
