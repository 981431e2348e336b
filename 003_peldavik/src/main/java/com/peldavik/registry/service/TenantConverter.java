/*
 * Converts tenant records between the RPC message types (TENANT) and the stored data-model types
 * (TENANTDATAMODEL), in both directions. Volume-access entries are converted one at a time, by
 * VolumeAccessConverter toward the data model and by toProtoVolumeAccess toward RPC. The tenant
 * converters wrap these and copy the remaining tenant fields.
 */
package com.peldavik.registry.service;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANT$Tenant$Builder;
import com.peldavik.proto.TENANT$VolumeAccess;
import com.peldavik.proto.TENANT$VolumeAccess$Builder;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess;

import java.util.Collection;
import java.util.List;

public class TenantConverter {

    /**
     * A raw Guava Function, hence the unchecked suppression on the caller. The converter keeps no
     * state, so one shared instance serves all calls.
     */
    private final static Function volumeAccessFunction =
            new VolumeAccessConverter();

    /**
     * Copies the input list first, then wraps it in Guava's lazy transformed view. Later changes
     * to the caller's list do not show up, and each element is converted again every time it is
     * read.
     */
    @SuppressWarnings("unchecked")
    public static Collection<TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess> toVolumeAccessCollection(
            List<TENANT$VolumeAccess> volumeAccess) {
        return Lists.transform(
                Lists.newArrayList(volumeAccess), volumeAccessFunction);
    }

    /**
     * Copies only the fields set on the source, so unset fields stay unset on the RPC message.
     */
    public static TENANT$VolumeAccess toProtoVolumeAccess(
            TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess da) {
        TENANT$VolumeAccess$Builder vab = TENANT$VolumeAccess.newBuilder();
        if (da.hasVolumeUuid()) {
            vab.setVolumeUuidBytes(da.getVolumeUuidBytes());
        }
        if (da.hasRestrictToNetwork()) {
            vab.setRestrictToNetwork(da.getRestrictToNetwork());
        }
        if (da.hasReadOnly()) {
            vab.setReadOnly(da.getReadOnly());
        }
        return vab.build();
    }

    /**
     * Presence checks guard the tenant id and name. Network restrictions, volume access,
     * privileged users and privileged group are copied without checks.
     */
    public static TENANT$Tenant toProtoTenant(
            TENANTDATAMODEL$TenantDomainConfiguration config) {
        final TENANT$Tenant$Builder b =
                TENANT$Tenant.newBuilder().addAllRestrictToNetwork(
                        config.getRestrictToNetworkList());
        for (TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess access :
                config.getVolumeAccessList()) {
            b.addVolumeAccess(toProtoVolumeAccess(access));
        }
        if (config.hasTenantId()) {
            b.setTenantIdBytes(config.getTenantIdBytes());
        }
        if (config.hasName()) {
            b.setTenantNameBytes(config.getNameBytes());
        }
        b.addAllPrivilegedUser(config.getPrivilegedUserList());
        // Set even when the source field is unset; in that case the field's default value is
        // copied.
        b.setPrivilegedGroup(config.getPrivilegedGroup());
        return b.build();
    }

    /**
     * Toward the data model, emptiness rather than field presence decides whether the tenant id
     * and name are copied. An empty id or name is left unset.
     */
    public static TENANTDATAMODEL$TenantDomainConfiguration toDomainConfiguration(
            TENANT$Tenant config) {
        final TENANTDATAMODEL$TenantDomainConfiguration$Builder builder =
                TENANTDATAMODEL$TenantDomainConfiguration.newBuilder()
                        .addAllRestrictToNetwork(
                                config.getRestrictToNetworkList())
                        .addAllVolumeAccess(
                                toVolumeAccessCollection(config
                                        .getVolumeAccessList()));
        if (!config.getTenantIdBytes().isEmpty()) {
            builder.setTenantIdBytes(config.getTenantIdBytes());
        }
        if (!config.getTenantNameBytes().isEmpty()) {
            builder.setNameBytes(config.getTenantNameBytes());
        }
        builder.addAllPrivilegedUser(config.getPrivilegedUserList());
        builder.setPrivilegedGroup(config.getPrivilegedGroup());
        return builder.build();
    }
}
