/*
 * Serves RPCs that add, remove and list members of the registry's own replica set, stored in the
 * volume behind replicaDatabase. Each RPC first checks the caller: management callers must hold
 * the matching REGISTRY_REPLICASET permission, and all others must be services. Additions are
 * validated against deviceDatabase. Changes are logged and written to the audit log before the
 * replica set is modified. setAuditLog must be called before any add or remove reaches
 * auditLog.record, or that call throws NullPointerException.
 */
package com.peldavik.registry.service;

import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREPLICATION$AddDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION$AddDirReplicaResponse;
import com.peldavik.proto.DIRREPLICATION$ListDirReplicasRequest;
import com.peldavik.proto.DIRREPLICATION$ListDirReplicasResponse;
import com.peldavik.proto.DIRREPLICATION$ListDirReplicasResponse$Builder;
import com.peldavik.proto.DIRREPLICATION$RemoveDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseConfig;
import com.peldavik.registry.database.Table;
import com.peldavik.replication.database.Volume;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.rpc.RpcCall;
import lombok.SneakyThrows;

/**
 * RPC service that maintains the registry's replica set.
 */
public class ReplicaSetService extends DIRREPLICATIONServiceSkeleton {
    private final DatabaseConfig replicaDatabase;
    private final RpcAccessControl authenticator;
    private final Table deviceDatabase;
    /**
     * Set after construction through setAuditLog and null until then.
     */
    private AuditLogService auditLog;

    public ReplicaSetService(DatabaseConfig replicaDatabase, RpcAccessControl authenticator,
                             Table deviceDatabase) {
        this.replicaDatabase = replicaDatabase;
        this.authenticator = authenticator;
        this.deviceDatabase = deviceDatabase;
    }

    public void setAuditLog(AuditLogService auditLog) {
        this.auditLog = auditLog;
    }

    @Override
    @SneakyThrows
    public void addDirReplica(DIRREPLICATION$AddDirReplicaRequest request, RpcCall handler) {
        // ac stays null for service callers, and the audit entry then names the user "Service".
        AccessContext ac = null;
        if (authenticator.hasManagementAccess(handler)) {
            ac = authenticator.resolveAccessScope(handler);
            ac.checkPermission(Permission.REGISTRY_REPLICASET_UPDATE);
        } else {
            ServiceAccessControl.allowOnlyServices(handler);
        }
        // Validation runs before the database is touched, so a rejected device leaves no audit
        // entry.
        validateRegistryDevice(request.getDeviceId());

        Volume db = replicaDatabase.getVolume();
        try {
            ReplicaSet rs = db.getReplicaSet(false);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Adding device %s to Registry replica set. Replica set before: %s", request.getDeviceId(), rs);
            // The audit entry is written before addReplica runs, so it records the attempt even
            // when the add then throws.
            auditLog.record(ac != null ? ac.getUserNameBytes() : com.google.protobuf.ByteString.copyFromUtf8("Service"),
                    "Adding device " + request.getDeviceId() + " to Registry replica set " + rs,
                    DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, request.getDeviceId(), request.getCommentBytes());
            db.addReplica(request.getDeviceId(), false);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "An error occurred while attempting to add replica %s to registry: %s", request.getDeviceId(), e);
            // Rethrown after logging so the caller receives the database's error.
            throw e;
        }
        // The replica set is read again so the log shows it after the change.
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Successfully added device %s to Registry replica set. New replica set: %s", request.getDeviceId(), db.getReplicaSet(false));
        handler.sendResponse(DIRREPLICATION$AddDirReplicaResponse.getDefaultInstance(), null);
    }

    /**
     * Accepts a device only if it exists, is ONLINE and lists a DIR_DEVICE content entry. The
     * checks run in that order: a missing device reports ENTITY_NOT_FOUND, and an ONLINE device
     * without DIR_DEVICE reports INVALID_ARGUMENTS.
     */
    @SneakyThrows
    void validateRegistryDevice(String deviceId) {
        DIRDATAMODEL$StorageDevice device = (DIRDATAMODEL$StorageDevice) deviceDatabase.get(deviceId);
        if (device == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Device " + deviceId + " does not exist");
        }
        if (device.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Device " + deviceId + " is not ONLINE, but is in mode " + device.getDeviceStatus().name());
        }
        boolean isRegistry = false;
        // One DIR_DEVICE entry among the contents is enough, and the loop stops at the first one.
        for (DIRDATAMODEL$DeviceContent dc : device.getContentList()) {
            if (dc.getContentType() == DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE) {
                isRegistry = true;
                break;
            }
        }

        if (!isRegistry) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Device " + deviceId + " is not a registry device");
        }
    }

    /**
     * Uses the same caller check as addDirReplica. The audit user name is resolved here, so the
     * public removeFromReplicaSet can also be called directly with a different name.
     */
    @Override
    public void removeDirReplica(DIRREPLICATION$RemoveDirReplicaRequest req, RpcCall handler) {
        AccessContext ac = null;
        if (authenticator.hasManagementAccess(handler)) {
            ac = authenticator.resolveAccessScope(handler);
            ac.checkPermission(Permission.REGISTRY_REPLICASET_UPDATE);
        } else {
            ServiceAccessControl.allowOnlyServices(handler);
        }
        removeFromReplicaSet(req.getDeviceId(),
                ac != null ? ac.getUserNameBytes() : com.google.protobuf.ByteString.copyFromUtf8("Service"),
                req.getCommentBytes());
        handler.sendResponse(DIRREPLICATION$AddDirReplicaResponse.getDefaultInstance(), null);
    }

    /**
     * Removing a device that is not a member returns at once, with no log line and no audit entry,
     * so a repeated removal does nothing.
     */
    @SneakyThrows
    public void removeFromReplicaSet(String deviceId, com.google.protobuf.ByteString userName, com.google.protobuf.ByteString comment) {
        Volume db = replicaDatabase.getVolume();

        try {
            if (!db.containsReplica(deviceId)) {
                return;
            }
            ReplicaSet rs = db.getReplicaSet(false);
            Logging.logMessage(Logging.LEVEL_INFO, this, "Removing device %s from Registry replica set %s", deviceId, rs);
            auditLog.record(userName,
                    "Removing device " + deviceId + " from Registry replica set " + rs,
                    DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, deviceId, comment);
            db.removeReplica(deviceId, false);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "an error occurred while attempting to remove replica %s registry: %s", deviceId, e);
            throw e;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Successfully removed device %s from Registry replica set. New replica set %s", deviceId, db.getReplicaSet(false));
    }

    /**
     * Management callers need REGISTRY_REPLICASET_GET rather than UPDATE. The response lists each
     * device id in string form, in the order getDeviceIds returns them.
     */
    @Override
    public void listDirReplicas(DIRREPLICATION$ListDirReplicasRequest request, RpcCall handler) {
        if (authenticator.hasManagementAccess(handler)) {
            AccessContext accessContext = authenticator.resolveAccessScope(handler);
            accessContext.checkPermission(Permission.REGISTRY_REPLICASET_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(handler);
        }

        DIRREPLICATION$ListDirReplicasResponse$Builder response = DIRREPLICATION$ListDirReplicasResponse.newBuilder();
        Volume db = replicaDatabase.getVolume();
        ReplicaSet rs = db.getReplicaSet(true);
        for (DeviceId deviceId : rs.getDeviceIds()) {
            response.addDeviceIds(deviceId.toString());
        }
        handler.sendResponse(response.build(), null);
    }
}
