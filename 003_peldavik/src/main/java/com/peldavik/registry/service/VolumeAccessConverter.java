/*
 * Converts one RPC volume-access message into the data-model form. It serves as a Guava Function,
 * so TenantConverter can map whole lists lazily.
 */
package com.peldavik.registry.service;

import com.google.common.base.Function;
import com.peldavik.proto.TENANT$VolumeAccess;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess$Builder;

class VolumeAccessConverter 
        implements Function<TENANT$VolumeAccess,
                            TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess> {

    /**
     * Copies the volume UUID, network restriction and read-only flag only when each is set on the
     * input.
     */
    public TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess toDomainVolumeAccess(TENANT$VolumeAccess access) {
        TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess$Builder vab = TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess
                .newBuilder();
        if (access.hasVolumeUuid()) {
            vab.setVolumeUuidBytes(access.getVolumeUuidBytes());
        }
        if (access.hasRestrictToNetwork()) {
            vab.setRestrictToNetwork(access.getRestrictToNetwork());
        }
        if (access.hasReadOnly()) {
            vab.setReadOnly(access.getReadOnly());
        }
        return vab.build();
    }

    @Override
    public TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess apply(
            TENANT$VolumeAccess input) {
        return toDomainVolumeAccess(input);
    }
}
