/*
 * Brings the registry database to a target schema version when this node becomes responsible, then
 * rebuilds secondary indices. Migrations are registered per target version. On each attempt a
 * configured table may be cleared first. The stored version is then raised one step at a time,
 * each step running its migrations and storing the new version, and listeners are told once the
 * target is reached. The schemaReady flag stops later primary changes from repeating the work
 * after a full success. A failure leaves it false, so the next responsible call tries again.
 */
package com.peldavik.registry.database.definition;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.DIRDATAMODEL$VersionInformation;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Migration runner is responsible for preparing the database at startup. This task is implemented
 * DatabaseListener to be able to re-requesting the migration if startup failed.
 *
 */
public class SchemaMigrationRunner implements DatabaseListener {
    /**
     * Name of a table to wipe before migrating; when it is empty, nothing is cleared.
     */
    private static final StringConstant clearTableName = new StringConstant(
            "registry.database.clearTableName", "");

    /**
     * Set under type=expected at construction and under type=effective each time a version is
     * stored.
     */
    private static final GaugeMetric schemaVersionMetric = new GaugeMetric(
            "/registry/database/schema_version",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Currently effective registry database schema version");

    /**
     * The one row key in VERSION_INFORMATION that holds the stored schema version.
     */
    public static final String VERSION_INFO_KEY = "versionInfoKey";
    /**
     * Assumed when no version row exists, so such a database runs every step from 1 up to the
     * target.
     */
    private static final long INITIAL_VERSION = 0;

    private final Database database;
    private final long targetVersion;
    /**
     * ArrayListMultimap keeps duplicates and insertion order, so several migrations for one
     * version run in the order they were added.
     */
    private final Multimap<Long, SchemaMigration> migrationsByVersion;
    private final List<MigrationListener> listeners;
    private volatile boolean schemaReady;

    public SchemaMigrationRunner(Database database, long targetVersion) {
        this.database = database;
        this.targetVersion = targetVersion;
        migrationsByVersion = ArrayListMultimap.create();
        listeners = new ArrayList<>();
        schemaReady = false;
        schemaVersionMetric.set("type=expected", targetVersion);
    }

    /**
     * The range checks are Java asserts and act only when assertions are enabled. Without them, a
     * version of 0 or less, or above the target, is stored but never reached by
     * migrateToTargetVersion.
     */
    public void addMigration(SchemaMigration migration) {
        long version = migration.getTargetVersion();
        assert version > INITIAL_VERSION : "targetVersion must be > initial version " +
                INITIAL_VERSION;
        assert version <= targetVersion : "targetVersion must be <= target version " +
                targetVersion;

        migrationsByVersion.put(version, migration);
    }

    public void addListener(MigrationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onPrimaryChanged(boolean responsible, DIRTYPES$DatabaseSequenceNumber commitIndex) {
        if (!responsible || schemaReady) {
            return;
        }

        // Runs on every attempt until the schema is ready, so a configured table is cleared again
        // on each retry. A failure while clearing is logged, and migration still goes ahead.
        clearConfiguredTable();

        try {
            migrateToTargetVersion();
            // This stays false when a migration throws, and generateSecondaryIndices sets it back
            // to false when any table fails. The next runOnStart then retries from the last
            // stored version.
            schemaReady = true;
            // Secondary indices are generated after all schema migrations have run.
            generateSecondaryIndices();
        } catch (ErrorResponseException e) {
            // Transient errors are neither logged nor reported; schemaReady stays false, so they
            // are retried quietly.
            if (!ReadTransaction.isTransient(e)) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Failed to process database schema: %s", e);
                ErrorReporter.report(new Exception(
                        "Failed to process database schema: " + e));
            }
        }
    }

    private void clearConfiguredTable() {
        String clearTable = clearTableName.get();
        if (clearTable != null && !clearTable.isEmpty()) {
            try {
                TableCleaner.clearTable(clearTable, database);
            } catch (ErrorResponseException e) {
                if (!ReadTransaction.isTransient(e)) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Failed clear database table %s: %s", clearTable, e);
                    ErrorReporter.report(new Exception(
                            "Failed clear database table " + clearTable, e));
                }
            }
        }
    }

    /**
     * A failure on one table clears schemaReady but does not stop the loop, so the remaining
     * tables still get their indices. The next attempt regenerates indices for all tables.
     */
    private void generateSecondaryIndices() {
        for (Table table : database.getTables()) {
            try {
                table.generateSecondaryIndices();
            } catch (ErrorResponseException e) {
                schemaReady = false;
                if (!ReadTransaction.isTransient(e)) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Failed to generate secondary indices for database table %s: %s",
                            table.getName(), e);
                    ErrorReporter.report(new Exception(
                            "Failed to generate secondary indices for database table: " + e, e));
                }
            }
        }
    }

    /**
     * Example: with stored version 0 and target 2, the step to 1 runs the migrations for 1 and
     * stores 1, then the step to 2 runs those for 2 and stores 2. A version with no migrations is
     * still stored. If a migration throws, only earlier steps were stored, so a retry redoes the
     * failed step.
     */
    void migrateToTargetVersion() throws ErrorResponseException {
        Table schemaTable = database.getTable(DIRDATAMODEL$TableHandle.VERSION_INFORMATION);
        long currentVersion = getStoredVersion(schemaTable);

        while (currentVersion < targetVersion) {
            long nextVersion = currentVersion + 1;

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Migrating database schema from version %s to %s.", currentVersion, nextVersion);
            for (SchemaMigration migration : migrationsByVersion.get(nextVersion)) {
                migration.migrate(database);
            }
            storeVersion(schemaTable, nextVersion);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Successfully migrated database schema from version %s to %s.", currentVersion,
                    nextVersion);
            currentVersion = nextVersion;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Database schema has version %s.",
                targetVersion);
        // Listeners run on every call that gets here, even when the stored version was already at
        // or above the target and no step ran.
        for (MigrationListener listener : listeners) {
            listener.onMigrationComplete(database);
        }
    }

    private static long getStoredVersion(Table table) {
        DIRDATAMODEL$VersionInformation versionInformation =
                (DIRDATAMODEL$VersionInformation) table.get(VERSION_INFO_KEY);
        if (versionInformation == null) {
            return INITIAL_VERSION;
        } else {
            return versionInformation.getDatabaseVersion();
        }
    }

    private static void storeVersion(Table table, long version) {
        table.put(VERSION_INFO_KEY,
                DIRDATAMODEL$VersionInformation.newBuilder()
                        .setDatabaseVersion(version)
                        .build());
        schemaVersionMetric.set("type=effective", version);
    }
}
