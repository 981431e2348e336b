package com.peldavik.api.supportdump;

import java.io.File;

/**
 * The dump file of one service and the answer of its upload (0 when it was not uploaded).
 */
public class ServiceDumpResult {
  private final File dumpFile;
  private final int s3UploadResponseCode;

  ServiceDumpResult(File dumpFile, int s3UploadResponseCode) {
    this.dumpFile = dumpFile;
    this.s3UploadResponseCode = s3UploadResponseCode;
  }

  public File getDumpFile() {
    return dumpFile;
  }

  public int getS3UploadResponseCode() {
    return s3UploadResponseCode;
  }
}
