package com.peldavik.registry.database.definition;

import com.peldavik.registry.database.Database;

/**
 * Told each time the database schema has been brought to its current version.
 */
public interface MigrationListener {
    void onMigrationComplete(Database database);
}
