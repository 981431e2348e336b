package com.peldavik.registry.database;

/**
 * A transaction over the whole registry database, as the volume registry begins it.
 */
public class RegistryTransaction extends DatabaseTransaction {
    RegistryTransaction(TableDatabase database) {
        super(database);
    }
}
