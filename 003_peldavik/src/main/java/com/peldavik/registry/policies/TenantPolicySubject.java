package com.peldavik.registry.policies;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject;

/**
 * The tenant of a policy rule request. As a {@link TenantIdentity} it has an empty volume UUID and
 * the tenant's UUID as tenant ID.
 */
public class TenantPolicySubject implements TenantIdentity {
    private final POLICIES$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject subject;

    public TenantPolicySubject(POLICIES$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject subject) {
        this.subject = subject;
    }

    public String getUuid() {
        return subject.getUuid();
    }

    public String getName() {
        return subject.getName();
    }

    @Override
    public ByteString getUuidBytes() {
        return ByteString.EMPTY;
    }

    @Override
    public ByteString getTenantIdBytes() {
        return subject.getUuidBytes();
    }

    @Override
    public String toString() {
        return "tenant " + subject.getName() + " (" + subject.getUuid() + ")";
    }
}
