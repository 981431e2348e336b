/*
 * Runs volume lifecycle calls against two kinds of service: the registry client holds volume
 * records and replica sets, and per-volume metadata clients, obtained from the client factory for
 * "volume:<uuid>", handle the root directory, ACL, mirroring and snapshots. Creating a volume
 * takes two steps: the registry call comes first, and its response (uuid, tenant, replica set)
 * feeds the metadata-side create. Replica-set changes read the registry record, edit the list
 * locally and write it back with the next replica-set version. The retry behavior given at
 * construction is passed to every metadata-side client this class builds.
 */
package com.peldavik.common.clients;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.proto.DIRVOLUMES$CancelVolumeErasureRequest;
import com.peldavik.proto.DIRVOLUMES$CreateVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$CreateVolumeRequest$Builder;
import com.peldavik.proto.DIRVOLUMES$CreateVolumeResponse;
import com.peldavik.proto.DIRVOLUMES$DeleteVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$EraseVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$SetMirroredVolumeSourceRequest;
import com.peldavik.proto.DIRVOLUMES$SetPreferredPrimaryReplicaRequest;
import com.peldavik.proto.DIRVOLUMES$UpdateReplicaSetRequest;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.MRCHIGHLEVEL$setaclRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateMirroredVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$DeleteSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT$DisconnectMirroredVolumeRequest;
import com.peldavik.proto.MRCMANAGEMENT$ListSnapshotsRequest;
import com.peldavik.proto.MRCMANAGEMENT$TriggerVolumeCheckpointRequest;
import com.peldavik.proto.MRCMANAGEMENT$Volume;
import com.peldavik.proto.MRCMANAGEMENT$Volume$Builder;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Volume management for clients: the registry keeps the volume records (name, tenant, replica
 * set), the metadata service holding a volume ("volume:&lt;uuid&gt;") keeps its root directory and
 * snapshots. RPC errors are thrown as PBRPCException.
 */
public class VolumeService {
    private final DIRVOLUMESServiceClient volumesClient;
    private final ClientFactory clientFactory;
    /**
     * Passed to every metadata-side client built here, both management and high-level.
     */
    private final RetryOptions$RetryBehavior retryBehavior;

    public VolumeService(DIRVOLUMESServiceClient volumesClient, ClientFactory clientFactory,
            RetryOptions$RetryBehavior retryBehavior) {
        this.volumesClient = volumesClient;
        this.clientFactory = clientFactory;
        this.retryBehavior = retryBehavior;
    }

    /**
     * Asks the factory for a management client on each call, aimed at the volume's target rather
     * than at a fixed device.
     */
    private MRCMANAGEMENTServiceClient management(String volumeUuid) {
        return clientFactory.createManagementClientAt(MaintenanceEndpoint.forVolume(volumeUuid), retryBehavior);
    }

    /**
     * Registers a volume and creates its root directory. The configuration is the volume's
     * configuration of the registry (the registry currently takes none at creation). Returns the
     * new volume's uuid.
     */
    public String createVolume(String name, VOLUMECONFIGURATION$VolumeConfiguration configuration,
            String rootUser, String rootGroup, int mode, GlobalTypes$AccessControlList rootAcl,
            List<Long> replicaDeviceIds, Collection<LABEL$Label> labels) {
        // The registry call comes first because only its response supplies the uuid, tenant and
        // replica set that the metadata step needs.
        DIRVOLUMES$CreateVolumeResponse response = volumesClient.createVolume(DIRVOLUMES$CreateVolumeRequest.newBuilder()
                .setName(name).addAllReplicaSet(replicaDeviceIds).addAllLabel(labels).build());
        // rootAcl may be null here; the private initializeVolume then leaves the root ACL unset.
        initializeVolume(response.getUuid(), mode, rootUser, rootGroup, response.getTenantId(), rootAcl,
                response.getReplicaSetList());
        return response.getUuid();
    }

    /** Creates a volume owned by the user (and the user's first group) in the user's tenant. */
    public String createVolume(String name, RPC$UserCredentials user, int mode) {
        // No replica set or labels are requested; whatever replica set the registry answers with
        // is passed on to the metadata side.
        DIRVOLUMES$CreateVolumeResponse response = volumesClient.createVolume(
                DIRVOLUMES$CreateVolumeRequest.newBuilder().setName(name).build());
        // Precondition: the credentials carry at least one group, because getGroups(0) reads the
        // first one. This runs after the registry call, so an empty group list fails only once the
        // registry record exists.
        initializeVolume(response.getUuid(), mode, user.getUsername(), user.getGroups(0), response.getTenantId(),
                (GlobalTypes$AccessControlList) null, response.getReplicaSetList());
        return response.getUuid();
    }

    /**
     * Creates the root directory of a registered volume on its metadata replicas. The volume has
     * no alias of its own: volumeAlias must be null.
     */
    public void initializeVolume(String volumeUuid, int mode, String owner, String group, String tenantId,
            String volumeAlias, List<Long> replicaSet) {
        // Delegates with a null ACL, so the private overload sets no root ACL.
        initializeVolume(volumeUuid, mode, owner, group, tenantId, (GlobalTypes$AccessControlList) null, replicaSet);
    }

    private void initializeVolume(String volumeUuid, int mode, String owner, String group, String tenantId,
            GlobalTypes$AccessControlList rootAcl, List<Long> replicaSet) {
        // Combines the registry's uuid, tenant and replica set with the owner, group and mode
        // chosen for the root.
        MRCMANAGEMENT$Volume$Builder volume = MRCMANAGEMENT$Volume.newBuilder().setId(volumeUuid)
                .setTenantId(tenantId).setOwnerUserId(owner).setOwnerGroupId(group).setMode(mode)
                .addAllReplicaDeviceIds(replicaSet);
        // Protobuf builders reject null values, so the ACL is set only when one is given.
        if (rootAcl != null) {
            volume.setRootAcl(rootAcl);
        }
        management(volumeUuid).createVolume(MRCMANAGEMENT$CreateVolumeRequest.newBuilder().setVolume(volume).build());
    }

    /** Replaces the ACL of the volume's root directory. */
    public void setVolumeAcl(String volumeUuid, GlobalTypes$AccessControlList acl) {
        // Uses the high-level client at the volume target and sets the ACL of the path "/" inside
        // that volume, with the path sent as UTF-8 bytes.
        clientFactory.createHighLevelClientAt(MaintenanceEndpoint.forVolume(volumeUuid), retryBehavior)
                .setAcl(MRCHIGHLEVEL$setaclRequest.newBuilder().setVolumeUuid(volumeUuid)
                        .setPath(ByteString.copyFromUtf8("/")).setAcl(acl).build());
    }

    /** The registry record of a volume; ENTITY_NOT_FOUND if there is none. */
    @SneakyThrows
    private DIRVOLUMES$RegisteredVolume getVolume(String volumeUuid) {
        // @SneakyThrows lets a checked exception thrown in this body leave without a throws
        // clause, so public callers see it unchecked.
        DIRVOLUMES$GetVolumesResponse response = volumesClient.getVolumes(
                DIRVOLUMES$GetVolumesRequest.newBuilder().addUuid(volumeUuid).build());
        if (response.getVolumeCount() == 0) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume %s not found", volumeUuid);
        }
        // Only the first record of the answer is used.
        return response.getVolume(0);
    }

    /**
     * Sends the full new list, not a delta, with the version one above the record just read, e.g.
     * a record read at version 4 is written as 5.
     */
    private void updateReplicaSet(DIRVOLUMES$RegisteredVolume volume, List<Long> replicas) {
        volumesClient.updateReplicaSet(DIRVOLUMES$UpdateReplicaSetRequest.newBuilder().setUuid(volume.getUuid())
                .setReplicaSetVersion(volume.getReplicaSetVersion() + 1).addAllMetadataDeviceId(replicas).build());
    }

    public void addReplicaDevice(String volumeUuid, long deviceId) {
        DIRVOLUMES$RegisteredVolume volume = getVolume(volumeUuid);
        // Copied into an ArrayList because the list a protobuf message returns for a repeated
        // field can't be modified.
        List<Long> replicas = new ArrayList<>(volume.getReplicaDeviceIdsList());
        // Adding a device that is already in the set does nothing and makes no registry write.
        if (!replicas.contains(deviceId)) {
            replicas.add(deviceId);
            updateReplicaSet(volume, replicas);
        }
    }

    /** The last replica can't be removed. */
    @SneakyThrows
    public void removeReplicaDevice(String volumeUuid, long deviceId) {
        DIRVOLUMES$RegisteredVolume volume = getVolume(volumeUuid);
        List<Long> replicas = new ArrayList<>(volume.getReplicaDeviceIdsList());
        // remove returns false for a device that is not in the set; that case returns without any
        // registry write.
        if (!replicas.remove((Long) deviceId)) {
            return;
        }
        // Checked after the removal, so a set that would become empty is refused with
        // INVALID_ARGUMENTS, e.g. removing 7 from [7].
        if (replicas.isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Device %d holds the only replica of volume %s", deviceId, volumeUuid);
        }
        updateReplicaSet(volume, replicas);
    }

    public void setPreferredPrimaryReplicaDevice(String volumeUuid, long deviceId) {
        // Registry-only call; no metadata client is involved.
        volumesClient.setPreferredPrimaryReplica(DIRVOLUMES$SetPreferredPrimaryReplicaRequest.newBuilder()
                .setUuid(volumeUuid).setMetadataDeviceId(deviceId).build());
    }

    /** Device id 0 clears the preference. */
    public void removePreferredPrimaryReplicaDevice(String volumeUuid) {
        setPreferredPrimaryReplicaDevice(volumeUuid, 0);
    }

    /** Points a mirrored volume at other registries of its source cluster. */
    public void setRemoteRegistryTargets(String volumeUuid, List<String> registryTargets) {
        // Reads the current record so the async replication source is rebuilt from it: only the
        // target list is cleared and replaced, and the source's other fields stay as read.
        DIRVOLUMES$RegisteredVolume volume = getVolume(volumeUuid);
        volumesClient.setMirroredVolumeSource(DIRVOLUMES$SetMirroredVolumeSourceRequest.newBuilder()
                .setVolumeUuid(volumeUuid)
                .setAsyncReplicationSource(volume.getAsyncReplicationSource().toBuilder()
                        .clearOBSOLETERemoteRegistryTarget().addAllOBSOLETERemoteRegistryTarget(registryTargets))
                .build());
    }

    /**
     * Creates a volume that mirrors a volume of another cluster. The configuration name is the
     * registry's to apply; the registry currently takes none at creation.
     */
    public String createMirroredVolume(String name, String configurationName, String tenantId,
            String remoteVolumeUuid, List<String> remoteRegistryTargets) {
        // The registry record carries the remote volume uuid and the registry targets from the
        // start.
        DIRVOLUMES$CreateVolumeRequest$Builder request = DIRVOLUMES$CreateVolumeRequest.newBuilder().setName(name)
                .setAsyncReplicationSource(DIRVOLUMES$AsyncReplicationSource.newBuilder()
                        .setRemoteVolumeUuid(remoteVolumeUuid).addAllOBSOLETERemoteRegistryTarget(remoteRegistryTargets));
        // A null or empty tenant leaves the field unset. The tenant used in the next step is
        // always the one the registry returns.
        if (tenantId != null && !tenantId.isEmpty()) {
            request.setTenantId(tenantId);
        }
        DIRVOLUMES$CreateVolumeResponse response = volumesClient.createVolume(request.build());
        // Second step, on the new volume's metadata target, with the registry's uuid, tenant and
        // replica set plus the same remote uuid and targets.
        management(response.getUuid()).createMirroredVolume(MRCMANAGEMENT$CreateMirroredVolumeRequest.newBuilder()
                .setVolumeUuid(response.getUuid()).setTenantId(response.getTenantId())
                .setRemoteVolumeUuid(remoteVolumeUuid).addAllReplicaDeviceId(response.getReplicaSetList())
                .addAllOBSOLETERemoteRegistryTarget(remoteRegistryTargets).build());
        return response.getUuid();
    }

    /** Turns a mirrored volume into an ordinary one. */
    public void disconnectMirroredVolume(String volumeUuid) {
        // Metadata-side call only; this method makes no registry request.
        management(volumeUuid).disconnectMirroredVolume(
                MRCMANAGEMENT$DisconnectMirroredVolumeRequest.newBuilder().setVolumeUuid(volumeUuid).build());
    }

    public void eraseVolume(String volumeUuid, boolean force) {
        // Registry call; force is passed on as given.
        volumesClient.eraseVolume(DIRVOLUMES$EraseVolumeRequest.newBuilder().setUuid(volumeUuid).setForce(force).build());
    }

    public void cancelVolumeErasure(String volumeUuid) {
        volumesClient.cancelVolumeErasure(
                DIRVOLUMES$CancelVolumeErasureRequest.newBuilder().setVolumeUuid(volumeUuid).build());
    }

    /** The registry deletes the volume on its metadata replicas, too. */
    public void deleteVolume(String volumeUuid) {
        volumesClient.deleteVolume(DIRVOLUMES$DeleteVolumeRequest.newBuilder().setUuid(volumeUuid).build());
    }

    /** Returns the snapshot's version. */
    public long createSnapshot(String volumeUuid, String name, String comment, boolean pinned) {
        // A null comment becomes "" because protobuf string setters reject null; the value
        // returned is the version field of the response.
        return management(volumeUuid).createSnapshot(MRCMANAGEMENT$CreateSnapshotRequest.newBuilder()
                .setVolumeUuid(volumeUuid).setName(name).setComment(comment == null ? "" : comment)
                .setPinned(pinned).build()).getVersion();
    }

    public void deleteSnapshot(String volumeUuid, String name) {
        // Snapshots are addressed by name within the volume.
        management(volumeUuid).deleteSnapshot(MRCMANAGEMENT$DeleteSnapshotRequest.newBuilder()
                .setVolumeUuid(volumeUuid).setName(name).build());
    }

    public List<MRCMANAGEMENT$VolumeSnapshot> listSnapshots(String volumeUuid) {
        // The response's snapshot list is wrapped read-only before it is returned.
        return Collections.unmodifiableList(management(volumeUuid).listSnapshots(
                MRCMANAGEMENT$ListSnapshotsRequest.newBuilder().setVolumeUuid(volumeUuid).build()).getSnapshotList());
    }

    public void triggerVolumeCheckpoint(String volumeUuid) {
        // Metadata-side call sent to the volume's target with the retry behavior of this service.
        management(volumeUuid).triggerVolumeCheckpoint(
                MRCMANAGEMENT$TriggerVolumeCheckpointRequest.newBuilder().setVolumeUuid(volumeUuid).build());
    }
}
