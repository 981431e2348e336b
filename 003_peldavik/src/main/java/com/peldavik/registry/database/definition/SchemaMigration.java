package com.peldavik.registry.database.definition;

import com.peldavik.registry.database.Database;

/**
 * Interface for classes which migrates the content of the database for a new software version.
 * Schema migrations updates the content of a database which uses the previous schema version to
 * account for schema changes in the database.
 *
 */
public interface SchemaMigration {
    /**
     * Must be greater than 0 and at most the runner's target version.
     */
    long getTargetVersion();
    void migrate(Database database);
}
