/*
 * Builds replication requests for one remote replica and sends them asynchronously through the
 * generated replication service stub. Operations include status queries, backup reset and
 * initialization, writes, commits, truncates, lock lists, sync and freeze. Each call starts the
 * shared round-trip timer and creates an RpcControl typed with the expected response's default
 * instance. It attaches a callback that gets this sender, the start time and the caller's
 * ResultHandler. Methods taking a MessageBuffer build a fresh request when it is null, derive the
 * message from the buffer when it is initialized, or build a request, store it in the buffer and
 * send it untyped. Fields are set once in the constructor.
 */
package com.peldavik.data.ec;

import com.google.common.collect.Lists;
import com.google.protobuf.Message;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.instrumentation.metrics.MetricDefinition;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.monitoring.metrics.MetricUnit;
import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupECCommitRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupECCommitResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupFreezeFileRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupFreezeFileResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetStateRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetStateResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupSyncFileRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupSyncFileResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateExtendRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateExtendRequest$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteRequest$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteRequest$TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteRequest$TruncateParameter$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ForceBackupResetRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ForceBackupResetResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$GetTruncateLogRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$GetTruncateLogResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteRequest$Builder;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitializeBackupRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitializeBackupResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaStatusRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaStatusResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetFileLockListRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetFileLockListResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetTruncateLogRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetTruncateLogResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceClient;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Sends replication requests to a remote replica, optionally reusing an already serialized message.
 */
class ReplicaRpcSender implements ReplicationClient {

    /**
     * Static, so every sender shares one metric path and one duration unit. Each instance derives
     * its own timer from it in the constructor using its device's metric tags, so round-trip times
     * are kept apart per device.
     */
    private final static MetricDefinition roundTripLatency = new MetricDefinition("/osd/replication/roundtrip_latency",
            "Round-trip time of requests sent to remote replicas", MetricUnit.DURATION);

    /**
     * Read only by isRegistered, which asks it whether this device's local id is reachable; no
     * request in this class goes through it.
     */
    private final RpcClient availability;
    /**
     * Supplies the device id written into every request, the local id checked by isRegistered and
     * the metric tags for the timer. getDeviceId returns it unchanged.
     */
    private final ConfigHelper device;
    /**
     * Generated stub. The typed methods take concrete request classes; the methods ending in
     * Untyped take a plain Message, which is all the recycled-buffer branches have after patching.
     */
    private final STORAGESERVICEREPLICATIONServiceClient replicaClient;
    /**
     * One timer per sender. Every request method calls start() first and passes the returned
     * TimeSource to that request's callback, so the callback has the start point of the round
     * trip.
     */
    private final MetricTimer timer;

    /**
     * The stub arrives as rpcClient and is stored as replicaClient, while the separate RpcClient
     * is stored as availability. The timer is built here, so device must already provide its
     * metric tags when the sender is constructed.
     */
    ReplicaRpcSender(ConfigHelper device, STORAGESERVICEREPLICATIONServiceClient rpcClient,
            RpcClient availability) {
        this.device = device;
        this.replicaClient = rpcClient;
        this.availability = availability;
        this.timer = roundTripLatency.newTimer(device.getMetricTags());
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Registration here is purely the reachability of device's local id as answered by
     * availability; nothing is sent to the replica to find out.
     */
    @Override
    public boolean isRegistered() {
        return availability.isReachable(device.getLocalId());
    }

    /**
     * Returns the ConfigHelper object itself. The id value written into requests is
     * device.getDeviceId(), a separate call.
     */
    @Override
    public ConfigHelper getDeviceId() {
        return device;
    }

    /**
     * Asks the replica for its status on the file in capabilityRequest. The caller's
     * requestIsolatedPrimaryLease flag travels as the request's primary-epoch flag. The reply
     * reaches resultHandler through ReplicaStatusCallback, not through a return value.
     */
    @Override
    public void requestReplicaStatus(CapabilityRequest capabilityRequest,
            boolean requestIsolatedPrimaryLease, MessageBuffer recycledMessage,
            ResultHandler resultHandler) {
        // The timer starts before the request is built or patched, so the time handed to the
        // callback covers message preparation as well as the network round trip.
        final TimeSource since = timer.start();
        // The callback is attached before any send path runs, so whichever branch below sends the
        // request, the same control and handler receive the reply.
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$ReplicaStatusResponse.getDefaultInstance());
        control.setCallback(new ReplicaStatusCallback(this, since, resultHandler));
        // With no buffer, a typed request is built and sent directly and nothing is kept for reuse
        // by later calls.
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$ReplicaStatusRequest message =
                    STORAGESERVICEREPLICATION$ReplicaStatusRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setFileIdBytes(capabilityRequest.getFileIdBytes())
                    .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                    .setRequestPrimaryEpoch(requestIsolatedPrimaryLease).build();
            // This call concerns no single object, so getTimeout gets 0; the data-write methods in
            // this class pass the written object's number instead.
            replicaClient.getReplicaStatus(message, control, capabilityRequest.getTimeout(0));
        } else {
            // Final and assigned exactly once in whichever branch runs, then sent below; an
            // IOException in either branch leaves it unset and returns first.
            final Message patchedMessage;
            try {
                // Example: if the same buffer is handed in for three replicas in turn, the first
                // call finds it uninitialized and fills it via serialize. The next two take this
                // branch and only pass 444 and their own device id to toMessage, with no request
                // building at all.
                if (recycledMessage.isInitialized()) {
                    // Reuse the recycled message with this device's id patched in.
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    // This builder chain must match the one in the null-buffer branch field for
                    // field. Otherwise a request taken from the buffer on later calls would differ
                    // from one built fresh for the same arguments.
                    final STORAGESERVICEREPLICATION$ReplicaStatusRequest message =
                            STORAGESERVICEREPLICATION$ReplicaStatusRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setFileIdBytes(capabilityRequest.getFileIdBytes())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                                    .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setRequestPrimaryEpoch(requestIsolatedPrimaryLease).build();
                    // The freshly built request is sent as is; the buffer copy below is for later
                    // calls, not for this one.
                    patchedMessage = message;
                    // Stores this request, with this sender's own device id in it, into the
                    // buffer. That is why later calls reaching the initialized branch must replace
                    // the device id rather than send the stored bytes unchanged.
                    recycledMessage.serialize(message);
                }
            } catch (IOException e) {
                // Either toMessage or serialize failed. The handler receives an RPC error carrying
                // the exception text, and the method returns before anything is sent, so the
                // control and its callback are left unused.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + e));
                return;
            }
            // The untyped entry point is needed because patchedMessage is only known as a Message,
            // not as a ReplicaStatusRequest. The timeout is derived with 0 just as in the typed
            // branch.
            replicaClient.getReplicaStatusUntyped(patchedMessage, control,
                    capabilityRequest.getTimeout(0));
        }
    }

    /**
     * Sends the backup's own local replica state and asks the replica for its backup reset state.
     * This method takes no buffer, so every call builds a fresh typed request with the file id
     * bytes.
     */
    @Override
    public void queryBackupResetState(CapabilityRequest capabilityRequest,
            STORAGESERVICEREPLICATION$ReplicaState localState,
            ResultHandler resultHandler) {
        // Timed from before the request is built; BackupResetStateCallback receives the start time
        // along with the handler.
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$BackupResetStateResponse.getDefaultInstance());
        control.setCallback(new BackupResetStateCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$BackupResetStateRequest message =
                STORAGESERVICEREPLICATION$BackupResetStateRequest.newBuilder()
                .setDeviceId(device.getDeviceId())
                .setFileIdBytes(capabilityRequest.getFileIdBytes())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .setBackupLocalState(localState).build();
        // No object number applies here, so the timeout is derived with 0.
        replicaClient.getBackupResetState(message, control, capabilityRequest.getTimeout(0));
    }

    /**
     * Pushes a given BackupResetState to the replica. The request carries the device id, file id
     * bytes, on-disk format and replica set from capabilityRequest plus the reset state; there is
     * no buffer reuse.
     */
    @Override
    public void forceBackupReset(CapabilityRequest capabilityRequest,
            STORAGESERVICEREPLICATION$BackupResetState resetState,
            ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$ForceBackupResetResponse.getDefaultInstance());
        control.setCallback(new EcCommitCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$ForceBackupResetRequest message =
                STORAGESERVICEREPLICATION$ForceBackupResetRequest.newBuilder()
                .setDeviceId(device.getDeviceId())
                .setFileIdBytes(capabilityRequest.getFileIdBytes())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .setBackupResetState(resetState).build();
        // Sent typed with a timeout derived from 0, like the other calls that target the file
        // rather than one object.
        replicaClient.forceBackupReset(message, control, capabilityRequest.getTimeout(0));
    }

    /**
     * Sends an initialization state for a backup of the file. The request is always built fresh,
     * and the response type expected by the control is InitializeBackupResponse.
     */
    @Override
    public void initializeBackup(CapabilityRequest capabilityRequest,
            STORAGESERVICEREPLICATION$BackupInitializationState initState, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$InitializeBackupResponse.getDefaultInstance());
        control.setCallback(new EcRepairCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$InitializeBackupRequest message =
                STORAGESERVICEREPLICATION$InitializeBackupRequest.newBuilder()
                .setDeviceId(device.getDeviceId())
                .setFileIdBytes(capabilityRequest.getFileIdBytes())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .setInitState(initState).build();
        replicaClient.initializeBackup(message, control, capabilityRequest.getTimeout(0));
    }

    /**
     * Sends one object's data to the replica together with its object number and version, block
     * metadata and the sync and direct-write flags. The timeout is derived from the object number
     * rather than 0. The same three-way buffer handling as requestReplicaStatus applies.
     */
    @Override
    public void initialFastWrite(CapabilityRequest capabilityRequest,
            BlockWriteData writeData, boolean syncWrite, boolean isDirectWrite,
            ReusableBuffer payload, EcOptions ecOptions,
            MessageBuffer recycledMessage, ResultHandler resultHandler) {
        // Checked only when assertions are enabled; otherwise a null payload surfaces as a
        // NullPointerException at createViewBuffer below, after the timer has started and the
        // callback is set.
        assert payload != null;

        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$InitialFastWriteResponse.getDefaultInstance());
        control.setCallback(new InitialFastWriteCallback(this, since, resultHandler));
        // A null buffer means a typed request is built and sent, and nothing is stored for other
        // replicas.
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$InitialFastWriteRequest$Builder builder =
                    STORAGESERVICEREPLICATION$InitialFastWriteRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setFileIdBytes(capabilityRequest.getFileIdBytes())
                    .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                    .setReplicaSet(capabilityRequest.getReplicaSet())
                    .setObjectNumber(writeData.getObjectNumber())
                    .setObjectVersion(writeData.getObjectVersion())
                    .addAllBlockMetadata(writeData.getBlockMetadata(true))
                    .setSyncWrite(syncWrite)
                    .setDirectWrite(isDirectWrite);
            // EC options are optional. When ecOptions is null the field stays unset in the request
            // rather than being filled with defaults here.
            if (ecOptions != null) {
                builder.setEcOptions(ecOptions.toEcOptions());
            }
            // The payload travels as a one-element list holding a view buffer made from it, not
            // the payload object itself. A new view is created for each send, so repeated sends of
            // the same payload each get their own view.
            replicaClient.backupInitialFastWrite(builder.build(), control,
                    Lists.newArrayList(payload.createViewBuffer()), capabilityRequest.getTimeout(writeData.getObjectNumber()));
        } else {
            final Message patchedMessage;
            try {
                // Reuse branch: the block metadata, versions and flags come from the stored bytes,
                // so the writeData and flag arguments of this call only matter for building the
                // request when the buffer is empty.
                if (recycledMessage.isInitialized()) {
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    // Must stay identical to the builder chain in the null-buffer branch,
                    // including the conditional EC options, so buffered and fresh requests agree.
                    final STORAGESERVICEREPLICATION$InitialFastWriteRequest$Builder builder =
                            STORAGESERVICEREPLICATION$InitialFastWriteRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setFileIdBytes(capabilityRequest.getFileIdBytes())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setObjectNumber(writeData.getObjectNumber())
                            .setObjectVersion(writeData.getObjectVersion())
                            .addAllBlockMetadata(writeData.getBlockMetadata(true))
                            .setSyncWrite(syncWrite)
                            .setDirectWrite(isDirectWrite);
                    if (ecOptions != null) {
                        builder.setEcOptions(ecOptions.toEcOptions());
                    }
                    final STORAGESERVICEREPLICATION$InitialFastWriteRequest request =
                            builder.build();
                    patchedMessage = request;
                    // Stores the built request, including this sender's device id, in the buffer
                    // for later calls; an IOException here skips the send below.
                    recycledMessage.serialize(request);
                }
            } catch (IOException e) {
                // Preparation failed. The handler gets the error directly, and the payload view is
                // never created because the method returns first.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + e));
                return;
            }
            // Sent through the untyped stub with the same view-buffer attachment and
            // object-number-based timeout as the typed branch.
            replicaClient.backupInitialFastWriteUntyped(patchedMessage, control,
                    Lists.newArrayList(payload.createViewBuffer()), capabilityRequest.getTimeout(writeData.getObjectNumber()));
        }
    }

    /**
     * Requests the replica's truncate log, sending requiredTruncateVersion. Unlike most requests
     * here, the file is identified with getFileId() rather than the id bytes, and there is no
     * buffer reuse.
     */
    @Override
    public void getTruncateLog(CapabilityRequest capabilityRequest, long requiredTruncateVersion,
            ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$GetTruncateLogResponse.getDefaultInstance());
        control.setCallback(new TruncateLogCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$GetTruncateLogRequest message =
                STORAGESERVICEREPLICATION$GetTruncateLogRequest.newBuilder()
                .setDeviceId(device.getDeviceId())
                .setFileId(capabilityRequest.getFileId())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .setRequiredTruncateVersion(requiredTruncateVersion).build();
        // Typed send with a timeout derived from 0.
        replicaClient.getTruncateLog(message, control, capabilityRequest.getTimeout(0));
    }

    /**
     * Sends a commit for the given commit id with the repairOverwrite and allObjectsRestored
     * flags. primaryEpoch is sent as the expected primary epoch. Supports the same three-way
     * buffer handling as the other buffered methods.
     */
    @Override
    public void backupECCommit(CapabilityRequest capabilityRequest, long commitId,
            boolean repairOverwrite, boolean allObjectsRestored, int primaryEpoch,
            MessageBuffer recycledMessage, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$BackupECCommitResponse.
                getDefaultInstance());
        control.setCallback(new OsdWriteCallback(this, since, resultHandler));
        // No buffer: the request is built once and sent typed, with nothing stored for later
        // calls.
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$BackupECCommitRequest request =
                    STORAGESERVICEREPLICATION$BackupECCommitRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setFileIdBytes(capabilityRequest.getFileIdBytes())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setCommitId(commitId)
                            .setRepairOverwrite(repairOverwrite)
                            .setAllObjectsRestored(allObjectsRestored)
                            .setExpectedPrimaryEpoch(primaryEpoch).build();
            replicaClient.backupECCommit(request, control, capabilityRequest.getTimeout(0));
        } else {
            final Message patchedMessage;
            try {
                if (recycledMessage.isInitialized()) {
                    // Reuse branch: commitId, both flags and primaryEpoch are not read here, since
                    // everything except the device id comes from the buffer's stored bytes.
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    // Must match the builder chain in the null-buffer branch so stored and fresh
                    // requests carry the same fields.
                    final STORAGESERVICEREPLICATION$BackupECCommitRequest request =
                            STORAGESERVICEREPLICATION$BackupECCommitRequest.newBuilder()
                                    .setDeviceId(device.getDeviceId())
                                    .setFileIdBytes(capabilityRequest.getFileIdBytes())
                                    .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                                    .setReplicaSet(capabilityRequest.getReplicaSet())
                                    .setCommitId(commitId)
                                    .setRepairOverwrite(repairOverwrite)
                                    .setAllObjectsRestored(allObjectsRestored)
                                    .setExpectedPrimaryEpoch(primaryEpoch).build();
                    patchedMessage = request;
                    // Stores the built request in the buffer for later calls; this call still
                    // sends the request object itself.
                    recycledMessage.serialize(request);
                }
            } catch (IOException e) {
                // toMessage or serialize threw. The handler receives the failure and no commit
                // request is sent.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + e));
                return;
            }

            // Untyped send of whichever message the branches produced, with a timeout derived from
            // 0.
            replicaClient.backupECCommitUntyped(patchedMessage, control,
                    capabilityRequest.getTimeout(0));

        }
    }

    /**
     * Asks the replica to set a new version and commit id on one object. The request carries the
     * expected values (object version, truncate log tail version and primary epoch) next to the
     * new ones (newObjectVersion from objectVersion, newObjectCommitId from objectCommitId).
     */
    @Override
    public void backupUpdateEcObjectCommitId(CapabilityRequest capabilityRequest,
            long objectNumber, long expectedObjectVersion, long truncateLogTailVersion,
            long objectVersion, long objectCommitId, int primaryEpoch, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdResponse.getDefaultInstance());
        control.setCallback(new EcTruncateCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest request =
                STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest.newBuilder()
                        .setDeviceId(device.getDeviceId())
                        .setFileIdBytes(capabilityRequest.getFileIdBytes())
                        .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                        .setReplicaSet(capabilityRequest.getReplicaSet())
                        .setObjectNumber(objectNumber)
                        .setExpectedObjectVersion(expectedObjectVersion)
                        .setExpectedTruncateLogTailVersion(truncateLogTailVersion)
                        .setNewObjectVersion(objectVersion)
                        .setNewObjectCommitId(objectCommitId)
                        .setExpectedPrimaryEpoch(primaryEpoch).build();
        // The stub's two-argument form is used here, so no timeout derived from capabilityRequest
        // is passed for this request.
        replicaClient.backupUpdateEcObjectCommitId(request, control);
    }

    /**
     * Sends the file's replicated lock list. The file is identified by getFileId() rather than the
     * id bytes, and the recycled buffer is handled in the same three ways as in the other buffered
     * methods.
     */
    @Override
    public void setFileLockList(CapabilityRequest capabilityRequest,
            STORAGESERVICEREPLICATION$ReplicatedFileLockList locks, MessageBuffer recycledMessage,
            ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$SetFileLockListResponse.getDefaultInstance());
        control.setCallback(new EcWriteCallback(this, since, resultHandler));
        // A null buffer means a fresh typed request, sent without storing anything for reuse.
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$SetFileLockListRequest message =
                    STORAGESERVICEREPLICATION$SetFileLockListRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setFileId(capabilityRequest.getFileId())
                    .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                    .setReplicaSet(capabilityRequest.getReplicaSet())
                    .setLocks(locks).build();
            replicaClient.setFileLockList(message, control, capabilityRequest.getTimeout(0));
        } else {
            final Message patchedMessage;
            try {
                if (recycledMessage.isInitialized()) {
                    // Reuse branch: locks is not read, so the stored lock list is sent with only
                    // the device id replaced.
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    // Must match the null-buffer builder chain field for field.
                    final STORAGESERVICEREPLICATION$SetFileLockListRequest request =
                            STORAGESERVICEREPLICATION$SetFileLockListRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setFileId(capabilityRequest.getFileId())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setLocks(locks).build();
                    patchedMessage = request;
                    // Stores the built request in the buffer; later calls with the same buffer
                    // take the reuse branch.
                    recycledMessage.serialize(request);
                }
            } catch (IOException e) {
                // On IOException the handler gets the error and no lock list request is sent.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + e));
                return;
            }
            // Untyped send with a timeout derived from 0.
            replicaClient.setFileLockListUntyped(patchedMessage, control, capabilityRequest.getTimeout(0));
        }
    }

    /**
     * Sends a truncate log together with the expected primary epoch. The request is always built
     * fresh, and the untyped List goes straight to addAllTruncateLog, so its elements must be
     * entries the generated builder accepts.
     */
    @Override
    public void setTruncateLog(CapabilityRequest capabilityRequest, int primaryEpoch,
            List truncateLog, MessageBuffer recycledMessage, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$SetTruncateLogResponse.getDefaultInstance());
        control.setCallback(new SetTruncateLogCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$SetTruncateLogRequest message =
                STORAGESERVICEREPLICATION$SetTruncateLogRequest.newBuilder()
                .setDeviceId(device.getDeviceId())
                .setFileId(capabilityRequest.getFileId())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .setExpectedPrimaryEpoch(primaryEpoch)
                .addAllTruncateLog(truncateLog).build();
        // Typed send with a timeout derived from 0.
        replicaClient.setTruncateLog(message, control, capabilityRequest.getTimeout(0));
    }

    /**
     * Sends the truncate entries in truncateDiff as the request's truncate log, together with the
     * expected primary epoch. The device id is set last in the chain, but the order of builder
     * calls does not affect the built message.
     */
    @Override
    public void backupTruncateShrink(CapabilityRequest capabilityRequest, List truncateDiff,
            EcOptions ecOptions, int primaryEpoch, MessageBuffer recycledMessage,
            ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(
                STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse.getDefaultInstance());
        control.setCallback(new BackupTruncateShrinkCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest$Builder messageBuilder =
                STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest.newBuilder()
                .setFileId(capabilityRequest.getFileId())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .addAllTruncateLog(truncateDiff)
                .setExpectedPrimaryEpoch(primaryEpoch)
                .setDeviceId(device.getDeviceId());
        // For truncates the options are converted with toTruncateEcOptions, not the toEcOptions
        // used by the write methods. A null ecOptions leaves the field unset.
        if (ecOptions != null) {
            messageBuilder.setTruncateEcOptions(ecOptions.toTruncateEcOptions());
        }
        // Built and sent typed in one step; nothing here is stored for reuse.
        replicaClient.backupTruncateShrink(messageBuilder.build(), control,
                capabilityRequest.getTimeout(0));
    }

    /**
     * Sends a truncate that grows the file: the expected object version, the new object version,
     * the truncate epoch, the new file size and the expected primary epoch. Optional EC options
     * are converted as in backupTruncateShrink.
     */
    @Override
    public void backupTruncateExtend(CapabilityRequest capabilityRequest, long objectVersion,
            long newObjectVersion, long truncateEpoch, long newFileSize, EcOptions ecOptions, int primaryEpoch,
            ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(
                STORAGESERVICEREPLICATION$BackupTruncateShrinkResponse.getDefaultInstance());
        control.setCallback(new BackupTruncateShrinkCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$BackupTruncateExtendRequest$Builder messageBuilder =
                STORAGESERVICEREPLICATION$BackupTruncateExtendRequest.newBuilder()
                .setDeviceId(device.getDeviceId())
                .setFileId(capabilityRequest.getFileId())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .setExpectedPrimaryEpoch(primaryEpoch)
                .setExpectedObjectVersion(objectVersion)
                .setNewObjectVersion(newObjectVersion)
                .setTruncateEpoch(truncateEpoch)
                .setNewFileSize(newFileSize);
        // Null ecOptions leaves the truncate EC options unset.
        if (ecOptions != null) {
            messageBuilder.setTruncateEcOptions(ecOptions.toTruncateEcOptions());
        }
        // Sent typed with a timeout derived from 0.
        replicaClient.backupTruncateExtend(messageBuilder.build(), control, capabilityRequest.getTimeout(0));
    }

    /**
     * Requests one object from the replica. minimalObjectVersion is sent as the minimum object
     * version the replica should return.
     */
    @Override
    public void readObject(CapabilityRequest capabilityRequest, long objectNumber,
            long minimalObjectVersion, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(STORAGESERVICEREPLICATION$ReadObjectResponse.
                getDefaultInstance());
        control.setCallback(new ReadObjectCallback(this, since, resultHandler));
        final STORAGESERVICEREPLICATION$ReadObjectRequest request =
                STORAGESERVICEREPLICATION$ReadObjectRequest.newBuilder()
                .setFileId(capabilityRequest.getFileId())
                .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                .setReplicaSet(capabilityRequest.getReplicaSet())
                .setMinimumObjectVersion(minimalObjectVersion)
                .setObjectNumber(objectNumber)
                .setDeviceId(device.getDeviceId()).build();
        // The third stub argument is the layout's object size in bytes narrowed to int. Per Java's
        // narrowing rules, a size above Integer.MAX_VALUE would wrap to a different, possibly
        // negative, number.
        replicaClient.readObject(request, control,
                (int) capabilityRequest.getLayout().getObjectSizeBytes());
    }

    /**
     * Sends one object's data with its version expectations: the expected object version, the
     * backup-local truncate version sent as truncate log tail version, the truncate version clock
     * sent as current truncate version, and the sync, direct-write and deallocate flags. data may
     * be null here.
     */
    @Override
    public void backupWrite(CapabilityRequest capabilityRequest,
            BlockWriteData writeData, long expectedObjectVersion, long backupLocalTruncateVer,
            long truncateVersionClock, boolean syncWrite, boolean directWrite, boolean unused,
            boolean deallocate, ReusableBuffer data, EcOptions ecOptions,
            GlobalTypes$OSDWriteResponse response, int primaryEpoch,
            MessageBuffer recycledMessage, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(
                STORAGESERVICEREPLICATION$BackupWriteResponse.getDefaultInstance());
        control.setCallback(new BackupWriteCallback(this, since, resultHandler));

        // No buffer: build and send typed, without keeping a copy.
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$BackupWriteRequest$Builder message =
                    STORAGESERVICEREPLICATION$BackupWriteRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setExpectedObjectVersion(expectedObjectVersion)
                    .setFileIdBytes(capabilityRequest.getFileIdBytes())
                    .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                    .setReplicaSet(capabilityRequest.getReplicaSet())
                    .setObjectNumber(writeData.getObjectNumber())
                    .setObjectVersion(writeData.getObjectVersion())
                    .addAllBlockMetadata(writeData.getBlockMetadata(true))
                    .setTruncateLogTailVersion(backupLocalTruncateVer)
                    .setSyncWrite(syncWrite)
                    .setDirectWrite(directWrite)
                    .setDeallocateBlocks(deallocate)
                    .setCurrentTruncateVersion(truncateVersionClock)
                    .setExpectedPrimaryEpoch(primaryEpoch);
            // A null ecOptions leaves the EC options unset in the request.
            if (ecOptions != null) {
                message.setEcOptions(ecOptions.toEcOptions());
            }
            // A null data argument sends no attachment list at all. Otherwise a one-element list
            // with a new view buffer of data is attached, and the timeout is derived from the
            // object number.
            replicaClient.backupWrite(message.build(), control,
                    data == null ? null : Collections.singletonList(data.createViewBuffer()),
                    capabilityRequest.getTimeout(writeData.getObjectNumber()));

        } else {
            final Message patchedMessage;
            try {
                if (recycledMessage.isInitialized()) {
                    // Reuse branch: all write fields except the device id come from the buffer's
                    // stored bytes.
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    // Must stay identical to the builder chain of the null-buffer branch,
                    // including the conditional EC options.
                    final STORAGESERVICEREPLICATION$BackupWriteRequest$Builder message =
                            STORAGESERVICEREPLICATION$BackupWriteRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setExpectedObjectVersion(expectedObjectVersion)
                            .setFileIdBytes(capabilityRequest.getFileIdBytes())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setObjectNumber(writeData.getObjectNumber())
                            .setObjectVersion(writeData.getObjectVersion())
                            .addAllBlockMetadata(writeData.getBlockMetadata(true))
                            .setTruncateLogTailVersion(backupLocalTruncateVer)
                            .setSyncWrite(syncWrite)
                            .setDirectWrite(directWrite)
                            .setDeallocateBlocks(deallocate)
                            .setCurrentTruncateVersion(truncateVersionClock)
                            .setExpectedPrimaryEpoch(primaryEpoch);
                    if (ecOptions != null) {
                        message.setEcOptions(ecOptions.toEcOptions());
                    }
                    final STORAGESERVICEREPLICATION$BackupWriteRequest request =
                            message.build();
                    patchedMessage = request;
                    // Stores this request for later calls with the same buffer.
                    recycledMessage.serialize(request);
                }
            } catch (IOException e) {
                // The handler gets the preparation error and no write is sent; the data argument
                // is left untouched.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + e));
                return;
            }
            // Untyped send with the same null-or-view attachment rule and the same
            // object-number-based timeout as the typed branch.
            replicaClient.backupWriteUntyped(patchedMessage, control,
                    data == null ? null : Collections.singletonList(data.createViewBuffer()),
                    capabilityRequest.getTimeout(writeData.getObjectNumber()));
        }
    }

    /**
     * Sends a data write with a truncate attached to the same request: the new file size, the
     * truncate version clock and the truncate log travel as the request's piggy-backed truncate
     * parameter. Unlike backupWrite, data is required here.
     */
    @Override
    public void backupWriteWithTruncate(CapabilityRequest capabilityRequest,
            long expectedObjectVersion, long newFileSize, long truncateVersionClock,
            List truncateLog, BlockWriteData writeData, ReusableBuffer data,
            EcOptions ecOptions, int primaryEpoch, MessageBuffer recycledMessage,
            ResultHandler resultHandler) {
        // Checked only with assertions enabled; a null data would otherwise fail at
        // createViewBuffer after the timer and callback are set up.
        assert data != null;
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(
                STORAGESERVICEREPLICATION$BackupWriteResponse.getDefaultInstance());
        control.setCallback(new BackupWriteCallback(this, since, resultHandler));
        // Built once before the branch and shared by both build paths. truncateVersionClock is
        // stored in the truncate epoch field. Passing the builder to setPiggyBackedTruncate makes
        // the generated code build it at that point.
        final STORAGESERVICEREPLICATION$BackupWriteRequest$TruncateParameter$Builder
                truncateInfoBuilder = STORAGESERVICEREPLICATION$BackupWriteRequest$TruncateParameter.newBuilder()
                .setNewFileSize(newFileSize)
                .setTruncateEpoch(truncateVersionClock)
                .addAllTruncateLog(truncateLog);
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$BackupWriteRequest$Builder message =
                    STORAGESERVICEREPLICATION$BackupWriteRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setExpectedObjectVersion(expectedObjectVersion)
                    .setFileIdBytes(capabilityRequest.getFileIdBytes())
                    .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                    .setReplicaSet(capabilityRequest.getReplicaSet())
                    .setObjectNumber(writeData.getObjectNumber())
                    .setObjectVersion(writeData.getObjectVersion())
                    .addAllBlockMetadata(writeData.getBlockMetadata(true))
                    .setPiggyBackedTruncate(truncateInfoBuilder)
                            .setExpectedPrimaryEpoch(primaryEpoch);
            // A null ecOptions leaves the EC options unset.
            if (ecOptions != null) {
                message.setEcOptions(ecOptions.toEcOptions());
            }
            // Sent typed with a single view buffer of data and a timeout derived from the object
            // number.
            replicaClient.backupWrite(message.build(), control,
                    Lists.newArrayList(data.createViewBuffer()),
                    capabilityRequest.getTimeout(writeData.getObjectNumber()));
        } else {
            final Message patchedMessage;
            try {
                if (recycledMessage.isInitialized()) {
                    // Reuse branch: the truncate parameter built above is not used, because the
                    // stored bytes already contain whatever was serialized first.
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    // Must match the null-buffer builder chain, including the piggy-backed
                    // truncate and the conditional EC options.
                    final STORAGESERVICEREPLICATION$BackupWriteRequest$Builder message =
                            STORAGESERVICEREPLICATION$BackupWriteRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setExpectedObjectVersion(expectedObjectVersion)
                            .setFileIdBytes(capabilityRequest.getFileIdBytes())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setObjectNumber(writeData.getObjectNumber())
                            .setObjectVersion(writeData.getObjectVersion())
                            .addAllBlockMetadata(writeData.getBlockMetadata(true))
                            .setPiggyBackedTruncate(truncateInfoBuilder)
                            .setExpectedPrimaryEpoch(primaryEpoch);
                    if (ecOptions != null) {
                        message.setEcOptions(ecOptions.toEcOptions());
                    }
                    final STORAGESERVICEREPLICATION$BackupWriteRequest request =
                            message.build();
                    patchedMessage = request;
                    // Stores the built write-with-truncate request in the buffer for later calls.
                    recycledMessage.serialize(request);
                }
            } catch (IOException e) {
                // Preparation failed: the handler gets the error and no write or truncate is sent.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + e));
                return;
            }
            // Untyped send with the same view-buffer attachment and object-number-based timeout.
            replicaClient.backupWriteUntyped(patchedMessage, control,
                    Lists.newArrayList(data.createViewBuffer()),
                    capabilityRequest.getTimeout(writeData.getObjectNumber()));
        }
    }

    /**
     * Asks the replica to sync the file. The request carries only the identifying fields (device
     * id, file id string, on-disk format, replica set), so reusing a buffer only saves building
     * these.
     */
    @Override
    public void backupSyncFile(CapabilityRequest capabilityRequest,
            MessageBuffer recycledMessage, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(
                STORAGESERVICEREPLICATION$BackupSyncFileResponse.getDefaultInstance());
        control.setCallback(new BackupSyncFileCallback(this, since, resultHandler));
        // No buffer: fresh typed request, nothing stored.
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$BackupSyncFileRequest request =
                    STORAGESERVICEREPLICATION$BackupSyncFileRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setFileId(capabilityRequest.getFileId())
                    .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                    .setReplicaSet(capabilityRequest.getReplicaSet()).build();
            replicaClient.backupSyncFile(request, control, capabilityRequest.getTimeout(0));
        } else {
            final Message patchedMessage;
            try {
                if (recycledMessage.isInitialized()) {
                    // Reuse branch: the device id is replaced in the stored bytes and the rest is
                    // sent unchanged.
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    final STORAGESERVICEREPLICATION$BackupSyncFileRequest request =
                            STORAGESERVICEREPLICATION$BackupSyncFileRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setFileId(capabilityRequest.getFileId())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet()).build();
                    patchedMessage = request;
                    // Stores the built request in the buffer for later calls.
                    recycledMessage.serialize(request);
                }
            } catch (IOException exc) {
                // The handler gets the error and no sync request is sent.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + exc));
                return;
            }
            // Untyped send with a timeout derived from 0.
            replicaClient.backupSyncFileUntyped(patchedMessage, control,
                    capabilityRequest.getTimeout(0));
        }
    }

    /**
     * Asks the replica to freeze the file, sending primaryEpoch as the expected primary epoch.
     * Buffer handling follows the same three cases as the other buffered methods.
     */
    @Override
    public void backupFreezeFile(CapabilityRequest capabilityRequest, int primaryEpoch,
            MessageBuffer recycledMessage, ResultHandler resultHandler) {
        final TimeSource since = timer.start();
        final RpcControl control = new RpcControl(
                STORAGESERVICEREPLICATION$BackupFreezeFileResponse.getDefaultInstance());
        control.setCallback(new BackupFreezeFileCallback(this, since, resultHandler));
        // No buffer: build and send typed, nothing kept.
        if (recycledMessage == null) {
            final STORAGESERVICEREPLICATION$BackupFreezeFileRequest request =
                    STORAGESERVICEREPLICATION$BackupFreezeFileRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setFileId(capabilityRequest.getFileId())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setExpectedPrimaryEpoch(primaryEpoch).build();
            replicaClient.backupFreezeFile(request, control, capabilityRequest.getTimeout(0));
        } else {
            final Message patchedMessage;
            try {
                if (recycledMessage.isInitialized()) {
                    // Reuse branch: the stored epoch is sent, not the primaryEpoch argument of
                    // this call.
                    patchedMessage = recycledMessage.toMessage(444, device.getDeviceId());
                } else {
                    final STORAGESERVICEREPLICATION$BackupFreezeFileRequest request =
                            STORAGESERVICEREPLICATION$BackupFreezeFileRequest.newBuilder()
                            .setDeviceId(device.getDeviceId())
                            .setFileId(capabilityRequest.getFileId())
                            .setOnDiskFormat(capabilityRequest.getLayout().getFormat())
                            .setReplicaSet(capabilityRequest.getReplicaSet())
                            .setExpectedPrimaryEpoch(primaryEpoch).build();
                    patchedMessage = request;
                    // Stores the built request, epoch included, in the buffer for later calls.
                    recycledMessage.serialize(request);
                }
            } catch (IOException exc) {
                // The handler gets the error and the freeze request is never sent.
                resultHandler.fail(RpcChecks.error("Could not patch message: " + exc));
                return;
            }
            // Untyped send with a timeout derived from 0.
            replicaClient.backupFreezeFileUntyped(patchedMessage, control,
                    capabilityRequest.getTimeout(0));
        }
    }
}
