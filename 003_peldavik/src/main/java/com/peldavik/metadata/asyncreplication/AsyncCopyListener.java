package com.peldavik.metadata.asyncreplication;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.client.JniClient;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Keeps one AsyncFileDeleter per replication stream and hands it the file deletions
 *  reported for that stream. All deleters share one scheduled executor. */
public class AsyncCopyListener implements MetadataWriter {
  /**
   * Number of threads shared by the deleters of all streams; defaults to 5.
   */
  private static final IntegerConstant threadPoolSize = new IntegerConstant(
          "asyncCopyDispatcher.threadPoolSize", 5);

  final ScheduledExecutorService executor;
  final JniClient client;
  private final ConcurrentMap deleters;

  public AsyncCopyListener(JniClient client) {
    this.client = client;
    this.deleters = new ConcurrentHashMap();
    this.executor = Executors.newScheduledThreadPool(threadPoolSize.get(),
            new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler())
                    .setNameFormat("AsyncCopyFileChangeListener-%d").build());
  }

  public void shutdown() {
    executor.shutdown();
    try {
      // Waits at most 500 ms. Tasks still running after that are not waited for, and shutdown
      // returns anyway.
      executor.awaitTermination(500, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
              "Interrupted while waiting for shutdown of the threaded executor from copy dispatcher. This can usually be ignored");
    }
  }

  /** Creates the AsyncFileDeleter of the stream, unless one already exists. */
  @Override
  public void putEntryList(final String subscriptionId, final String volumeUuid, final String databaseUuid,
                           final List sources) {
    // The factory runs only when the id has no deleter yet. A repeated start of the same stream
    // keeps the first deleter, its queue and its volume UUID.
    deleters.computeIfAbsent(subscriptionId, new VolumeDeleterFactory(
            this, volumeUuid));
    Logging.logMessage(Logging.LEVEL_INFO, this, "Started async file deleter job queue, id \"%s\"", subscriptionId);
  }

  /** Removes the AsyncFileDeleter of the stream and shuts it down, if there is one. */
  @Override
  public void setFlag(String subscriptionId, boolean isEnabled) {
    // Every state change removes the deleter, whatever isEnabled is. A later putEntryList creates
    // a fresh one with an empty queue.
    AsyncFileDeleter removed = (AsyncFileDeleter) deleters.remove(subscriptionId);
    if(removed != null) {
      removed.shutdown();
    }
  }

  /** Queues the given files on the AsyncFileDeleter of the stream, tracked by their log sequence number.
   * Files of an unknown stream are only logged. */
  @Override
  public void putEntries(final String subscriptionId, final Collection files) {
    final AsyncFileDeleter asyncFileDeleter = (AsyncFileDeleter) deleters.get(subscriptionId);
    if (asyncFileDeleter == null) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
              "Cannot process a file deletion for unknown stream, id \"%s\"",
              subscriptionId);
    } else {
      // A file whose log sequence number is already queued is not added a second time.
      for (FileIdentity fileIdentity : (Collection<FileIdentity>) files) {
        asyncFileDeleter.enqueue(fileIdentity.lsn, fileIdentity.fileId,
                fileIdentity.storageDescriptor);
      }
    }
  }

  /**
   * This writer ignores the remaining MetadataWriter operations.
   */
  @Override
  public void putBytes(String id, byte[] values, long hash, long sequenceNumber) {
  }

  @Override
  public void putLsnRecord(String id, LogSequenceNumber lsn, Long value) {
  }

  @Override
  public void dropEntry(String id) {
  }

  @Override
  public void dropFile(String id) {
  }
}
