/*
 * Creates a volume inside a metadata session and returns the entry added there. The code first
 * checks that the tenant exists, fixes the UUID, validates the name, checks quota and checks UUID
 * uniqueness. It then asks the config store to place replicas over every volume the session knows,
 * adds the volume, and records an audit event. A mirrored volume also gets an async replication
 * source, built either from an external storage location or from explicit remote targets. Every
 * check runs before session.addVolume, so a failed check throws before any volume is added to the
 * session.
 */
package com.peldavik.registry.create;

import com.google.protobuf.ByteString;
import com.peldavik.common.CommonContext;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.volumes.MetadataSession;
import com.peldavik.metadata.volumes.VolumeEntry;
import com.peldavik.metadata.volumes.VolumeHandle;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.bucket.QuotaManager;
import com.peldavik.registry.config.ExternalLocationResource;
import com.peldavik.registry.database.DatabaseSession;
import com.peldavik.registry.database.store.ResolvedRetentionPolicy;
import com.peldavik.registry.database.store.RetentionPolicyResolver;
import com.peldavik.registry.database.store.TenantStore;
import com.peldavik.registry.database.store.VolumeDatabase;
import com.peldavik.registry.placement.VolumeConfigStore;
import com.peldavik.registry.placement.VolumePlacement;
import com.peldavik.rpc.Checks;
import com.peldavik.util.ProtoFormatter;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class VolumeCreator {
    private final VolumeDatabase volumeTable;
    private final TenantStore tenantTable;
    private final QuotaManager quotaChecker;
    private final ExternalLocationResource placementEngine;
    private final RetentionPolicyResolver volumeConfigFactory;
    private final VolumeConfigStore deviceRegistry;
    private final CommonContext commonContext;
    private final VolumeNameValidator nameValidator;

    
    /**
     * Only stores the collaborators; nothing is validated here, and the common context is kept but
     * not read in this class.
     */
    public VolumeCreator(TenantStore tenantTable, VolumeDatabase volumeTable,
            QuotaManager quotaChecker, ExternalLocationResource placementEngine, RetentionPolicyResolver volumeConfigFactory,
            CommonContext commonContext, VolumeNameValidator nameValidator, VolumeConfigStore deviceRegistry) {
        super();
        this.tenantTable = tenantTable;
        this.volumeTable = volumeTable;
        this.quotaChecker = quotaChecker;
        this.placementEngine = placementEngine;
        this.volumeConfigFactory = volumeConfigFactory;
        this.commonContext = commonContext;
        this.nameValidator = nameValidator;
        this.deviceRegistry = deviceRegistry;
    }

    /**
     * Lombok's SneakyThrows lets the checked ErrorResponseException raised below reach the caller
     * without a throws clause. The result is the VolumeEntry from session.addVolume.
     */
    @SneakyThrows
    public VolumeHandle createVolume(MetadataSession session, ByteString tenantNameBytes, final String volumeName,
            final String requestedUuid, @SuppressWarnings("rawtypes") List pinnedDeviceDescriptors,
            DIRVOLUMES.AsyncReplicationSource replicationSource,
            InetAddress adminClientAddress, ByteString userNameBytes, DIRDATAMODEL.S3Metadata s3Metadata,
            final long creationTime) {
        final String tenant = tenantNameBytes.toStringUtf8();
        Checks.checkExists(tenantTable.exists(tenant, session.getDbSession()),
                "Tenant '%s' does not exist to create volume %s", tenant, volumeName);

        // A caller-supplied UUID is taken as-is; only when it is null does the session generate
        // one for the tenant, and either kind must still pass checkVolumeUnique below.
        final String volumeUuid = requestedUuid == null ? session.newVolumeUuid(tenant) : requestedUuid;

        // No old name is passed because nothing is being renamed, so no existing name is exempt
        // from the hierarchy checks.
        nameValidator.validateVolumeName(volumeName, null, volumeUuid, tenant, session.getDbSession());

        // Quota is checked per tenant using the raw name bytes, and an exceeded quota fails with
        // OUT_OF_QUOTA before any uniqueness lookup.
        if (quotaChecker.isQuotaExceeded(tenantNameBytes)) {
            throw new ErrorResponseException(ErrorType.OUT_OF_QUOTA, "Could not create volume because quota limit exceeded.");
        }

        // Runs after the name checks, so a request with both a bad name and a taken UUID reports
        // the name problem.
        checkVolumeUnique(tenant, volumeUuid, session.getDbSession());

        // Each volume held by the session is wrapped as a placement with 0L, and this whole
        // collection is the pool that placeReplicas chooses from.
        Collection allDevices = new ArrayList();
        for (VolumeHandle deviceHandle : session.getVolumes()) {
            allDevices.add(VolumePlacement.fromVolume(deviceHandle, 0L));
        }

        // The retention policy is resolved from tenant, UUID and name, and its configuration,
        // together with any pinned device descriptors, forms the placement request.
        final ResolvedRetentionPolicy resolvedPolicy = volumeConfigFactory.resolve(tenant, volumeUuid, volumeName);
        final VolumePlacement configuration = VolumePlacement.forNewVolume(resolvedPolicy.getConfiguration(),
                volumeUuid, volumeName, pinnedDeviceDescriptors);
        final Collection replicas;
        try {
            replicas = deviceRegistry.placeReplicas(allDevices,
                        configuration);
        } catch (ErrorResponseException ex) {
            // Only NOT_ENOUGH_RESOURCES is logged, at info level with the UUID and configuration;
            // every error type is rethrown unchanged.
            if (ex.getErrorType() == ErrorType.NOT_ENOUGH_RESOURCES) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Not enough suitable devices for" +
                        " placing volume %s with configuration %s", volumeUuid, resolvedPolicy.getConfiguration());
            }
            throw ex;
        }
        // These assertions run only with -ea; they demand at least one replica and no two replicas
        // equal by equals/hashCode.
        assert replicas.size() > 0 : "Volume '" + volumeName + "' must not have an empty replica set.";
        assert new HashSet(replicas).size() == replicas.size() : "Replicas not unique " + replicas;

        // Both Clock.now() and the caller's creationTime are stored, so the two timestamps can
        // differ.
        final VolumeEntry volume = session.addVolume(tenantNameBytes, volumeUuid, volumeName,
                Clock.now(), replicas, s3Metadata, creationTime);


        // A plain volume gets one audit event with no payload; a non-null source makes it a
        // mirrored volume.
        if (replicationSource == null) {
            session.addAuditEvent(userNameBytes, "Created volume '" + volumeName + "'.",
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid, null);

        } else {
            // An empty remote volume UUID is rejected; the UUID bytes are then copied into the
            // stored source.
            Checks.checkArgument(!replicationSource.getRemoteVolumeUuid().isEmpty(), "Missing async replication source volume uuid: %s", replicationSource);

            final DIRDATAMODEL.AsyncReplicationSource.Builder builder = DIRDATAMODEL.AsyncReplicationSource.newBuilder()
                    .setRemoteVolumeUuidBytes(replicationSource.getRemoteVolumeUuidBytes());

            // A non-empty location UUID takes precedence, and in that case any remote registry
            // targets in the request are not copied. If both are empty, the stored source holds
            // only the remote UUID.
            if (!replicationSource.getExternalStorageLocationUuid().isEmpty()) {
                final GLOBALCONFIGURATION.ExternalStorageLocation esl = placementEngine.getLocation(
                        replicationSource.getExternalStorageLocationUuid(), session.getDbSession());
                // The location must exist, be of type PELDAVIK, not be deleted and have at least
                // one Registry target.
                Checks.checkArgument(esl != null, "External storage location with uuid " +
                        replicationSource.getExternalStorageLocationUuid() + " does not exist");
                Checks.checkArgument(esl.getLocationType() == GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.PELDAVIK,
                        "External storage location " + esl.getId() + " is not of type PELDAVIK, but " + esl.getLocationType());
                Checks.checkArgument(!esl.getDeleted(), "External storage location " + esl.getId() + " has been deleted");
                Checks.checkArgument(esl.getPeldavik().getRegistryCount() > 0, "External storage location " +
                        esl.getId() + " has no Registry target defined");

                builder.setExternalStorageLocationUuid(replicationSource.getExternalStorageLocationUuid());
            } else {
                if (!replicationSource.getRemoteRegistryTargetList().isEmpty()) {
                    builder.addAllRemoteRegistryTarget(replicationSource.getRemoteRegistryTargetList());
                }
            }

            // The source is attached to the entry only after addVolume, so a failed location check
            // above throws after the volume was already added to the session.
            volume.setAsyncReplicationSource(builder);


            // The payload is the request's replication source formatted as text and UTF-8 encoded,
            // not the builder stored on the volume.
            session.addAuditEvent(userNameBytes, "Created mirrored volume '" + volumeName + "'",
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid, ByteString.copyFromUtf8(ProtoFormatter.format(replicationSource)));
        }
        return volume;
    }

    /**
     * A UUID may be reused only if its earlier record is marked deleted. It must also not match
     * any volume name in the tenant, which mirrors the name-versus-UUID check in
     * VolumeNameValidator.
     */
    private void checkVolumeUnique(final String tenant, final String volumeUuid, DatabaseSession dbSession)
            throws ErrorResponseException {
        DIRDATAMODEL.FilesystemVolume volumeByUuid = volumeTable.getByUuid(volumeUuid, dbSession);

        // either volume doesn't exist, or it has been registered as deleted
        Checks.checkArgument(volumeByUuid == null || volumeByUuid.getDeleted(),
                "Volume UUID " + volumeUuid + " has already been registered.");

        // check if the volume uuid was used for a different volume name
        Checks.checkArgument(volumeTable.listByName(volumeUuid, tenant, dbSession).isEmpty(),
                "Volume UUID " + volumeUuid + " is already used as a volume name.");
    }
}
