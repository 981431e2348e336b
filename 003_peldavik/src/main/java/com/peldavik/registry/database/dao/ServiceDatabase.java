/*
 * Holds service registrations in one table keyed by service UUID and passes each call straight to
 * that table. Reads and visits run outside any transaction. update writes into a transaction that
 * the caller supplies, and the caller must also commit it.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Registrations of the services, keyed by service UUID.
 */
public class ServiceDatabase {
    private final Table table;

    public ServiceDatabase(Table table) {
        this.table = table;
    }

    /** All service registrations. */
    @SuppressWarnings("unchecked")
    public Collection<DIRDATAMODEL$NetworkServiceRegistration> getServices() {
        // The table's values are returned as registrations through an unchecked conversion, so
        // every record in this table must be a registration.
        return table.getAll();
    }

    public DIRDATAMODEL$NetworkServiceRegistration getRegistration(String serviceUuid) {
        return (DIRDATAMODEL$NetworkServiceRegistration) table.get(serviceUuid);
    }

    public DIRDATAMODEL$NetworkServiceRegistration loadRegistration(String serviceUuid)
            throws ErrorResponseException {
        // Unlike getRegistration, this goes through the table's load, which declares
        // ErrorResponseException, so callers must handle the error the table raises.
        return (DIRDATAMODEL$NetworkServiceRegistration) table.load(serviceUuid);
    }

    @SuppressWarnings("unchecked")
    public List<DIRDATAMODEL$NetworkServiceRegistration> getRegistrations(
            Set<DIRDATAMODEL$NetworkServiceRegistration$ServiceType> serviceTypes) {
        // Keeps the registrations whose service type is in the given set. An empty set matches
        // nothing.
        return table.filter(r -> serviceTypes.contains(
                ((DIRDATAMODEL$NetworkServiceRegistration) r).getServiceType()));
    }
    /** Stores the registration under its service uuid within the transaction. */
    public void update(DIRDATAMODEL$NetworkServiceRegistration registration, DatabaseTransaction txn) {
        // The key is taken from the registration's own uuid, so the record's key and its uuid
        // field always agree. Nothing is visible to other readers until the caller commits txn.
        table.put(registration.getUuid(), registration, txn);
    }

    public void visitRegistrations(RecordVisitor visitor) {
        table.visitAll(visitor);
    }

    /**
     * This is the same full visit as visitRegistrations; both delegate to visitAll.
     */
    public void scanServices(RecordVisitor visitor) {
        table.visitAll(visitor);
    }
}
