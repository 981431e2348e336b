/*
 * Keeps a map from resource unit to the keys of out-of-quota entities, rebuilt from each response
 * of the registry's out-of-quota stream, and answers quota checks from it without calling the
 * registry. start opens the stream; the StreamSubscription base calls sendRequest and feeds
 * responses to applyResponse. The check methods read whichever map was published last, so a check
 * sees either the old state or the new one, never a mix.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.QUOTA$EntitiesByResource;
import com.peldavik.proto.QUOTA$StreamOutOfQuotaEntitiesRequest;
import com.peldavik.proto.QUOTA$StreamOutOfQuotaEntitiesResponse;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.QUOTAServiceClient;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Knows which users, groups, tenants and volumes are out of quota, per resource unit, from the
 * registry's out-of-quota stream. Each response replaces the whole state.
 */
public class QuotaChecker
        extends StreamSubscription<QUOTA$StreamOutOfQuotaEntitiesRequest, QUOTA$StreamOutOfQuotaEntitiesResponse> {
    private final String streamId;
    private final QUOTAServiceClient client;
    /**
     * Starts empty, so until the first response arrives no entity is out of quota for any unit.
     */
    private volatile Map<QUOTADATAMODEL$Resource$Unit, Set<String>> outOfQuota =
            new EnumMap<>(QUOTADATAMODEL$Resource$Unit.class);

    public QuotaChecker(String clientId, ScheduledExecutorService executor, QUOTAServiceClient client) {
        super("quota", clientId, QUOTA$StreamOutOfQuotaEntitiesResponse.getDefaultInstance(), executor);
        this.streamId = "quota#" + clientId;
        this.client = client;
    }

    public void start() {
        startStream(QUOTA$StreamOutOfQuotaEntitiesRequest.newBuilder().setStreamId(streamId).build());
    }

    @Override
    protected void sendRequest(QUOTA$StreamOutOfQuotaEntitiesRequest request, RpcControl control) {
        client.streamOutOfQuotaEntities(request, control);
    }

    @Override
    protected void applyResponse(QUOTA$StreamOutOfQuotaEntitiesResponse response, boolean initial) {
        // A fresh map is filled and only then published, so readers never see a half-built state.
        Map<QUOTADATAMODEL$Resource$Unit, Set<String>> state = new EnumMap<>(QUOTADATAMODEL$Resource$Unit.class);
        for (QUOTA$EntitiesByResource byResource : response.getEntitiesByResourceList()) {
            // A unit listed more than once merges its entities into one set.
            Set<String> entities = state.computeIfAbsent(byResource.getResourceUnit(), u -> new HashSet<>());
            for (QUOTADATAMODEL$ConsumingEntity entity : byResource.getConsumingEntityList()) {
                entities.add(key(entity.getType(), entity.getIdentifier()));
            }
        }
        outOfQuota = state;
    }

    @Override
    protected String describe() {
        return "out of quota: " + outOfQuota;
    }

    /**
     * Joins the entity type and identifier, so a user u1 and a group u1 get different keys, for
     * example USER:u1 and GROUP:u1.
     */
    private static String key(QUOTADATAMODEL$ConsumingEntity$Type type, String identifier) {
        return type + ":" + identifier;
    }

    /** True if the user, the group, the tenant or the volume is out of quota for the unit. */
    public boolean isQuotaExceeded(QUOTADATAMODEL$Resource$Unit unit, ByteString user, ByteString group,
            ByteString tenant, ByteString volume) {
        // A unit without an entry means nobody is out of quota for it. Tenant and volume must not
        // be null, because their strings are always built; a null user or group is simply not
        // checked.
        Set<String> entities = outOfQuota.get(unit);
        // user and group may be null (capabilities renewed without a file record)
        return entities != null && ((user != null && entities.contains(key(QUOTADATAMODEL$ConsumingEntity$Type.USER, user.toStringUtf8())))
                || (group != null && entities.contains(key(QUOTADATAMODEL$ConsumingEntity$Type.GROUP, group.toStringUtf8())))
                || entities.contains(key(QUOTADATAMODEL$ConsumingEntity$Type.TENANT, tenant.toStringUtf8()))
                || entities.contains(key(QUOTADATAMODEL$ConsumingEntity$Type.VOLUME, volume.toStringUtf8())));
    }

    /** True if any of the units is exceeded; hardware types narrow nothing the registry reports. */
    public boolean isOverQuota(Collection<QUOTADATAMODEL$Resource$Unit> units, ByteString user, ByteString group,
            ByteString tenant, ByteString volume, Collection<DIRREGISTRY$DeviceHardwareType> hardwareTypes) {
        // Stops at the first unit found exceeded; with no units the answer is false.
        for (QUOTADATAMODEL$Resource$Unit unit : units) {
            if (isQuotaExceeded(unit, user, group, tenant, volume)) {
                return true;
            }
        }
        return false;
    }

    public boolean isQuotaExceeded(Collection<QUOTADATAMODEL$Resource$Unit> units, ByteString user, ByteString group,
            ByteString tenant, ByteString volume) {
        // Passes no hardware types, which gives the same answer any other hardware types would.
        return isOverQuota(units, user, group, tenant, volume, null);
    }

    /** Same as isOverQuota: the hardware types of the devices concerned narrow nothing. */
    public boolean isQuotaExceeded(Collection<QUOTADATAMODEL$Resource$Unit> units, ByteString user, ByteString group,
            ByteString tenant, ByteString volume, Collection<DIRREGISTRY$DeviceHardwareType> hardwareTypes) {
        return isOverQuota(units, user, group, tenant, volume, hardwareTypes);
    }
}
