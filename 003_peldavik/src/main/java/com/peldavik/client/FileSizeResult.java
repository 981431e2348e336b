/*
 * Immutable holder of a file size and whether it was validated, built only through its private
 * constructor.
 */
package com.peldavik.client;

public class FileSizeResult {
  private final long fileSize;
  private final boolean validated;

  private FileSizeResult(long fileSize, boolean validated) {
    this.fileSize = fileSize;
    this.validated = validated;
  }

  public long getFileSize() {
    return fileSize;
  }

  public boolean isValidated() {
    return validated;
  }
}
