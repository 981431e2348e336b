/*
 * Serves reads of a replicated file through the replication stage. replicatedRead defers the read
 * as a ReplicatedReadOperation when queueing is required or no active replica state exists yet.
 * Otherwise, on a primary replica, it runs the read inline and counts it in a metric. Both paths
 * end in executeRead, which opens a file handle and hands the read to the replica state.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.FileOpenHandle;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.StageContext;
import com.peldavik.foundation.execution.Callback;
import com.peldavik.foundation.execution.ExecutionContext;
import com.peldavik.foundation.execution.Tracer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.STORAGESERVICE.ReadEcOptions;

/**
 * Serialised replicated read processor.
 */
public class ReplicatedReadStage extends ReplicationStage {
  /**
   * Counts only reads that skip the operation queue; queued reads are not counted.
   */
  private final static Metric bypassReadsMetric =
       new Metric(
           "/data/replication/bypass_reads",
           Unit.NO_UNIT,
           "Number of reads that bypassed the replication stage.");

  public ReplicatedReadStage(StageContext context) {
    super(context);
  }

  public void replicatedRead(ReplicatedFile replicatedFile, long offset, long size, int numPages,
      boolean reserveSpaceForMetadataUpdateOnReadOnly, boolean needsMd5Sum,
      ReadEcOptions ecReadOptions, OSDWriteResponse osdWriteResponse, Mode accessMode,
      Callback reply, ExecutionContext ectx) {

    Logging.logMessage(Logging.LEVEL_DEBUG, this, "replicated read received (fid:%s)",
        replicatedFile.getFileId());

    // The same operation is built on both deferral paths, so the argument order must stay in step
    // with the ReplicatedReadOperation constructor.
    if (ectx.requiresQueueing()) {
      Tracer.trace("ReplSt:read:enqueue");
      enqueueOperation(replicatedFile, ectx,
          new ReplicatedReadOperation(this, replicatedFile, reply, offset, size, numPages,
              reserveSpaceForMetadataUpdateOnReadOnly, needsMd5Sum, ecReadOptions,
              osdWriteResponse,
              accessMode));
      return;
    }

    ReplicaState state = replicatedFile.getActiveReplicaState();
    if (state == null) {
      Tracer.trace("ReplSt:read:enqueue");
      enqueueOperation(replicatedFile, ectx,
          new ReplicatedReadOperation(this, replicatedFile, reply, offset, size, numPages,
              reserveSpaceForMetadataUpdateOnReadOnly, needsMd5Sum, ecReadOptions,
              osdWriteResponse,
              accessMode));
      return;
    }

    // Non-primary replicas get a redirect or an error instead of reading; see
    // primaryRedirectError.
    if (rejectIfWrongRole(replicatedFile, state, ReplicaRoleFilter.PRIMARY, reply)) {
      return;
    }

    bypassReadsMetric.increment();
    executeRead(state, replicatedFile, offset, size, numPages,
        reserveSpaceForMetadataUpdateOnReadOnly, needsMd5Sum, ecReadOptions, osdWriteResponse,
        accessMode, reply, ectx);
  }

  /**
   * Final, so the queued operation and the inline path run the same read code.
   */
  final void executeRead(ReplicaState state, ReplicatedFile replicatedFile, long offset, long size,
      int numPages, boolean reserveSpaceForMetadataUpdateOnReadOnly,
      boolean needsMd5Sum, ReadEcOptions ecReadOptions,
      OSDWriteResponse osdWriteResponse, Mode accessMode, Callback reply, ExecutionContext ectx) {
    Tracer.trace("ReplSt:read:execute");
    // The handle and reply are bundled by ReplyCallback.wrapWithHandle, so state.read answers
    // through a callback that carries the opened handle.
    FileOpenHandle handle = replicatedFile.getOpenHandle(true);
    state.read(handle, offset, size, numPages, reserveSpaceForMetadataUpdateOnReadOnly,
        needsMd5Sum, ecReadOptions, osdWriteResponse, accessMode,
        ReplyCallback.wrapWithHandle(handle, reply),
        ectx);
  }
}
