/*
 * Registers a new volume for a tenant in the caller's DatabaseTransaction and returns the mutable
 * record. createVolume checks the tenant, the name, the volume-count quota and the UUID before any
 * placement work. It then hands the placements of all volumes already in the transaction to
 * PlacementService, together with the placement derived from the tenant policy and the caller's
 * configuration, so that replica devices can be chosen. The volume is created on those devices
 * with an audit event, and a mirrored volume also gets an async replication source copied from the
 * request.
 */
package com.peldavik.registry.volume;

import com.google.protobuf.ByteString;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource$Builder;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.registry.database.dao.VolumeSnapshotPolicy;
import com.peldavik.registry.database.dao.VolumeSnapshotPolicyFactory;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.placement.VolumePlacement;
import com.peldavik.registry.service.QuotaManager;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.EndpointListFormatter;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class VolumeCreator {
  private final VolumeStore volumeTable;
  private final TenantManager tenantTable;
  private final QuotaManager quotaChecker;
  private final VolumeSnapshotPolicyFactory volumeConfigProvider;
  private final LabelStore settings;
  private final VolumeNameValidator nameValidator;
  private final PlacementService replicaPlacer;

  public VolumeCreator(TenantManager tenantTable, VolumeStore volumeTable,
      QuotaManager quotaManager, VolumeSnapshotPolicyFactory volumeConfigProvider,
      LabelStore settings, VolumeNameValidator nameValidator, PlacementService replicaSetComputer) {
    this.tenantTable = tenantTable;
    this.volumeTable = volumeTable;
    this.quotaChecker = quotaManager;
    this.volumeConfigProvider = volumeConfigProvider;
    this.settings = settings;
    this.nameValidator = nameValidator;
    this.replicaPlacer = replicaSetComputer;
  }

  @SneakyThrows
  @SuppressWarnings("unchecked")
  public Volume createVolume(
      DatabaseTransaction dbTxn,
      ByteString tenantIdBytes, String name, String uuidOrNull,
      List volumePlacementConfig,
      DIRVOLUMES$AsyncReplicationSource asyncReplicationSourceOrNull,
      InetAddress clientAddress, ByteString userName,
      DIRDATAMODEL$S3Metadata s3MetadataOrNull,
      long quotaInBytes) {
    String tenantId = tenantIdBytes.toStringUtf8();
    // Fails through RpcChecks when the tenant has no record in the registry transaction.
    RpcChecks.checkNotNull(tenantTable.getTenantInTransaction(tenantId, dbTxn.registryTransaction()),
    "Tenant '%s' does not exist to create volume %s", tenantId, name);

    // The UUID must exist before name validation, which rejects a name equal to it; a
    // caller-supplied one is used as is.
    String uuid = uuidOrNull == null ? dbTxn.generateVolumeUuid(tenantId) : uuidOrNull;
    // oldName is null, so no existing volume is exempt from the name and prefix checks.
    nameValidator.validateName(name, null, uuid, tenantId, dbTxn.registryTransaction());
    // The limit is on the number of volumes; quotaInBytes is only stored on the new volume and
    // plays no part in this check.
    if (quotaChecker.isTenantAtVolumeLimit(tenantIdBytes)) {
      throw new ErrorResponseException(RPC$ErrorType.OUT_OF_QUOTA,
          "Could not create volume because quota limit exceeded.");
    }

    // dbTxn and its registryTransaction() are different transaction types; the store lookups use
    // the registry one.
    checkVolumeNotRegistered(tenantId, uuid, dbTxn.registryTransaction());

    Collection<VolumePlacement> permanentVolumePlacements = new ArrayList<>();
    Collection<Volume> existingVolumes = dbTxn.getVolumes();
    // Every volume already in dbTxn becomes a placement, with 0L as the second argument, and goes
    // to computeReplicaSet as the existing layout.
    for (Volume v : existingVolumes) {
      permanentVolumePlacements.add(VolumePlacement.fromVolumeRecord(v, 0L));
    }

    VolumeSnapshotPolicy volumeConfig =
        volumeConfigProvider.getPolicy(tenantId, uuid, name);
    // The policy's configuration and the caller's raw placement list together define the placement
    // requested for this volume.
    VolumePlacement volumePlacementFromConfig =
        VolumePlacement.fromMetadataConfiguration(volumeConfig.getConfiguration(), uuid, name,
            volumePlacementConfig);

    Collection placedDevices;
    try {
      placedDevices =
          replicaPlacer.computeReplicaSet(permanentVolumePlacements, volumePlacementFromConfig);
    } catch (ErrorResponseException e) {
      // Only a device shortage is logged, with the policy configuration; every
      // ErrorResponseException, logged or not, is rethrown unchanged.
      if (e.getErrorType() == RPC$ErrorType.NOT_ENOUGH_RESOURCES) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "Not enough suitable devices for placing volume %s with configuration %s", uuid,
            volumeConfig.getConfiguration());
      }
      throw e;
    }
    // Checked only when assertions are enabled: at least one device, and no device listed twice,
    // compared through a HashSet.
    assert placedDevices.size() > 0: "Volume '" + name +
        "' must not have an empty replica set.";
    assert new HashSet<>(placedDevices).size() ==
        placedDevices.size() : "Replicas not unique " + placedDevices;

    MutableVolume volume = dbTxn.createVolume(tenantIdBytes, uuid, name, TimeSync.getMicros(), placedDevices,
        s3MetadataOrNull, quotaInBytes);
    if (asyncReplicationSourceOrNull == null) {
      dbTxn.addAuditEvent(userName, "Created volume '" + name + "'.",
          DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, uuid, null);
    } else {
      // A mirror needs a non-empty remote volume UUID and at least one remote target.
      RpcChecks.checkArgument(!asyncReplicationSourceOrNull.getRemoteVolumeUuid().isEmpty(),
          "Missing async replication source volume uuid: %s", asyncReplicationSourceOrNull);
      RpcChecks.checkArgument(asyncReplicationSourceOrNull.getOBSOLETERemoteRegistryTargetCount() > 0,
          "Missing async replication source: %s", asyncReplicationSourceOrNull);
      // Only the remote UUID and the target list are copied into the stored source; other fields
      // of the request's source are not carried over.
      DIRDATAMODEL$AsyncReplicationSource$Builder replicationSourceOfMirrorVolume =
          DIRDATAMODEL$AsyncReplicationSource.newBuilder()
              .setRemoteVolumeUuidBytes(asyncReplicationSourceOrNull.getRemoteVolumeUuidBytes());
      replicationSourceOfMirrorVolume
          .addAllOBSOLETERemoteRegistryTarget(asyncReplicationSourceOrNull.getOBSOLETERemoteRegistryTargetList());
      volume.setAsyncReplicationSource(replicationSourceOfMirrorVolume);
      // The audit event carries the formatted target endpoints as UTF-8 bytes.
      dbTxn.addAuditEvent(userName, "Created mirrored volume '" + name + "'",
          DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, uuid,
          ByteString.copyFromUtf8(EndpointListFormatter.format(asyncReplicationSourceOrNull)));
    }
    return volume;
  }

  /**
   * A UUID held by a live volume is rejected, while one whose record is marked deleted may be
   * reused; the UUID also may not be the name of any volume in this tenant.
   */
  private void checkVolumeNotRegistered(
      String tenantId, String volumeUuid,
      com.peldavik.registry.database.DatabaseTransaction tx) {
    DIRDATAMODEL$FilesystemVolume volumeWithGivenUuid =
        volumeTable.getVolumeByUuid(volumeUuid, tx);
    RpcChecks.checkArgument(volumeWithGivenUuid == null ||
        volumeWithGivenUuid.getDeleted(),
        "Volume UUID " + volumeUuid + " has already been registered.");
    List<DIRDATAMODEL$FilesystemVolume> nameCheck =
        volumeTable.getVolumesByName(volumeUuid, tenantId, tx);
    RpcChecks.checkArgument(nameCheck.isEmpty(),
        "Volume UUID " + volumeUuid +
            " is already used as a volume name.");
  }
}
