package com.peldavik.registry.database.dao;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.Transaction;
import com.peldavik.registry.database.store.VirtualIpLeaseStore;

import java.util.List;

/**
 * The leases of the virtual IPs, over the lease table and the virtual IP group configuration.
 */
public class LeaseDatabase<L extends VirtualIpLease, K> extends VirtualIpLeaseStore {
    /** A gateway not heard from for this long is no longer given leases. */
    public static final TimeConstant leaseTimeout = VirtualIpLeaseStore.LEASE_VALID_FOR;

    private final Table leaseTable;

    public LeaseDatabase(Table leases, Table groups) {
        super(leases, groups);
        this.leaseTable = leases;
    }

    @Override
    public DatabaseTransaction beginTransaction() {
        return (DatabaseTransaction) super.beginTransaction();
    }

    @SuppressWarnings("unchecked")
    /** The leases valid at the given time; throws when the database is not available. */
    public List<VirtualIpLease> getLeases(long now, Transaction txn) throws ErrorResponseException {
        leaseTable.checkAvailable();
        return listAllLeases(now, txn);
    }
}
