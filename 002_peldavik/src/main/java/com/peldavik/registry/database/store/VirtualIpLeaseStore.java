/*
 * Keeps virtual IP leases keyed by IP string in one store and reads the configured virtual IP
 * groups from another. A lease carries two deadlines, and leaseState classifies it against a
 * caller-supplied time as VALID, INVALID_SAFETY_PERIOD or INVALID. Reads and writes run in a
 * caller-supplied Transaction, such as one from beginTransaction, so a lease can be checked and
 * acquired within the same transaction. Listings walk every IP of every group, look up its lease
 * and wrap both in a VirtualIpLeaseView, optionally filtered by owner or validity.
 */
package com.peldavik.registry.database.store;

import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.GLOBALCONFIGURATION$VirtualIp;
import com.peldavik.proto.GLOBALCONFIGURATION$VirtualIpGroup;
import com.peldavik.proto.VIRTUALIP$VirtualIpLease;
import com.peldavik.registry.database.KeyValueStore;
import com.peldavik.registry.database.Transaction;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stores virtual IP leases and lists them together with the configured virtual IP groups.
 */
public class VirtualIpLeaseStore {

    /**
     * Lease length used by acquireLease, constructed with 20 seconds; acquireLeaseForSubject turns
     * it into the two deadlines.
     */
    public static final TimeConstant LEASE_VALID_FOR =
            new TimeConstant("registry.virtualIp.leaseValidFor", 20, TimeUnit.SECONDS);

    private final KeyValueStore leaseStore;
    private final KeyValueStore groupStore;

    public VirtualIpLeaseStore(KeyValueStore leaseStore, KeyValueStore groupStore) {
        this.leaseStore = leaseStore;
        this.groupStore = groupStore;
    }

    public Transaction beginTransaction() {
        return leaseStore.beginTransaction();
    }

    /**
     * Example for a lease valid until 21000 and potentially valid until 31000: time 20000 gives
     * VALID, 25000 gives INVALID_SAFETY_PERIOD, and 31000 or later gives INVALID. A missing lease
     * is INVALID.
     */
    static LeaseState leaseState(VIRTUALIP$VirtualIpLease lease, long currentTimeInMillis) {
        if (lease == null) {
            return LeaseState.INVALID;
        }
        if (currentTimeInMillis < lease.getValidUntilMs()) {
            return LeaseState.VALID;
        }
        if (currentTimeInMillis < lease.getPotentiallyValidUntilMs()) {
            return LeaseState.INVALID_SAFETY_PERIOD;
        }
        return LeaseState.INVALID;
    }

    public VirtualIpLeaseView getLease(String ip, long currentTimeInMs, Transaction transaction) {
        VIRTUALIP$VirtualIpLease lease = (VIRTUALIP$VirtualIpLease) leaseStore.getInTransaction(ip, transaction);
        return new VirtualIpLeaseView(ip, lease, currentTimeInMs);
    }

    public List listAllLeases(long currentTimeInMillis, Transaction transaction) {
        return listLeases(null, null, currentTimeInMillis, transaction);
    }

    /**
     * A null argument turns its filter off. Views in the safety period do not count as invalid, so
     * invalid=false keeps them and invalid=true drops them. An IP listed in no group is never
     * returned, even if it holds a lease.
     */
    private List listLeases(String expectedOwner, Boolean invalid, long currentTimeInMillis, Transaction transaction) {
        List<VirtualIpLeaseView> result = new LinkedList<>();

        for (GLOBALCONFIGURATION$VirtualIpGroup groupProto : (List<GLOBALCONFIGURATION$VirtualIpGroup>) groupStore.getAll()) {
            for (GLOBALCONFIGURATION$VirtualIp vipProto : groupProto.getVirtualIpList()) {
                VIRTUALIP$VirtualIpLease lease =
                        (VIRTUALIP$VirtualIpLease) leaseStore.getInTransaction(vipProto.getIp(), transaction);
                VirtualIpLeaseView view = new VirtualIpLeaseView(lease, vipProto, groupProto, currentTimeInMillis);
                if (expectedOwner != null && !view.isOwnedBy(expectedOwner)) {
                    continue;
                } else if (invalid != null && view.isInvalid() != invalid) {
                    continue;
                }
                result.add(view);
            }
        }

        return result;
    }

    public List listLeasesOwnedBy(long currentTimeInMillis, String owner, Transaction transaction) {
        return listLeases(owner, false, currentTimeInMillis, transaction);
    }

    public List listInvalidLeases(long currentTimeInMillis, Transaction transaction) {
        return listLeases(null, true, currentTimeInMillis, transaction);
    }

    public List listValidLeases(long currentTimeInMillis, Transaction transaction) {
        return listLeases(null, false, currentTimeInMillis, transaction);
    }

    public VirtualIpLeaseView acquireLease(String ip, String leaseHolder, long currentTimeInMillis, Transaction transaction) {
        return acquireLeaseForSubject(ip, leaseHolder, LEASE_VALID_FOR.getInMs(), null,
                currentTimeInMillis, transaction);
    }

    public VirtualIpLeaseView acquireLeaseForSubject(String ip, String leaseHolder, long validFor,
                                                     String subject, long currentTimeInMillis,
                                                     Transaction transaction) {
        VIRTUALIP$VirtualIpLease currentLease =
                (VIRTUALIP$VirtualIpLease) leaseStore.getInTransaction(ip, transaction);
        // This check runs only with assertions enabled: the IP must be free or already held by the
        // same holder, which allows renewal. A null lease is INVALID, so the short-circuit never
        // dereferences currentLease in that case.
        assert leaseState(currentLease, currentTimeInMillis) == LeaseState.INVALID ||
                currentLease.getCurrentOwner().equals(leaseHolder);
        // With validFor 20000 at time 1000, the lease is valid until 21000 and potentially valid
        // until 31000; the multiplication by 3 happens before the integer division by 2. A null
        // subject is stored as an empty string.
        VIRTUALIP$VirtualIpLease newLease = VIRTUALIP$VirtualIpLease.newBuilder()
                .setValidUntilMs(currentTimeInMillis + validFor)
                .setPotentiallyValidUntilMs(currentTimeInMillis + validFor * 3 / 2)
                .setCurrentOwner(leaseHolder)
                .setCurrentSubject(subject == null ? "" : subject)
                .build();

        leaseStore.putInTransaction(ip, newLease, transaction);
        return new VirtualIpLeaseView(ip, newLease, currentTimeInMillis);
    }

    public void releaseLease(String ip, Transaction transaction) {
        // Deleting removes the lease outright, so a later read sees the IP as INVALID at once,
        // with no safety period.
        leaseStore.deleteInTransaction(ip, transaction);
    }

}
