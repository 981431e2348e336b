/*
 * Feeds upload buffers into a native MD5 state and computes the digest once. Each update, the
 * final computation, and the whole span from construction to digest are timed with the shared
 * latency tracker.
 */
package com.peldavik.s3.upload;

import com.peldavik.bridge.NativeMD5;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.backend.filesystem.Hasher;

/**
 * Computes the MD5 digest of an uploaded object's buffers and records the latency of each step.
 */
class Md5Digester implements Hasher {
   private final NativeMD5     md5;
   private final LatencyTimer  scope;
   private volatile boolean closed;

   Md5Digester(NativeMD5 md5) {
      this.md5 = md5;
      // This lifetime timer is stopped only when digest() runs, including through close().
      this.scope = Md5StateFactory.latencyTracker.startTimer();
   }

   @Override
   public void update(ReusableBuffer buffer) {
      if (buffer == null) return;
      LatencyTimer t = Md5StateFactory.latencyTracker.startTimer();
      try {
         // A read-only view has its own position, so hashing leaves the caller's buffer position
         // unchanged.
         md5.updateMd5(buffer.getBuffer().asReadOnlyBuffer());
      } finally {
         t.record(MetricOperation.PUT.toString());
      }
   }

   @Override
   public byte[] digest() {
      assert !closed;
      // Set before computing, so close() after digest() does not compute again.
      closed = true;
      LatencyTimer t = Md5StateFactory.latencyTracker.startTimer();
      try {
         return md5.compute();
      } finally {
         t.record(MetricOperation.HASH.toString());
         scope.stop();
      }
   }

   @Override
   public void close() {
      if (!closed) {
         digest(); // finishes the digest if it was never requested
      }
   }

}
