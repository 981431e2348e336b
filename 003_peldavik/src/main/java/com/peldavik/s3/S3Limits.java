package com.peldavik.s3;

import com.google.common.base.Charsets;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;

import java.util.concurrent.TimeUnit;

/**
 * Various settings regarding limits in the S3 implementation
 */
public abstract class S3Limits {

  /**
   * Maximum number of parts allowed for a multipart upload
   */
  public static final IntegerConstant maxMultipartParts = new IntegerConstant("peldavik.s3.multipart.max.number", 10000);

  /**
   * Maximum size for headers in bytes
   */
  public static final LongConstant maxHeaderBytes = new LongConstant("peldavik.s3.header.limit.bytes", 8192);

  /**
   * Maximum number of user metadata bytes
   */
  public static final LongConstant maxUserMetadataBytes = new LongConstant("peldavik.s3.userMetadata.limit.bytes", 2048);

  /**
   * Maximum content length
   */
  public static final LongConstant maxContentLength = new LongConstant("peldavik.s3.max.content.length", Integer.MAX_VALUE);

  /**
   * Minimum amount of time in seconds a signature may be valid
   */
  public static final IntegerConstant minSignatureExpireSeconds = new IntegerConstant("peldavik.s3.min.signatureExpire.seconds", 1);

  /**
   * Maximum amount of time in seconds a signature may be valid
   */
  public static final IntegerConstant maxSignatureExpireSeconds = new IntegerConstant("peldavik.s3.max.signatureExpire.seconds", 60 * 60 * 24 * 7);

  /**
   * Maximum number of grants allowed for a bucket's ACL
   */
  public static final IntegerConstant maxGrantCount = new IntegerConstant("peldavik.s3.max.grantCount", 100);

  /**
   * Maximum size of an object that can be copied within a single CopyObject API call
   */
  public static final LongConstant maxCopyObjectSize = new LongConstant("peldavik.s3.max.copyObject.size", 5_368_709_120L);

  /**
   * Keep-alive period for long-running requests
   */
  public static final TimeConstant keepAlivePeriod = new TimeConstant("peldavik.s3.keepAlivePeriod", 11, TimeUnit.SECONDS);

  /**
   * Newline bytes
   */
  public static final byte[] newline = "\n".getBytes(Charsets.UTF_8);

  /**
   * Enables HTTP 102 keep-alive responses
   */
  public static final BooleanConstant keepAlive102 = new BooleanConstant("peldavik.s3.102KeepAlive", false);

  /**
   * Maximum number of objects/keys that can be listed via the S3 API
   */
  public static final IntegerConstant listingLimit = new IntegerConstant("peldavik.s3.listingLimit", 1_000);

  /**
   * Request timeout for asynchronous requests
   */
  public static final TimeConstant asyncRequestTimeout = new TimeConstant("s3.jetty.asyncRequest.timeout", 30, TimeUnit.SECONDS);

  /**
   * If the size of a file is below this threshold, it is processed sequentially
   */
  public static final LongConstant sequentialUploadThreshold = new LongConstant("peldavik.s3.upload.sequentialProcessingSizeThreshold", 1024 * 1024);

  /**
   * Number of threads of the upload thread pool
   */
  public static final IntegerConstant uploadThreads = new IntegerConstant("peldavik.s3.upload.numThreads", CpuPinning.getAvailableCores().length * 2);

  /**
   * Maximum number of upload bytes in flight
   */
  public static final LongConstant maxUploadBytesInFlight = new LongConstant("peldavik.s3.upload.maxBytesInFlight", 0);

  /**
   * Maximum number of download bytes in flight
   */
  public static final LongConstant maxDownloadBytesInFlight = new LongConstant("peldavik.s3.download.maxBytesInFlight", 0);

  /**
   * This class holds only static constants, read through their get() methods. Being abstract with
   * a private constructor, it is never instantiated. The default for uploadThreads is computed
   * once, when the class loads, from the cores available at that time. The default for
   * maxContentLength also sets Jetty's form content limit.
   */
  private S3Limits() {
  }
}
