/*
 * Renders one log entry as text and filters it. A header line with offset, size, LSN and type
 * comes first, followed by details for the entry type. Update and database-create entries have
 * each batch record parsed through DatabaseLogDumpTool.parseRecord, printed and passed to the
 * optional listener, while epoch and replica entries print their fields. Update records also yield
 * the newest POSIX timestamp, which must fall within [minTime, maxTime]. The text must then match
 * the filter terms, and null is returned when either check fails.
 */
package com.peldavik.metadata.dump;

import com.google.common.base.Charsets;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.log.entry.CreateDatabaseLogEntry;
import com.peldavik.db.log.entry.EpochChangeLogEntry;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.entry.ReplicaAddLogEntry;
import com.peldavik.db.log.entry.ReplicaRemoveLogEntry;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class LogRecordDumper implements LogRecordFormatter {

  private final DumpListener listener;
  private final String[] filterTerms;
  private final boolean matchAll;
  /**
   * Inclusive bounds on the newest atime, ctime or mtime found in the entry's records, in whatever
   * unit the POSIX attributes use.
   */
  private final long minTime;
  private final long maxTime;

  public LogRecordDumper(String[] filterTerms, boolean matchAll, long minTime, long maxTime, DumpListener listener) {
    this.listener = listener;
    this.filterTerms = filterTerms;
    this.minTime = minTime;
    this.maxTime = maxTime;
    this.matchAll = matchAll;
  }

  @Override
  public String format(long offset, LogEntry logEntry) throws UnsupportedEncodingException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Output goes to an in-memory buffer so the text can be filtered before it is returned; the
    // listener is handed this same stream.
    PrintStream out = new PrintStream(baos, false, StandardCharsets.UTF_8.name());

    out.println("offset=" + offset + " total_length=" + logEntry.getSerializedSize() + "  LSN=" + logEntry.getLsn()
        + ((logEntry.getSourceLsn() != null) ? "  source LSN=" + logEntry.getSourceLsn() : "") + "  type=" + logEntry
        .getType() + (logEntry.hasPrimaryDeviceId() ? " primary_device_id=" + logEntry.getPrimaryDeviceId() : ""));
    // Stays 0 unless an UPDATE record carries POSIX attributes, so every other entry type meets
    // the time filter with timestamp 0.
    long maxTimeStamp = 0;
    switch (logEntry.getType()) {
      case UPDATE:
        final JournalEntry journalEntry = (JournalEntry) logEntry;
        if (journalEntry.isCheckpointTriggered()) {
          out.println("triggered checkpoint");
        }
        final Collection<DbRecordEntry> records = journalEntry.getBatch().getRecords();
        for (DbRecordEntry logRecord : records) {
          // A record that fails to parse, or whose listener call throws, is reported in the output
          // with its stack trace and the loop moves on; a record that fails to parse never reaches
          // the listener.
          try {
            final DumpedRecord record = DatabaseLogDumpTool.parseRecord(logRecord.getIndexId(), logRecord.getKey(),
                logRecord.getValue(), true);
            final MRCDATAMODEL$PosixAttributes attrs = record.posixAttributes;
            if (attrs != null) {
              maxTimeStamp = Math.max(maxTimeStamp, Math.max(attrs.getAtime(), Math.max(attrs.getCtime(), attrs
                  .getMtime())));
            }
            out.println(record);
            if (listener != null) {
              listener.onRecord(logRecord, out);
            }
          } catch (Exception e){
            out.println("ERROR: could not parse record: " + e);
            e.printStackTrace(out);
          }
        }
        break;
      case EPOCH_CHANGE:
        final EpochChangeLogEntry epochChangeLogEntry = (EpochChangeLogEntry) logEntry;
        if (epochChangeLogEntry.hasPrimaryDeviceId()) {
          out.println("primaryDeviceId=" + epochChangeLogEntry.getPrimaryDeviceId());
        }
        if (epochChangeLogEntry.getTimestampMs() != null) {
          out.println("timestampMs=" + epochChangeLogEntry.getTimestampMs());
        }
        out.println("lastLsnFromPreviousEpoch=" + epochChangeLogEntry.getLastLsnFromPreviousEpoch());
        break;
      case REPLICA_ADD:
        final ReplicaAddLogEntry replicaAddLogEntry = (ReplicaAddLogEntry) logEntry;
        out.println("d=" + replicaAddLogEntry.getReplicaUuid() + " v=" + replicaAddLogEntry.getVersion());
        break;
      case REPLICA_REMOVE:
        final ReplicaRemoveLogEntry replicaRemoveLogEntry = (ReplicaRemoveLogEntry) logEntry;
        out.println("d=" + replicaRemoveLogEntry.getReplicaUuid() + " v=" + replicaRemoveLogEntry.getVersion());
        break;
      case DB_CREATE:
        final CreateDatabaseLogEntry createDatabaseLogEntry = (CreateDatabaseLogEntry) logEntry;
        out.println("replicaSet=" + createDatabaseLogEntry.getReplicaSet());
        final Collection<DbRecordEntry> createDbLogRecords = createDatabaseLogEntry.getBatch().getRecords();
        for (DbRecordEntry rawRec : createDbLogRecords) {
          try {
            final DumpedRecord parsedRec = DatabaseLogDumpTool.parseRecord(rawRec.getIndexId(), rawRec.getKey(),
                rawRec.getValue(), true);
            out.println(parsedRec);
            if (listener != null) {
              listener.onRecord(rawRec, out);
            }
          } catch (Exception e) {
            out.println("ERROR: could not parse record: " + e);
            e.printStackTrace(out);
          }
        }
        break;
    }
    // Freed once everything needed from the entry has been printed; nothing below reads it again.
    logEntry.free();
    out.println("----------------------------------------------");
    // onFinish runs before the filters, so the listener also sees entries whose text is then
    // discarded.
    if (listener != null) {
      listener.onFinish(out);
    }

    // Example: with minTime 0 and maxTime Long.MAX_VALUE every entry passes; with minTime 1000 an
    // EPOCH_CHANGE entry, timestamp 0, returns null.
    if (maxTimeStamp < minTime || maxTimeStamp > maxTime) {
      return null;
    }
    String formatted = new String(baos.toByteArray(), Charsets.UTF_8.name());
    // Terms are plain substring matches against the whole text, header included; an empty array
    // accepts everything.
    if (filterTerms.length == 0) {
      return formatted;
    } else if (matchAll) {
      // With matchAll, the first missing term rejects the entry.
      boolean allContained = true; 
      for (String filterTerm : filterTerms) {
        if (!formatted.contains(filterTerm)) {
          allContained = false;
          break;
        }
      }
      return (allContained ? formatted : null);
    } else {
      // Otherwise the first term found accepts the entry, and null means that no term matched.
      for (String filterTerm : filterTerms) {
        if (formatted.contains(filterTerm)) {
          return formatted;
        }
      }
      return null;
    }
  }
}
