/*
 * Captures, at one point in time, a virtual IP's lease state, owner and deadlines, plus group
 * settings when the view is built from configuration. The state comes from
 * VirtualIpLeaseStore.leaseState. Only INVALID counts as invalid, so a lease in its safety period
 * still exposes its owner and deadlines. Getters use assertions to guard the fields that a given
 * constructor leaves unset.
 */
package com.peldavik.registry.database.store;

import com.peldavik.proto.GLOBALCONFIGURATION$VirtualIp;
import com.peldavik.registry.database.dao.VirtualIpLease;
import com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup;
import com.peldavik.proto.VIRTUALIP$VirtualIpLease;

/**
 * Snapshot of a virtual IP lease evaluated at a given point in time.
 */
public class VirtualIpLeaseView implements VirtualIpLease {

    private String ip;
    private String owner;
    private LeaseState state;
    private String interfaceName;
    /**
     * These fields are boxed so that null can mark values unknown to this view; only the
     * group-aware constructor sets the interface and mask.
     */
    private Long subnetMaskLength;
    private Long validUntilMs;
    private Long potentiallyValidUntilMs;
    private String serviceUuidAffinity;

    VirtualIpLeaseView(VIRTUALIP$VirtualIpLease virtualIpLease,
                       GLOBALCONFIGURATION$VirtualIp vipProto,
                       GLOBALCONFIGURATION$VirtualIpGroup groupProto, long currentTimeInMillis) {
        this(vipProto.getIp(), virtualIpLease, currentTimeInMillis);
        interfaceName = groupProto.getInterfaceName();
        subnetMaskLength = groupProto.getSubnetMaskLength();
        // An empty affinity string is mapped to null, so hasServiceUuidAffinity reports false for
        // it.
        serviceUuidAffinity = vipProto.getServiceUuidAffinity().isEmpty() ? null : vipProto.getServiceUuidAffinity();
    }

    VirtualIpLeaseView(String ipString, VIRTUALIP$VirtualIpLease virtualIpLease, long currentTimeInMs) {
        ip = ipString;
        state = VirtualIpLeaseStore.leaseState(virtualIpLease, currentTimeInMs);
        if (!isInvalid()) {
            owner = virtualIpLease.getCurrentOwner();
            // Deadlines are stored relative to the evaluation time: validUntil 21000 seen at 5000
            // gives 16000, while in the safety period, for example at 25000, the value is negative
            // (-4000).
            validUntilMs = virtualIpLease.getValidUntilMs() - currentTimeInMs;
            potentiallyValidUntilMs = virtualIpLease.getPotentiallyValidUntilMs() - currentTimeInMs;
        }
    }

    public String getIp() {
        return ip;
    }

    public String getOwner() {
        assert !isInvalid();
        return owner;
    }

    public String getInterfaceName() {
        // Views built from an IP alone, as getLease and acquireLease build them, carry no group
        // data and fail this assertion.
        assert interfaceName != null;
        return interfaceName;
    }

    public long getSubnetMaskLength() {
        assert subnetMaskLength != null;
        return subnetMaskLength;
    }

    public long getValidUntilMs() {
        assert !isInvalid();
        return validUntilMs;
    }

    public long getPotentiallyValidUntilMs() {
        assert !isInvalid();
        return potentiallyValidUntilMs;
    }

    public boolean isInvalid() {
        return state == LeaseState.INVALID;
    }

    public boolean isFreeOrOwnedBy(String leaseHolder) {
        return isInvalid() || isOwnedBy(leaseHolder);
    }

    public boolean isOwnedBy(String leaseHolder) {
        // Invalid views have a null owner, so the state test must come first to avoid a
        // NullPointerException.
        return !isInvalid() && owner.equals(leaseHolder);
    }

    public boolean hasServiceUuidAffinity() {
        return serviceUuidAffinity != null;
    }

    public String getServiceUuidAffinity() {
        assert hasServiceUuidAffinity();
        return serviceUuidAffinity;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("VirtualIpLeaseView{ip=");
        builder.append(ip);
        builder.append(",state=");
        builder.append(state);
        if (!isInvalid()) {
            builder.append(",owner=");
            builder.append(owner);
            builder.append(",validUntil=");
            builder.append(validUntilMs);
        }
        builder.append("}");
        return builder.toString();
    }

}
