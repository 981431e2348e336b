/*
 * Holds an out-of-order batch's first and last entries and its buffers, so it can wait in a
 * TreeSet backlog ordered by start LSN and later be sent or freed.
 */
package com.peldavik.replication.subscription;

import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.foundation.buffer.BufferPool;

import java.util.List;

class PendingBatch implements Comparable<PendingBatch> {
  final LogEntry startPosition;
  final LogEntry endPosition;
  final List buffers;
  PendingBatch(LogChangeBatch ctx) {
    startPosition = ctx.getFirstEntry();
    endPosition = ctx.getLastEntry();
    buffers = ctx.getBuffers();
  }

  /**
   * Called only when a backlogged batch is evicted; a batch that is sent hands its buffers to the
   * connection instead.
   */
  public void free() {
    BufferPool.free(buffers);
  }

  public int compareStart(PendingBatch other) {
    return startPosition.getLsn().compareTo(other.startPosition.getLsn());
  }

  @Override
  public int compareTo(PendingBatch o) {
    return compareStart(o);
  }
}
