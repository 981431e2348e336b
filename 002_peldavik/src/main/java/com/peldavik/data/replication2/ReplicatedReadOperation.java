/*
 * Holds every argument of a deferred ReplicatedReadStage.replicatedRead until the file's queue
 * runs it. execute then calls executeRead with the replica state and execution context the
 * operation carries at that time, so the read itself goes through the same code as the inline
 * path.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.foundation.execution.Callback;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICE.ReadEcOptions;

/**
 * Queued replicated read, carrying the read arguments until the replication stage executes it.
 */
class ReplicatedReadOperation extends LockOperation {
  final long offset;
  final long size;
  final int numPages;
  final boolean reserveSpaceForMetadataUpdateOnReadOnly;
  final boolean needsMd5Sum;
  final ReadEcOptions ecReadOptions;
  final OSDWriteResponse osdWriteResponse;
  final Mode accessMode;
  /**
   * Kept as its concrete type because executeRead is declared on ReplicatedReadStage, not on the
   * base stage passed to super.
   */
  final ReplicatedReadStage readStage;

  ReplicatedReadOperation(ReplicatedReadStage stage, ReplicatedFile replicatedFile, Callback reply,
      long offset, long size,
      int numPages, boolean reserveSpaceForMetadataUpdateOnReadOnly, boolean needsMd5Sum,
      ReadEcOptions ecReadOptions, OSDWriteResponse osdWriteResponse, Mode FileOpenMode) {
    super(stage, replicatedFile, reply);
    this.readStage = stage;
    this.offset = offset;
    this.size = size;
    this.numPages = numPages;
    this.reserveSpaceForMetadataUpdateOnReadOnly = reserveSpaceForMetadataUpdateOnReadOnly;
    this.needsMd5Sum = needsMd5Sum;
    this.ecReadOptions = ecReadOptions;
    this.osdWriteResponse = osdWriteResponse;
    // The FileOpenMode argument is stored as accessMode and passed on to executeRead unchanged.
    this.accessMode = FileOpenMode;
  }

  @Override
  void execute() {
    readStage.executeRead(getReplicaState(), replicatedFile, offset, size, numPages,
        reserveSpaceForMetadataUpdateOnReadOnly, needsMd5Sum, ecReadOptions, osdWriteResponse,
        accessMode, getCallback(), getExecutionContext());
  }
}
