/*
 * Creates MD5 digests for uploads, choosing by declared size. At or below
 * S3Limits.sequentialUploadThreshold it returns a plain SyncDigest; above it, the same kind of
 * digest is wrapped in AsyncDigestStream on the shared executor.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.bridge.NativeMD5;
import com.peldavik.monitoring.metrics.HistogramMetric;
import com.peldavik.s3.S3Limits;

import java.util.concurrent.ExecutorService;

public class DigestFactory {

  /**
   * Shared with AsyncDigestStream, which times its waits for hash tasks here.
   */
  final static HistogramMetric hashLatencyMetric =
      new HistogramMetric(
          "/s3/object/hashing/latency",
          "Total latency of hashing objects",
          HistogramMetric.DEFAULT_BUCKETS);

  private final ExecutorService executor;


  public DigestFactory(ExecutorService executor) {
    this.executor = executor;
  }


  public DigestStream createDigest(long fileSize) {

    DigestStream digestStream;
    final SyncDigest syncDigest = new SyncDigest(new NativeMD5());
    if (fileSize <= S3Limits.sequentialUploadThreshold.get()) {
      digestStream = syncDigest;
    } else {
      digestStream = new AsyncDigestStream(executor, syncDigest);
    }

    return digestStream;
  }
}
