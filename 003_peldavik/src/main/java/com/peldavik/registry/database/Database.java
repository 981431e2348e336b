/*
 * Looks up the registry's tables and indexes by handle.
 */
package com.peldavik.registry.database;

import com.peldavik.proto.DIRDATAMODEL$TableHandle;

/**
 * The registry's tables and indexes by handle.
 */
public interface Database {
    Table getTable(DIRDATAMODEL$TableHandle handle);

    Index getIndex(DIRDATAMODEL$TableHandle handle);

    Iterable getAllTables();

    /**
     * Casts the raw iterable; a non-Table element fails during iteration.
     */
    @SuppressWarnings("unchecked")
    default Iterable<Table> getTables() {
        return (Iterable<Table>) getAllTables();
    }

}
