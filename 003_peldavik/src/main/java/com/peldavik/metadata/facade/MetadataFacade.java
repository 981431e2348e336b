package com.peldavik.metadata.facade;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.metadata.EventSink;
import com.peldavik.metadata.NotificationSubscription;
import com.peldavik.metadata.TenantRegistry;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.metadata.volumes.VolumeOperations;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the volumes of this service get from the registry's streams: the policy engines of the
 * volumes (policy rules from the event sink, applied for the volume's tenant), tenants, the
 * volume registrations and label notifications.
 */
public class MetadataFacade implements com.peldavik.metadata.volumes.VolumeRegistry {

    private final EventSink eventSink;
    private final TenantRegistry tenantRegistry;
    private final VolumeCache volumeCache;
    private final NotificationSubscription notifications;
    private final Map<ByteString, PolicyContext> policyEngines = new ConcurrentHashMap<>();
    private volatile VolumeOperations volumeOperations;

    public MetadataFacade(EventSink eventSink, TenantRegistry tenantRegistry, VolumeCache volumeCache,
            NotificationSubscription notifications) {
        this.eventSink = eventSink;
        this.tenantRegistry = tenantRegistry;
        this.volumeCache = volumeCache;
        this.notifications = notifications;
        eventSink.addListener(() -> policyEngines.keySet().forEach(this::forVolume));
    }

    /** The volumes of the service; set once both exist (they refer to each other). */
    public void setVolumeOperations(VolumeOperations volumeOperations) {
        this.volumeOperations = volumeOperations;
    }

    public VolumeOperations getVolumeOperations() {
        return volumeOperations;
    }

    /**
     * The policy engine of the volume; the same engine for every opening of the volume, so that
     * policy rule updates reach all its users.
     */
    public PolicyContext forVolume(ByteString volumeUuid) {
        PolicyContext engine = policyEngines.computeIfAbsent(volumeUuid, uuid -> {
            DIRVOLUMES$RegisteredVolume volume = volumeCache.getVolume(uuid);
            ByteString tenant = volume == null ? ByteString.EMPTY : volume.getTenantDomainBytes();
            return new PolicyContext(spec(uuid, tenant), POLICIESDATAMODEL$Policies.getDefaultInstance());
        });
        long generation = eventSink.getGeneration();
        if (engine.getCurrentPolicies().getGeneration() != generation) {
            // rules changed since: the engine gets the policies of the new generation
            engine.update(generation, eventSink.getPolicies(engine.getPlacementSpec()));
        }
        return engine;
    }

    private static TenantIdentity spec(ByteString volumeUuid, ByteString tenant) {
        return new TenantIdentity() {
            @Override
            public ByteString getUuidBytes() {
                return volumeUuid;
            }

            @Override
            public ByteString getTenantIdBytes() {
                return tenant;
            }
        };
    }

    public EventSink getEventSink() {
        return eventSink;
    }

    public TenantRegistry getTenantRegistry() {
        return tenantRegistry;
    }

    public VolumeCache getVolumeCache() {
        return volumeCache;
    }

    public NotificationSubscription getNotifications() {
        return notifications;
    }

    @Override
    public void verifyVolume(ByteString volumeUuid) throws com.peldavik.foundation.ErrorResponseException {
        if (volumeCache.getVolume(volumeUuid) == null) {
            throw new com.peldavik.foundation.ErrorResponseException(com.peldavik.proto.RPC$ErrorType.ENTITY_NOT_FOUND,
                    "volume %s is not registered", volumeUuid.toStringUtf8());
        }
        VolumeOperations volumes = volumeOperations;
        if (volumes == null || volumes.getOnlineVolume(volumeUuid) == null) {
            throw new com.peldavik.foundation.ErrorResponseException(com.peldavik.proto.RPC$ErrorType.UNKNOWN_RPC_TARGET,
                    "volume %s is not open on this service", volumeUuid.toStringUtf8());
        }
    }

    /** Number of volumes with a policy engine. */
    public int getPolicyEngineCount() {
        return policyEngines.size();
    }
}
