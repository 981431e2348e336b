package com.peldavik.checkpoint;

import com.google.common.collect.ImmutableList;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DBDATAMODEL$CheckpointHeader;

import java.util.List;

/** Bean-class for carrying information about a materialized checkpoint. */
public class Checkpoint implements Comparable {
  /** LSN of the checkpoint. */
  private final LogSequenceNumber lsn;

  /** Checkpoint files. */
  private final List files;

  /**
   * Header of the checkpoint. May only be <b>null</b> for a checkpoint with LSN zero.
   */
  private final DBDATAMODEL$CheckpointHeader header;

  /** Timestamp of the checkpoint in milliseconds. */
  private final long timestampMs;

  /**
   * The header may be null only when the LSN is Lsn.ZERO, as in EMPTY; the asserts check this only
   * when assertions are enabled.
   */
  public Checkpoint(
      LogSequenceNumber lsn, List files, DBDATAMODEL$CheckpointHeader header, long timestampMs) {
    assert lsn != null;
    assert header != null || lsn.equals(LogSequenceNumber.ZERO) : "Missing header for checkpoint with LSN: " + lsn;

    this.lsn = lsn;
    this.files = files;
    this.header = header;
    this.timestampMs = timestampMs;
  }

  public LogSequenceNumber getLsn() {
    return lsn;
  }

  /**
   * See {@link DBDATAMODEL$CheckpointHeader#getLastSourceLsn()}.
   */
  public LogSequenceNumber getSourceLsn() {
    // A checkpoint without a header reports Lsn.ZERO as its source LSN.
    return header == null ? LogSequenceNumber.ZERO : new LogSequenceNumber(header.getLastSourceLsn());
  }

  public List getFiles() {
    return files;
  }

  public DBDATAMODEL$CheckpointHeader getHeader() {
    return header;
  }

  public long getTimestampMs() {
    return timestampMs;
  }

  /**
   * A strict comparison of checkpoints.
   *
   * <p>Two checkpoints are equal only if they have the same LSN and contain the exact same files.
   *
   * @return negative if 'this' is before that, 0 if same, positive if after.
   */
  public int compareCheckpoint(Checkpoint that) {
    int result = lsn.compareTo(that.lsn);
    if (result != 0) {
      return result;
    }
    // Files are compared as ordered lists; different file lists at the same LSN are ordered by
    // their hash codes.
    return this.files.equals(that.files)
        ? 0
        : Integer.compare(this.files.hashCode(), that.files.hashCode());
  }

  @Override
  public String toString() {
    return lsn + "/" + files;
  }

  @Override
  public int compareTo(Object that) {
    // Throws ClassCastException when compared with anything but a Checkpoint.
    return compareCheckpoint(((Checkpoint) that));
  }

  public static Checkpoint EMPTY = new Checkpoint(LogSequenceNumber.ZERO, ImmutableList.of(), null, 0);
}
