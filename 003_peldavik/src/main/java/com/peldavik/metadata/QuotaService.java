/*
 * Asks the registry for quota usage with one request limited to a tenant and to a set of consuming
 * entities: the user, each of its groups and the volume, every entity tagged with the same tenant.
 * The call waits for the response and returns its usage list.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest$Builder;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTAServiceClient;

import java.util.Collection;
import java.util.List;

/**
 * Looks up the quota usage of a user, its groups and its volume in the registry.
 */
public class QuotaService {
    private final QUOTAServiceClient client;

    public QuotaService(QUOTAServiceClient client) {
        this.client = client;
    }

    public List<QUOTADATAMODEL$QuotaResourceUsage> getQuotaUsage(ByteString tenantId, ByteString volumeName,
            ByteString userName, Collection<ByteString> groups) {
        QUOTA$GetQuotaResourceUsageRequest$Builder request = QUOTA$GetQuotaResourceUsageRequest.newBuilder()
                .setOnlyTenantId(tenantId.toStringUtf8());
        // Entities are added user first, then the groups in iteration order, then the volume. With
        // no groups, only the user and the volume are asked for.
        request.addOnlyEntity(entity(QUOTADATAMODEL$ConsumingEntity$Type.USER, userName.toStringUtf8(), tenantId));
        for (ByteString group : groups) {
            request.addOnlyEntity(entity(QUOTADATAMODEL$ConsumingEntity$Type.GROUP, group.toStringUtf8(), tenantId));
        }
        request.addOnlyEntity(entity(QUOTADATAMODEL$ConsumingEntity$Type.VOLUME, volumeName.toStringUtf8(), tenantId));
        return client.getQuotaResourceUsage(request.build()).getQuotaResourceUsageList();
    }

    private static QUOTADATAMODEL$ConsumingEntity entity(QUOTADATAMODEL$ConsumingEntity$Type type, String id,
            ByteString tenantId) {
        // Tenant id, type and identifier are all set from UTF-8 strings of the given bytes.
        return QUOTADATAMODEL$ConsumingEntity.newBuilder().setType(type).setIdentifier(id)
                .setTenantId(tenantId.toStringUtf8()).build();
    }
}
