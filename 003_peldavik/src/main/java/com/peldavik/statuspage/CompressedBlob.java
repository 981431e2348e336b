/*
 * Holds a byte array together with a length that is stored separately. Both are returned just as
 * they were passed to the constructor.
 */
package com.peldavik.statuspage;

public class CompressedBlob {
  private int length;
  private byte[] data;

  public CompressedBlob(int length, byte[] data) {
    this.length = length;
    this.data = data;
  }

  public int getLength() {
    return length;
  }

  public byte[] getData() {
    return data;
  }
}
