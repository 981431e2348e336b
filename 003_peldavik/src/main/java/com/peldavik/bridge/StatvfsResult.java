package com.peldavik.bridge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatvfsResult {
  public final long totalBytes;
  public final long availableBytes;
  public final long totalInodes;
  public final long freeInodes;

  /**
   * Reads the first 11 of the 14 little-endian longs in statvfs member order. Skipped fields must
   * still be read so that later fields keep their positions.
   */
  StatvfsResult(byte[] buf) {
    ByteBuffer bb = ByteBuffer.wrap(buf);
    bb.order(ByteOrder.LITTLE_ENDIAN);

    long f_bsize = bb.getLong(); /* Filesystem block size */
    long f_frsize = bb.getLong(); /* Fragment size */
    long f_blocks = bb.getLong(); /* Size of filesystem in f_frsize units */
    bb.getLong(); /* Number of free blocks */
    long f_bavail = bb.getLong(); /* Number of free blocks for
                                            unprivileged users */

    long f_files = bb.getLong(); /* Number of inodes */
    bb.getLong(); /* Number of free inodes */
    long f_favail = bb.getLong(); /* Number of free inodes for
                                            unprivileged users */

    bb.getLong(); /* Filesystem ID */
    bb.getLong(); /* Mount flags of filesystem */
    bb.getLong(); /* Maximum filename length */

    // The total uses f_frsize and the available space uses f_bsize, e.g. 4096 × 1000 blocks gives
    // 4,096,000 bytes.
    this.totalBytes = f_frsize * f_blocks;
    this.availableBytes = f_bsize * f_bavail;
    this.totalInodes = f_files;
    this.freeInodes = f_favail;
  }
}
