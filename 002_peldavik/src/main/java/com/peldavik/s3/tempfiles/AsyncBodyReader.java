/*
 * Streams an upload request body from a non-blocking servlet input into pooled buffers. Each
 * filled or partly filled buffer goes to the digest first and then to the chunk sink. Servlet
 * callbacks drive readAvailable, which drains whatever is ready without blocking and then returns.
 * The shared finished flag makes completion or failure get reported once. At end of input or on
 * error, closeAll releases the sink, stream, digest and buffers, and the async context is
 * completed after the callback has been told the outcome.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.client.VolumeFileSystem;
import com.peldavik.foundation.ServiceException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.DistributionMetric;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.auth.NotReadyException;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Reads put requests from the servlet input stream while converting the data into
 * data blocks that are then passed to the writer for that upload or part of
 * upload, and to the digest.
 *
 * This allows to free the servlet thread while waiting for the next data to come in
 * from the network.
 */
public class AsyncBodyReader implements ReadListener {

  /**
   * Bucket boundaries in bytes for chunkSizeMetric, which records the size of every successful
   * read.
   */
  private final static long[] SIZE_BUCKETS = {0, 4096, 8192, 16384, 32768, 65536, 131072};

  final static private
  DistributionMetric chunkSizeMetric = new DistributionMetric(
      "/s3/chunk_read/size",
      "Total number of different chunk sizes read during async object/part puts.",
      SIZE_BUCKETS, Metrics$MetricDescription$Unit.BYTES);

  /** Buffer size in servlet input stream reads. */
  public final static int BUFFER_SIZE = 72 * 1024;

  /**
   * Two buffers alternate so the buffer just passed to the digest, which AsyncDigestStream may
   * still be hashing on another thread, is not refilled by the next round of reads.
   */
  private final static int BUFFER_COUNT = 2;



  private final AsyncContext asyncContext;
  private final ServletInputStream inputStream;
  private final AppendWriter chunkSink;
  private final DigestStream digestStream;
  /**
   * Staging array for each read call; it caps a single read at BUFFER_SIZE bytes before the data
   * is copied into the current pooled buffer.
   */
  private final byte[] readBuffer;
  /** Read buffers used in rotation; only the first one is allocated up front. */
  private final ReusableBuffer[] buffers;
  private final ResponseCallback callback;

  /**
   * Slot of buffers being filled; it cycles 0, 1, 0 after each non-empty fill.
   */
  private int currentIndex;

  // Set once the request has been completed or failed.
  private boolean finished = false;



  /** Registers itself as read listener of the input stream. */
  AsyncBodyReader(AuthContext request,
                  ServletInputStream inputStream,
                  AppendWriter chunkSink,
                  DigestStream digestStream,
                  ResponseCallback callback) {
    this.inputStream = inputStream;
    this.chunkSink = chunkSink;
    this.digestStream = digestStream;
    this.callback = callback;
    asyncContext = request.getAsyncContext();
    readBuffer = new byte[BUFFER_SIZE];
    long contentLength = request.getContentLength();
    // The first buffer is sized to the declared body when that is smaller than the pool maximum,
    // so a 10000 byte body gets a 10000 byte buffer; a length of zero or below falls back to the
    // maximum.
    int bufferSize = (int) (contentLength > 0
        ? Math.min(contentLength, VolumeFileSystem.maxBufferSize.get())
        : VolumeFileSystem.maxBufferSize.get());
    buffers = new ReusableBuffer[BUFFER_COUNT];
    // Only the first slot is allocated here; the second is taken from the pool, at full maximum
    // size, the first time the rotation reaches it.
    buffers[0] = BufferPool.allocate(bufferSize);
    // Registration comes last because the container may deliver callbacks as soon as the listener
    // is set, and they need every field in place.
    inputStream.setReadListener(this);
  }



  /**
   * Runs the same drain as onDataAvailable, so remaining bytes are consumed and the completion
   * branch in readAvailable fires.
   */
  @Override
  public void onAllDataRead() throws IOException {
    readAvailable();
  }



  @Override
  public void onDataAvailable() throws IOException {
    readAvailable();
  }



  /**
   * Synchronized so overlapping container callbacks and onError never fill the rotation or finish
   * the request concurrently. Each outer pass fills one pooled buffer and hands it on, until the
   * stream stops being ready or input ends.
   */
  private synchronized void readAvailable() throws IOException {

    ReusableBuffer buffer;

    int bytesRead = 0;
    // Sampled once; after this, readiness is only withdrawn by a NotReadyException from read.
    boolean isReady = inputStream.isReady();

    while ( isReady && bytesRead >= 0 ) {

      int bufferOffset = 0;
      buffer = buffers[currentIndex];

      // Each read is capped by both the staging array and the room left: with a capacity of
      // 100000, the first read asks for up to 73728 bytes and the next for up to 26272.
      while ( isReady && buffer.capacity() - bufferOffset > 0 ) {
        int bytesToRead = Math.min(readBuffer.length, buffer.capacity() - bufferOffset);

        // read returns -1 at the end of the stream. Where a read
        // operation would block, it throws a NotYetAvailableException.
        try {
          bytesRead = inputStream.read(readBuffer, 0, bytesToRead);
          if (bytesRead < 0) {
            // bytesRead stays negative, which also ends the outer loop and triggers completion
            // below.
            break;
          } else {
            chunkSizeMetric.record(bytesRead);
          }
        } catch (NotReadyException e) {
          // No more data available for now.
          isReady = false;
          // Skips the copy, because bytesRead still holds the previous count, and lets the loop
          // condition end this fill.
          continue;
        }

        buffer.put(readBuffer, 0, bytesRead);
        bufferOffset += bytesRead;
      }

      // A partly filled buffer is still passed on, so bytes are not held back while waiting for
      // more input; an empty one is kept for the next call.
      if (bufferOffset > 0) {
        buffer.flip();
        // The digest is updated before the append; with AsyncDigestStream this also waits for the
        // hash of the previous buffer, which is what lets the other slot be cleared below.
        digestStream.update(buffer);
        chunkSink.append(buffer);

        currentIndex = (currentIndex + 1) % buffers.length;
        if (buffers[currentIndex] == null) {
          buffers[currentIndex] =
              BufferPool.allocate(VolumeFileSystem.maxBufferSize.get());
        } else {
          // Reuses the older slot, whose hash finished during the update above.
          buffers[currentIndex].clear();
        }
      }
    }

    // Completes at most once, when the stream reports finished or a read hit end of input; a close
    // failure turns the outcome into an error response.
    if (!finished && (inputStream.isFinished() || bytesRead < 0) ) {
      finished = true;
      IOException failure = closeAll();
      if ( failure == null ) {
        callback.onComplete();
        asyncContext.complete();
      } else {
        fail(failure);
      }

    }
  }



  @Override
  public synchronized void onError(Throwable t) {
    if ( finished ) {
      return;
    }
    finished = true;
    IOException failure = closeAll();
    if (Logging.isDebug() && failure != null) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Closing resources in use failed %s", failure);
    }
    fail(t);
  }



  /**
   * Maps the failure to an S3 error: an S3Exception as is, a ServiceException converted, anything
   * else InternalError. The async context is completed even when sending the error response
   * throws.
   */
  private synchronized void fail(Throwable t) {
    S3Exception s3Failure;
    if (t instanceof S3Exception) {
      s3Failure = (S3Exception) t;
    } else if (t instanceof ServiceException) {
      s3Failure = S3Exception.from((ServiceException) t);
    } else {
      s3Failure = new S3Exception(S3ErrorCode.InternalError, t);
    }

    try {
      callback.onFailure(s3Failure);
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sending error response failed %s", e);
    }
    asyncContext.complete();
  }



  /**
   * Returns the first failure from closing the sink or flushing the digest, so the caller can
   * choose between success and error; a failed input stream close is only logged. The sink is
   * closed before the digest gets null, which for AsyncDigestStream waits for the last pending
   * hash.
   */
  private synchronized IOException closeAll() {

    IOException failure = null;
    ReusableBuffer[] bufferReference;

    try {
      chunkSink.close();
    } catch (IOException e) {
      failure = e;
    }

    try {
      inputStream.close();
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Closing the servlet input stream failed %s", e);
    }

    try {
      digestStream.update(null);
    } catch (IOException e) {
      if (failure == null) {
        failure = e;
      }
    }

    bufferReference = buffers;
    // Returns both slots of the rotation to the pool.
    for (ReusableBuffer buffer : bufferReference) {
      BufferPool.free(buffer);
    }
    return failure;
  }


}
