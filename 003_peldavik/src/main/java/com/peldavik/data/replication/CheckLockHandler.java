package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.data.lock.LockEntry;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

/**
 * Checks whether a lock will be granted for a specific file, but does not immediately set the lock.
 */
public class CheckLockHandler
    extends StorageServiceOperation {

  /** After a restart, locks are checked only once a full lock timeout has passed. */
  private static final TimeConstant FailoverRetryDelayDynamicConfig = FILE_LOCK_TIMEOUT;

  public CheckLockHandler(Map storageDevices) {
    super(storageDevices, true, DeleteHandler.tag("op=checkLock"));
  }

  /**
   * Only the check-lock sub-request may be present, so set-lock and unlock cannot ride along in
   * the same message. The lock must also pass isLockValid, and the file needs an access capability
   * and a storage file id.
   */
  @Override
  protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
    return request.hasAccessCapability() &&
           request.hasOnDiskFormat() &&
           request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
           request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
           request.hasReplicaSet() &&
           request.hasStorageFileId() &&
           request.hasCheckLockRequest() &&
           !request.hasSetLockRequest() &&
           !request.hasUnlockRequest() &&
           isLockValid(request.getCheckLockRequest().getLock());
  }

  @Override
  protected Set getAllowedModes(STORAGESERVICE$StorageServiceRequest request) {
    // Checking a lock is permitted under every access mode.
    return ALL_ACCESS_MODES;
  }

  @Override
  protected AccessMode getLockType() {
      // The check itself takes no lock on the file.
      return AccessMode.NONE;
  }

  @Override
  protected LatencyTimer getLatencyMetric() {
    return null;
  }

  @Override
  protected void execute(ClientIdentity clientIdentity,
                                  STORAGESERVICE$StorageServiceRequest request,
                                  ReusableBuffer payloadBuf,
                                  RpcCall rpcContext,
                                  FileHandle fileHandle,
                                  StorageDevice storageDevice,
                                  LatencyTimer timer,
                                  OperationContext operationContext) {

    // Locks are only checked once the failover retry delay has passed since the device's availability time.
    if (storageDevice.getAvailabilityError() +
        FailoverRetryDelayDynamicConfig.getInMs() <= TimeSync.getMillis()) {
      // The lock is wrapped with 0 as the second LockEntry argument; the lock is only tested and
      // is not recorded.
      storageDevice.getDeleteOperations().checkLock(
          fileHandle.getCapabilityRequest(),
          new LockEntry(request.getCheckLockRequest().getLock(), 0L),
          new CheckLockCallback(this, rpcContext, fileHandle, timer),
          operationContext);
    } else {
      // Inside the failover retry window no lock check runs, and the caller receives
      // LOCK_MANAGER_RESTART_ERROR.
      sendError(rpcContext, LOCK_MANAGER_RESTART_ERROR, fileHandle, timer);
    }
  }
}
