/*
 * Adapts a volume from a policy rule request to a TenantIdentity. The volume message supplies the
 * UUID and name, while the wrapped TenantPolicySubject supplies the tenant ID.
 */
package com.peldavik.registry.policies;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject;

/**
 * The volume of a policy rule request, within its tenant.
 */
public class VolumePolicySubject implements TenantIdentity {
    private final TenantPolicySubject tenant;
    private final POLICIES$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject subject;

    public VolumePolicySubject(TenantPolicySubject tenant,
            POLICIES$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject subject) {
        this.tenant = tenant;
        this.subject = subject;
    }

    public TenantPolicySubject getTenant() {
        return tenant;
    }

    public String getUuid() {
        return subject.getUuid();
    }

    public String getName() {
        return subject.getName();
    }

    @Override
    public ByteString getUuidBytes() {
        // TenantPolicySubject returns empty bytes here, so only a volume subject has a non-empty
        // UUID.
        return subject.getUuidBytes();
    }

    @Override
    public ByteString getTenantIdBytes() {
        // This is the tenant's UUID bytes, so a volume and its tenant report the same tenant ID.
        return tenant.getTenantIdBytes();
    }

    @Override
    public String toString() {
        // Gives text such as "volume v (u) of tenant t (x)".
        return "volume " + subject.getName() + " (" + subject.getUuid() + ") of " + tenant;
    }
}
