/*
 * Turns one volume's log into file-stub copy requests. catchUp reads the log from a start LSN,
 * checks that the first entry leaves no gap, applies every entry and then switches on streaming.
 * Batches that arrive through onChanges are queued in the meantime; once streaming is on, an entry
 * is applied only if it follows the last applied LSN. Applying a journal entry parses the inode
 * metadata records, registers each stub marked FETCH_NOW_AND_REMOVE_STUB with the
 * FileStubProcessor and enqueues it on the FileStubCopyDispatcher, while deleted records drop
 * their pending copies. The volatile flags and lastLsn are shared between catchUp and the stream
 * callbacks.
 */
package com.peldavik.metadata.filestub;

import com.google.common.primitives.Longs;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.replication.database.Volume;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.db.log.stream.LogChangeListener;
import com.peldavik.db.log.stream.LogIterator;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub$MaterializerCommand$FetchMode;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Processes the log of one volume and dispatches copies for its file stubs. */
class FileStubLogProcessor implements LogChangeListener {

  /**
   * Counts journal entries skipped because a record value failed to parse; the constructor labels
   * it per volume.
   */
  private static final Metric INVALID_SKIP_METRIC =
      new Metric("/mirroring/log_entry_processing/invalid_skip_counter", Metrics$MetricDescription$Unit.NO_UNIT,
          "Number of times the volume change stream processer skipped an entry due to an"
              + "error");

  private final FileStubCopyDispatcher owner;
  private final FileStubProcessor retryHandler;
  private final Volume volume;
  private final Counter2 skipCounter;
  /**
   * Holds streamed entries until streaming is on, and fills during catch-up too, so nothing
   * delivered meanwhile is lost.
   */
  private final ConcurrentLinkedQueue<LogEntry> pendingEntries;
  private volatile boolean streaming;
  /**
   * Last applied LSN; onChanges applies only the entry that follows it.
   */
  private volatile LogSequenceNumber lastLsn;
  /**
   * Set by cancel() or by a log gap. No method resets it, so it ends both catch-up and streaming
   * for good.
   */
  private volatile boolean cancelled;
  private static final String VOLUME_UUID_LABEL = "volume-uuid=";

  FileStubLogProcessor(FileStubCopyDispatcher owner, FileStubProcessor retryHandler, Volume volume) {
    this.owner = owner;
    this.retryHandler = retryHandler;
    this.volume = volume;
    skipCounter = INVALID_SKIP_METRIC.withLabels(VOLUME_UUID_LABEL + volume.getName());
    pendingEntries = new ConcurrentLinkedQueue<>();
  }

  @Override
  public void onChanges(final LogChangeBatch logChangeBatch) {
    if (cancelled) {
      return;
    }

    for (LogEntry entry : logChangeBatch.getEntries()) {
      pendingEntries.add(entry);
    }
    // During catch-up or after onError, entries only pile up in the queue.
    if (!streaming) {
      return;
    }

    while (!pendingEntries.isEmpty()) {
      final LogEntry entry = pendingEntries.poll();
      // Only the entry right after lastLsn (isAtOrBefore also matches the successor) is applied
      // and advances lastLsn. Every polled entry that is not applied is discarded.
      if (entry.isAtOrBefore(lastLsn) && entry.getLsn().compareTo(lastLsn) > 0) {
        try {
          applyEntry(entry);
        } catch (ErrorResponseException e) {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "File stub processor could not process update for volume %s: %s",
              volume.getName(), e);
        }
        // lastLsn advances even when applyEntry failed, so the failed entry is not tried again.
        lastLsn = entry.getLsn();
      } else if (entry.getLsn().compareTo(lastLsn) > 0) {
        assert lastLsn.equals(LogSequenceNumber.INITIAL)
            : "There is a gap between log reading and streaming :" + entry.getLsn() + " " + lastLsn;
      }
    }
  }

  @Override
  public void onError(String s, RPC$RPCHeader$ErrorResponse error) {
    Logging.logMessage(Logging.LEVEL_INFO, this, "File stub processor for %s got error while enqueue change: %s", s, error);
    // Application stops here, and batches keep queuing until catchUp sets streaming again.
    streaming = false;
  }

  void cancel() {
    cancelled = true;
  }

  void catchUp(LogSequenceNumber start, boolean hasInitialCheckPoint) throws ErrorResponseException {
    LogSequenceNumber last = null;
    // Reset before reading the log; the real value is assigned only after the whole log has been
    // read.
    lastLsn = LogSequenceNumber.INITIAL;

    try (LogIterator whileLoopExecutor = volume.openLogIterator(start)) {
      // An empty log is accepted only from INITIAL, and streaming then starts at once with nothing
      // applied.
      if (!whileLoopExecutor.hasNext()) {
        assert start.equals(LogSequenceNumber.INITIAL);
        lastLsn = LogSequenceNumber.INITIAL;
        streaming = true;
        Logging.logMessage(Logging.LEVEL_INFO, this, "File stub processor found logs of %s empty after %s," +
            " starting with streaming", volume, start);
        return;
      }
      LogEntry entry = whileLoopExecutor.nextEntry();
      try {
        // verify that the log includes all LSNs from start onwards
        if (entry.getLsn().equals(start)) {
          // The first entry equals start, so it was already handled: it only sets last and is not
          // applied.
          last = entry.getLsn();
        } else if (entry.getLsn().isSuccessorOf(start)
            || entry.getLsn().equals(new LogSequenceNumber(start.getEpochNo() + 1, 1L))) {
          // The successor of start, or the first LSN of the next epoch, continues without a gap
          // and is applied; for example, a start in epoch 3 accepts an entry with epoch 4 and
          // number 1.
          assert start.equals(LogSequenceNumber.INITIAL) : start + " " + entry.getLsn();
          last = entry.getLsn();
          applyEntry(entry);
        } else if (start.equals(LogSequenceNumber.INITIAL) && hasInitialCheckPoint) {
          // Starting from INITIAL with only an initial checkpoint, a gap before the first entry is
          // accepted and that entry is applied.
          Logging.logMessage(Logging.LEVEL_INFO, this, "Change stream skipping LSNs before %s because we only have" +
              " an initial checkpoint.", entry.getLsn());
          last = entry.getLsn();
          applyEntry(entry);
        } else {
          // Any other first entry leaves a gap the log cannot fill, so the processor cancels
          // itself and streaming never starts.
          Logging.logMessage(Logging.LEVEL_ERROR, this, "File stub processor could not find logs for volume %s between" +
              " %s and %s. The mirror was offline for too long und must be recreated.", volume.getName(), start,
              entry.getLsn());
          cancelled = true;
          return;
        }
      } finally {
        // Freed on every path, including the cancel return above.
        entry.free();
      }

      while (whileLoopExecutor.hasNext()) {
        // A cancel() from another thread stops catch-up between entries, and streaming stays off.
        if (cancelled) {
          return;
        }
        entry = whileLoopExecutor.nextEntry();
        try {
          last = entry.getLsn();
          applyEntry(entry);
        } finally {
          entry.free();
        }
      }
    } catch (ErrorResponseException e) {
      // An iteration error is logged and passed on, so the caller retries; streaming is not started.
      Logging.logMessage(Logging.LEVEL_ERROR, this, "File stub processor could not iterate logs for volume %s: %s",
          volume.getName(), e);
      throw e;
    }
    Logging.logMessage(Logging.LEVEL_INFO, this, "File stub processor processed logs of %s up to %s, starting " +
        "with streaming", volume.getName(), last);
    // lastLsn is written before streaming, so onChanges, which checks streaming first, reads the
    // final catch-up value.
    lastLsn = last;
    streaming = true;
  }

  private void applyEntry(LogEntry entry) throws ErrorResponseException {
    // Only journal entries can schedule copies. A parse error skips the whole entry and is
    // counted, while ErrorResponseException goes to the caller.
    if (entry instanceof JournalEntry) {
      try {
        scheduleFetches((JournalEntry) entry);
      } catch (InvalidProtocolBufferException e) {
        skipCounter.increment();
        Logging.logMessage(Logging.LEVEL_ERROR, this, "Skipping log entry with LSN %s because: %s", entry
            .getLsn(), e);
      }
    }
  }

  private void scheduleFetches(JournalEntry journal) throws InvalidProtocolBufferException {
    List<Long> keys = null;
    List<MRCDATAMODEL$RemoteFileStub> pending = null;
    for (DbRecordEntry record : journal.getBatch().getRecords()) {
      // Only records of the layout-type-three index are parsed as DynamicFileMetadata; every other
      // record is skipped.
      if (!DatabaseAccessor.isLayoutTypeThree(record.getIndexId())) {
        continue;
      }
      // Guava reads the key's first eight bytes as a big-endian long.
      long stubId = Longs.fromByteArray(record.getKey());
      // A null value marks a deletion, so any copy still pending for this id is dropped.
      if (record.getValue() == null) {
        owner.removePending(stubId);
        continue;
      }

      MRCDATAMODEL$DynamicFileMetadata inode = MRCDATAMODEL$DynamicFileMetadata.parseFrom(record
              .getValue());
      if (inode.getRemoteFileStubList().isEmpty()) {
        continue;
      }
      assert inode.getRemoteFileStubList().size() == 1 : inode;
      // Only the first stub with FETCH_NOW_AND_REMOVE_STUB in a record is taken; later stubs in it
      // are ignored.
      for (MRCDATAMODEL$RemoteFileStub stub : inode.getRemoteFileStubList()) {
        if (stub.getMaterializerCommand().getFetchOrder()
            == MRCDATAMODEL$RemoteFileStub$MaterializerCommand$FetchMode.FETCH_NOW_AND_REMOVE_STUB) {
          // The lists are created lazily, so an entry without qualifying stubs allocates nothing.
          if (pending == null) {
            keys = new ArrayList<>();
            pending = new ArrayList<>();
          }
          // Registers the pair (entry LSN, position in this entry). The same position is passed as
          // fileId to enqueueStub below, so later removeStub calls name the same pair; for
          // example, the second qualifying record gets position 1.
          retryHandler.addStub(journal.getLsn(), pending.size());
          keys.add(stubId);
          pending.add(stub);
          break;
        }
      }
    }
    // An entry with no qualifying stub only advances the last seen LSN.
    if (pending == null) {
      retryHandler.updateLastSeenLsn(journal.getLsn());
    } else {
      assert pending.size() == keys.size();
      // Enqueuing starts only after every stub of the entry has been registered.
      for (int i = 0; i < pending.size(); ++i) {
        owner.enqueueStub(keys.get(i), volume.getName(), journal
            .getLsn(), i, pending.get(i));
      }
    }
  }

  @Override
  public String getIdentifier() {
    return "FileStubLogEntryProcessor";
  }
}
