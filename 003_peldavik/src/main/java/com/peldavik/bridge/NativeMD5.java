package com.peldavik.bridge;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Incremental MD5 of a sequence of buffers (one instance per digest, not thread-safe). */
public class NativeMD5 {
  private final MessageDigest digest;

  public NativeMD5() {
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Adds the remaining bytes of the buffer and advances its position to the limit. */
  public void updateMd5(ByteBuffer buffer) {
    digest.update(buffer);
  }

  /** The 16 byte digest of everything added; starts a new digest. */
  public byte[] compute() {
    return digest.digest();
  }
}
