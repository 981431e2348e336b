/*
 * Keeps at most one pending file-stub copy per stub id and drives each one through copy, retry and
 * release. New stubs enter through enqueueStub and mergePending, which keeps the version with the
 * higher LSN and releases the other through callbacks.removeStub. A scheduled StubRetryTask
 * periodically takes every pending stub out of the map and resends its copy location. copyStub
 * starts the copy through the AsyncDispatcher with a CopyCompletionCallback, whose outcome comes
 * back to processStub. Failed starts go back into the map for the next pass.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.asyncreplication.AsyncDispatcher;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik$Builder;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

public class FileStubCopyDispatcher {

  public static final TimeConstant RETRY_PERIOD = new TimeConstant("fileStubCopyDispatcher.retryStubsRunnerPeriod",
      5000L, TimeUnit.MILLISECONDS);

  private final AsyncDispatcher dispatcher;
  private final FileStubProcessor callbacks;
  private final FileStubAccessor stubSource;
  /**
   * Keyed by the stub id taken from the log record, not by PendingStub.fileId; an entry here is a
   * copy waiting for the next retry pass.
   */
  private final ConcurrentMap<Long, PendingStub> pendingByFileId;
  /**
   * Shared builder that already holds the local registry list; copyStub sets file id and volume on
   * it for each call, so it must only be used inside the synchronized block.
   */
  private final COPYWORKER$CopyLocationPeldavik$Builder locationBuilder;
  private final DIRVOLUMES$AsyncReplicationSource replicationSource;
  private final ScheduledExecutorService executor;
  private final ScheduledFuture retryFuture;

  public FileStubCopyDispatcher(ScheduledExecutorService executor, List<String> registry, RpcClient client,
      DIRVOLUMES$AsyncReplicationSource replicationSource,
      AsyncDispatcher dispatcher, FileStubProcessor callbacks, FileStubAccessor stubSource) {
    this.executor = executor;
    this.dispatcher = dispatcher;
    this.callbacks = callbacks;
    this.stubSource = stubSource;
    this.replicationSource = replicationSource;
    this.pendingByFileId = new ConcurrentHashMap<>();
    this.locationBuilder = COPYWORKER$CopyLocationPeldavik.newBuilder().addAllRegistry(registry);
    // The first retry pass runs one period after construction, and each later pass one period
    // after the previous pass ends.
    this.retryFuture = executor.scheduleWithFixedDelay(new StubRetryTask(this), RETRY_PERIOD.getInMs(),
        RETRY_PERIOD.getInMs(), TimeUnit.MILLISECONDS);
  }

  public void shutdown() {
    // Cancels later passes and interrupts a running one; stubs still in the map stay there.
    retryFuture.cancel(true);
  }

  void enqueueStub(long stubId, String volumeUuid, LogSequenceNumber lsn, long fileId,
      MRCDATAMODEL$RemoteFileStub stub) {
    PendingStub pendingStub = new PendingStub(this, lsn, fileId, volumeUuid, replicationSource, stub);
    mergePending(stubId, pendingStub);
  }

  public void removePending(long fileId) {
    // Drops a waiting copy when its record was deleted and releases its (lsn, fileId) pair; an id
    // with nothing pending is ignored.
    PendingStub pending = pendingByFileId.remove(fileId);
    if (pending != null) {
      callbacks.removeStub(pending.lsn, pending.fileId);
    }
  }

  void sendCopyLocation(long stubId, String volumeUuid, MRCDATAMODEL$RemoteFileStub stub,
      ResultHandler callback) {
    // Answers at once through callback.succeed. The source is the replication source's registry
    // list and remote volume, plus the file id stored in the stub's location.
    ProtocolStringList obsoleteRemoteRegistryTargetList = replicationSource.getOBSOLETERemoteRegistryTargetList();
    callback.succeed(COPYWORKER$CopyLocation.newBuilder().setLocationPeldavik(COPYWORKER$CopyLocationPeldavik
        .newBuilder().addAllRegistry(obsoleteRemoteRegistryTargetList)
        .setVolume(replicationSource.getRemoteVolumeUuid())
        .setFileId(stub.getPeldavikLocation().getFileId())).build());
  }

  private void retryStub(long stubId, final PendingStub stub, final boolean isPending) {
    ResultHandler handler = new CopyLocationHandler(this, stubId, stub, isPending);
    sendCopyLocation(stubId, stub.volumeUuid, stub.stub, handler);
  }

  void copyStub(long stubId, PendingStub stub, boolean isPending, COPYWORKER$CopyLocation source) {
    try {
      COPYWORKER$CopyLocation target;
      // Setters and build() run under the lock, so no other thread can change file id or volume
      // between them.
      synchronized (locationBuilder) {
        target = COPYWORKER$CopyLocation.newBuilder().setLocationPeldavik(locationBuilder
            .setFileId(stubId).setVolume(stub.volumeUuid)).build();
      }
      CopyCompletionCallback copyResultCallback = new CopyCompletionCallback(this, stubId, stub);
      dispatcher.startCopy(source, target, -1L, copyResultCallback);
    } catch (ErrorResponseException e) {
      // An existing target counts as done, and the stub is released without a retry.
      if (e.getErrorType() == RPC$ErrorType.ENTITY_EXISTS_ALREADY) {
        callbacks.removeStub(stub.lsn, stub.fileId);
      } else {
        // Only non-retry attempts log, so a stub that keeps failing is not logged on every retry
        // pass.
        if (!isPending) {
          Logging.logMessage(Logging.LEVEL_INFO, this,
              "Unexpected error during file stub copy volume %s, fileId %d, LSN %s: \"%s\". Will be retried.",
              stub.volumeUuid, stubId, stub.lsn, e);
        }
        // Puts the stub back in the map; if a newer version arrived meanwhile, mergePending
        // releases the older one.
        mergePending(stubId, stub);
      }
    }
  }

  final void mergePending(long stubId, PendingStub pending) {
    // The one-slot array lets the merge function return the replaced value. It stays null when the
    // id had no entry, because merge then stores pending without calling the function.
    PendingStub[] old = new PendingStub[] { null };
    BiFunction<PendingStub, PendingStub, PendingStub> mergeFunct = new StubVersionMerger(this, old);
    PendingStub result = pendingByFileId.merge(stubId, pending, mergeFunct);
    // Example: stored LSN 7 and new LSN 5 give back the stored stub, so the new one is released as
    // failed. Stored 5 and new 7 keep the new one, and the replaced old[0] is released.
    if (!result.equals(pending)) {
      assert result.lsn.compareTo(pending.lsn) > 0;
      processStub(stubId, pending, false);
    } else if (old[0] != null) {
      processStub(stubId, old[0], false);
    }
  }

  void retryStubs() {
    for (Map.Entry<Long, PendingStub> entry : pendingByFileId.entrySet()) {
      // The two-argument remove takes an entry only if it still maps to the same stub, so a
      // version merged in concurrently waits for the next pass.
      if (pendingByFileId.remove(entry.getKey(), entry.getValue())) {
        retryStub(entry.getKey(), entry.getValue(), true);
      }
    }
  }

  final void processStub(long stubId, PendingStub pending, boolean success) {
    // A failed copy, or an id that received a newer pending version meanwhile, only releases this
    // stub's pair.
    if (!success || pendingByFileId.containsKey(stubId)) {
      callbacks.removeStub(pending.lsn, pending.fileId);
    } else {
      // After a successful copy, remove the stub at the copied version. A null result ends the
      // stub's handling, and any other result is copied again as a non-retry attempt.
      MRCDATAMODEL$RemoteFileStub removed = stubSource.removeStubWithRetry(ByteString.copyFromUtf8(pending.volumeUuid),
          stubId, pending.stub.getVersion());
      if (removed == null) {
        callbacks.removeStub(pending.lsn, pending.fileId);
      } else {
        retryStub(stubId, pending.withStub(removed), false);
      }
    }
  }
}
