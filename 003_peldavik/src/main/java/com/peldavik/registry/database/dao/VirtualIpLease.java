package com.peldavik.registry.database.dao;

/**
 * A virtual IP lease as evaluated at one point in time. Times are the milliseconds remaining from
 * then.
 */
public interface VirtualIpLease {
    String getIp();

    /** Only for a lease that is not free. */
    String getOwner();

    String getInterfaceName();

    long getSubnetMaskLength();

    long getValidUntilMs();

    long getPotentiallyValidUntilMs();

    boolean isInvalid();

    boolean isOwnedBy(String leaseHolder);

    boolean isFreeOrOwnedBy(String leaseHolder);

    boolean hasServiceUuidAffinity();

    String getServiceUuidAffinity();

}
