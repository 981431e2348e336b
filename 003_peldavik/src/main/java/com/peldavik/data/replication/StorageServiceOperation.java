/*
 * Common request pipeline for storage service operations; subclasses supply validation, allowed
 * modes, lock type, latency metric and the execute step. Handle increments the in-flight counter,
 * then runs these checks in order: mandatory fields, capability mode, file id format, device
 * lookup and the replication grace period. It then opens or looks up the file, parses a
 * piggy-backed lock set or unlock, checks lock ownership, and dispatches to execute,
 * executeWithLockSet or executeWithUnlock. Each request must end in exactly one call to
 * sendResponse or sendError. These close the file handle, decrement the counter and stop the
 * timer, so an asynchronous execute must make its callback call one of them.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.instrumentation.metrics.LabeledCounter;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$Lock;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class StorageServiceOperation {
    /**
     * Default lease length of a file lock: one minute. It also sets the lock manager's grace
     * period after a device starts.
     */
    public static final TimeConstant FILE_LOCK_TIMEOUT = new TimeConstant(
            "data.fileLockTimeout", 1, TimeUnit.MINUTES);

    /**
     * A quarter of the lock timeout, in seconds; with the default of 60 seconds this is 60 / 4 =
     * 15 seconds.
     */
    public static final TimeConstant DEVICE_REDIRECT_GRACE_PERIOD =
            new TimeConstant("data.deviceRedirectGracePeriod",
                             FILE_LOCK_TIMEOUT.getInS() / 4, TimeUnit.SECONDS);

    final static Set ALL_ACCESS_MODES = Collections.unmodifiableSet(
            EnumSet.allOf(FILEDATAMODEL$FileAccessCapability$Mode.class));

    final static Set READ_ONLY_ACCESS_MODES = Collections.unmodifiableSet(
            EnumSet.of(FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY,
                       FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_FROZEN,
                       FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_REOPEN_ON_WRITE));

    final static Set WRITE_ACCESS_MODES = Collections.unmodifiableSet(
            EnumSet.of(FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE,
                       FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE_NO_EXTEND));

    /**
     * Parent counter of in-flight operations; each subclass passes handle a child labelled with
     * its operation name.
     */
    protected final static LabeledCounter OPERATIONS_IN_FLIGHT =
            new LabeledCounter("/data/service_operations_in_flight",
                               Metrics$MetricDescription$Unit.NO_UNIT,
                               "number of storage operations qualified by type currently in flight");

    /**
     * Thrown while the lock manager grace period blocks new lock requests; the error type asks the
     * client to retry immediately elsewhere.
     */
    protected final static RPC$RPCHeader$ErrorResponse LOCK_MANAGER_RESTART_ERROR =
        RpcChecks.getErrorResponse(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                                   "Lock manager in restart period, retry later.");

    /**
     * Sent during the redirect grace period after a device start to replicated requests, again
     * with a retry-immediately-elsewhere error type.
     */
    private final static RPC$RPCHeader$ErrorResponse GRACE_PERIOD_ERROR =
            RpcChecks.getErrorResponse(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "device is currently in grace period");

    /**
     * A storage file id must be the global file id from the capability, followed directly by this
     * byte and a segment offset.
     */
    private static final byte OFFSET_DELIMITER = '#';

    /** The in-flight counter of a storage operation, labelled with the operation. */
    static Counter2 labels(String operation) {
        return OPERATIONS_IN_FLIGHT.withLabels(operation);
    }

    /**
     * Same counter as labels, under another name.
     */
    static Counter2 tag(String operation) {
        return labels(operation);
    }

    private final Map devices;
    /**
     * Incremented once at the start of handle; decremented only in sendResponse and sendError.
     */
    private final Counter2 operationTracker;
    /**
     * Selects how handle obtains the file: openFileChecked with the request's on-disk format when
     * true, getOpenFileIfPresent (which may return null) when false.
     */
    private final boolean onDiskFormatEnabled;

    protected StorageServiceOperation(Map devices, boolean onDiskFormatEnabled, Counter2 operationTracker) {
        this.devices = devices;
        this.onDiskFormatEnabled = onDiskFormatEnabled;
        this.operationTracker = operationTracker;
    }

    /**
     * A false result makes handle fail the request with an argument error that includes the whole
     * request.
     */
    protected abstract boolean validateRequest(STORAGESERVICE$StorageServiceRequest request);

    protected abstract Set getAllowedModes(STORAGESERVICE$StorageServiceRequest request);

    /**
     * Any type other than NONE or READ turns on the lock-owner checks in handle.
     */
    protected abstract AccessMode getLockType();

    /**
     * Called once per request, after the device lookup succeeds; the returned timer is stopped by
     * sendResponse or sendError.
     */
    protected abstract LatencyTimer getLatencyMetric();

    /**
     * Continue with the actual workflow of a StorageService operation.
     * All argument checks are done and the access capability was verified at this
     * point. The right device was looked up and the corresponding request handler was
     * selected.
     *
     */
    protected abstract void execute(ClientIdentity auth, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer requestData,
        RpcCall rpc, FileHandle file, StorageDevice device, LatencyTimer
        latencyMetric, OperationContext ctx);

    /**
     * Continue with the actual workflow of a StorageService operation.
     * Called from handle when a lock (re)set is piggy-backed on the current RPC.
     *
     */
    protected void executeWithLockSet(ClientIdentity auth, SetLockRequest setLock,
            STORAGESERVICE$StorageServiceRequest request,
            ReusableBuffer requestData, RpcCall rpc, FileHandle file,
            StorageDevice device, LatencyTimer latencyMetric, OperationContext ctx) {
        // Default refuses the piggy-backed lock with NOT_IMPLEMENTED. Sending the error also
        // releases the file handle, counter and timer, so the request is still properly finished.
        sendError(rpc, RpcChecks.getErrorResponse(RPC$ErrorType.NOT_IMPLEMENTED,
                    "Piggy-backed file set lock is not supported"), file, latencyMetric);
    }

    /**
     * Continue with the actual workflow of a StorageService operation.
     * Called from handle when a lock release is piggy-backed on the current RPC.
     *
     */
    protected void executeWithUnlock(ClientIdentity auth, STORAGESERVICE$StorageServiceRequest request,
            SetLockState unlockRequest,
            ReusableBuffer requestData, RpcCall rpc, FileHandle file,
            StorageDevice device, LatencyTimer latencyMetric, OperationContext ctx) {
        // Same default refusal for a piggy-backed unlock.
        sendError(rpc, RpcChecks.getErrorResponse(RPC$ErrorType.NOT_IMPLEMENTED,
                   "Piggy-backed file unlock is not supported"), file, latencyMetric);
    }

    /**
     * Handle an incoming StorageService RPC.
     */
    public void handle(STORAGESERVICE$StorageServiceRequest request, ReusableBuffer requestData,
            RpcCall rpc, OperationContext ctx) {
        ExecutionContext.traceCurrent("StorageService:start");
        // Declared outside the try block so the catch blocks can release them. They stay null
        // until set, and the send methods skip null values.
        FileHandle handle = null;
        LatencyTimer latencyMetric = null;
        try {
            // The increment comes first. Every later exit, whether a return, a thrown
            // ErrorResponseException or any other Throwable, goes through a send method that
            // decrements the counter again.
            operationTracker.increment();
            RpcChecks.checkArgument(validateRequest(request),
                    "Mandatory arguments not set: %s", request);

            checkCapability(request.getAccessCapability(), getAllowedModes(request));

            // The global file id must be present because the storage file id below is checked
            // against it.
            RpcChecks.checkArgument(!request.getAccessCapability().getGlobalFileIdBytes().isEmpty(),
                    "Incomplete access capability. Global file id missing.");
            // Example with global id abc: abc#0 passes, while abcd fails the delimiter check and
            // abc fails the length check. The length check runs before byteAt, so the index read
            // is always inside the id.
            if (request.hasStorageFileId()) {
                RpcChecks.checkArgument(!request.getStorageFileIdBytes().isEmpty(),
                        "Storage file id must not be empty.");
                RpcChecks.checkArgument(request.getStorageFileIdBytes()
                           .startsWith(request.getAccessCapability().getGlobalFileIdBytes()),
                           "The target storage file id and issued access capability do not match.");
                RpcChecks.checkArgument(request.getStorageFileIdBytes().size() >
                        request.getAccessCapability().getGlobalFileIdBytes().size(),
                        "The target storage file id is too short.");
                RpcChecks.checkArgument(request.getStorageFileIdBytes()
                    .byteAt(request.getAccessCapability().getGlobalFileIdBytes().size()) ==
                    OFFSET_DELIMITER, "The target storage file id is missing the segment offset delimiter.");
            }

            // Throws an ErrorResponseException for a missing or unknown device id, or for a device
            // that reports itself unavailable.
            final StorageDevice device = lookupDevice(request);
            // Failures before this line reach sendError with a null timer, so nothing is stopped.
            latencyMetric = getLatencyMetric();

            // During the first 15 seconds (default) after the device starts, requests naming more
            // than one replica device are turned away; single-device requests pass. Example: a
            // device started at 1,000,000 ms refuses a three-replica request at 1,010,000 ms. The
            // handle is still null here, so nothing is closed.
            if (device.getStartTime() + DEVICE_REDIRECT_GRACE_PERIOD.getInMs() > TimeSync.getMillis() &&
                    request.getReplicaSet().getDeviceIdCount() > 1) {
                sendError(rpc, GRACE_PERIOD_ERROR, handle, latencyMetric);
                return;
            }

            final ClientIdentity auth = rpc.getClientIdentity();
            if (onDiskFormatEnabled) {
                // The last argument is true only for a write request marked as the first RPC after
                // file creation.
                handle = device.getRequestHandler().openFileChecked(auth,
                                                request.getStorageFileIdBytes(), request.getOnDiskFormat(),
                                                request.getReplicaSet(), request.getAccessCapability(),
                                                (request.hasWriteRequest() && request.getInitialRpcAfterCreation()),
                                                ctx);
            } else {
                handle = device.getRequestHandler().getOpenFileIfPresent(auth,
                                                request.getStorageFileIdBytes(),
                                                request.getReplicaSet(), request.getAccessCapability(), ctx);
            }
            // Without an open file there is no capability, and any piggy-backed lock or unlock
            // request is silently ignored.
            final CapabilityRequest capability = (handle == null)? null : handle.getCapability();

            SetLockRequest setLockRequest = null;
            SetLockState unlockRequest = null;
            if (capability != null && request.hasSetLockRequest()) {
                boolean isLockRenew = request.getSetLockRequest().getIsLockRenew();
                boolean waitForLock = request.getSetLockRequest().getWaitForLock();
                // A renewal must not wait, so the combination renew plus wait is rejected.
                RpcChecks.checkArgument(!isLockRenew || !waitForLock,
                        "Set lock must not wait for lock renew!");
                final long lockLeaseTimeout = FILE_LOCK_TIMEOUT.getInMs();
                // This lock grace period lasts the full lock timeout (60 seconds by default),
                // longer than the 15-second redirect grace. During it, only renewals and first
                // RPCs after creation may set locks, and the request records that it was made in
                // the grace period.
                final boolean inGracePeriod = (device.getStartTime() + lockLeaseTimeout) >
                        TimeSync.getMillis();
                if (inGracePeriod && !isLockRenew && !request.getInitialRpcAfterCreation()) {
                    throw new ErrorResponseException(LOCK_MANAGER_RESTART_ERROR);
                }
                setLockRequest = new SetLockRequest(
                        capability.getFileId(),
                        TimeSync.getMicros(),
                        request.getSetLockRequest().getLockList(), isLockRenew, waitForLock,
                        inGracePeriod, lockLeaseTimeout);
            } else if (capability != null && request.hasUnlockRequest()) {
                // unlock
                unlockRequest = new SetLockState(request.getUnlockRequest().getLock());
            }

            // Three cases: an owner id on a file with no locks gives LOCK_EXPECTED. Locks that
            // deny access give ENTITY_IN_USE when no owner id was sent. With an owner id they give
            // LOCK_EXPECTED. No owner id and no locks lets the request pass.
            if (getLockType() != AccessMode.NONE && getLockType() != AccessMode.READ) {
                if (!request.getLockOwnerIdBytes().isEmpty() &&
                    (capability == null || !capability.hasLocks())) {
                    sendError(rpc, RpcChecks.getErrorResponse(RPC$ErrorType.LOCK_EXPECTED,
                                      "File %s has no locks registered for requesting user %s",
                                      request.getStorageFileId(),
                                      request.getLockOwnerId()),
                                      handle, latencyMetric);
                    return;
                } else if (capability != null && capability.hasLocks() &&
                           !capability.getLockSet().allowsAccess(request.getLockOwnerId(), getLockType())) {
                    if (request.getLockOwnerIdBytes().isEmpty()) {
                        sendError(rpc, RpcChecks.getErrorResponse(RPC$ErrorType.ENTITY_IN_USE,
                                              "File %s is currently locked by an other application." +
                                              " Make sure to lock the file first.",
                                              request.getStorageFileId()),
                                              handle, latencyMetric);
                       return;
                    } else {
                        sendError(rpc, RpcChecks.getErrorResponse(RPC$ErrorType.LOCK_EXPECTED,
                                              "File %s has no locks registered for requesting user %s",
                                              request.getStorageFileId(),
                                              request.getLockOwnerId()),
                                              handle, latencyMetric);
                       return;
                    }
                }
            }

            /* operation continuation depends on whether piggy-backed lock(set) was
             * requested or not
             */
            if (setLockRequest != null) {
                // At most one of the two lock requests is built, so exactly one of the three
                // continuations runs.
                this.executeWithLockSet(auth, setLockRequest, request, requestData, rpc,
                                        handle, device, latencyMetric, ctx);
            } else if (unlockRequest != null) {
                this.executeWithUnlock(auth, request, unlockRequest, requestData, rpc,
                                        handle, device, latencyMetric, ctx);
            } else {
                this.execute(auth, request, requestData, rpc, handle, device, latencyMetric, ctx);
            }
        } catch (ErrorResponseException e) {
            // Errors raised by the checks above go back to the client unchanged; any other
            // Throwable is logged and converted to an error response.
            sendError(rpc, e.getErrorResponse(), handle, latencyMetric);
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);

            sendError(rpc, RpcChecks.toErrorResponse(e), handle, latencyMetric);
        }
    }

    /**
     * Finishes a successful request. A failure to send is only logged, so closing the handle,
     * decrementing the counter and stopping the timer always run. A second call for the same
     * request would repeat all three.
     */
    protected void sendResponse(RpcCall rpc, Message response,
                             List body, FileHandle handle, LatencyTimer latencyMetric) {
        ExecutionContext.traceCurrent("StorageService:done");
        try {
            rpc.sendResponse(response, body);
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, null, e);
        }

        if (handle != null) {
            handle.close();
        }
        operationTracker.decrement();
        if (latencyMetric != null) {
            latencyMetric.stop();
        }
    }

    /**
     * Error counterpart of sendResponse with the same cleanup. It is safe to call before the
     * handle or timer exist, because nulls are skipped.
     */
    protected void sendError(RpcCall rpc, RPC$RPCHeader$ErrorResponse error,
                                      FileHandle handle, LatencyTimer latencyMetric) {
        ExecutionContext.traceCurrent("StorageService:failed");
        try {
            rpc.sendErrorResponse(error);
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, null, e);
        }

        if (handle != null) {
            handle.close();
        }
        operationTracker.decrement();
        if (latencyMetric != null) {
            latencyMetric.stop();
        }
    }

    /**
     * Check the request for device id and find the corresponding device.
     */
    private StorageDevice lookupDevice(STORAGESERVICE$StorageServiceRequest request)
            throws ErrorResponseException {

        // A request without a device id fails before the device map is consulted.
        RpcChecks.checkArgument(request.hasDeviceId(),
                "Invalid request with missing/empty device uuid");

        // The device map is keyed by device id; an unknown id gives UNKNOWN_RPC_TARGET.
        final StorageDevice device = (StorageDevice)devices.get(request.getDeviceId());
        if (device == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "request for unknown storage device %d", request.getDeviceId());
            }
            throw new ErrorResponseException(RPC$ErrorType.UNKNOWN_RPC_TARGET,
                    "Requested device %s is not registered with this service.",
                    request.getDeviceId());
        }

        // a device that is not ready reports an error
        final RPC$RPCHeader$ErrorResponse error = device.getUnavailableError();
        // The device's own error response is passed on unchanged to the client.
        if (error != null) {
            throw new ErrorResponseException(error);
        }

        return device;
    }

    /**
     * Validate an access capability against the allowed modes.
     */
    static void checkCapability(FILEDATAMODEL$FileAccessCapability cap, Set allowedModes)
            throws ErrorResponseException {
        // All three failures report CAPABILITY_INVALID: missing capability, capability without an
        // access mode, and a mode outside the allowed set.
        if (cap == null) {
            throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID,
                    "Capability invalid: Missing capability");
        }
        if (!cap.hasAccessMode()) {
            throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID,
                    "Capability invalid: Incomplete capability: " + cap.toString());
        }
        if (!allowedModes.contains(cap.getAccessMode())) {
            throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID,
                    "Capability invalid: Only access modes %s are permitted.",
                    allowedModes);
        }
    }

    /**
     * Stops at the first invalid lock; an empty collection counts as valid.
     */
    protected static boolean allLocksValid(Collection locks) {
        for (STORAGESERVICE$Lock lock : (Collection<STORAGESERVICE$Lock>)locks) {
            if (!isLockValid(lock)) {
                return false;
            }
        }

        return true;
    }

    /* check a lock for invalid offset and length; a length of -1 is allowed */
    protected static boolean isLockValid(STORAGESERVICE$Lock lock) {
        // Example: offset 0 with length -1 and offset 10 with length 5 are valid, while offset -1
        // or length -2 are not.
        return (lock.getOffset() >= 0) && (lock.getLength() >= -1);
    }
}
