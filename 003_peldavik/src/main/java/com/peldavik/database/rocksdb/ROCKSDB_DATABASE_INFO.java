package com.peldavik.database.rocksdb;

/** Storage options of a database. */
public interface ROCKSDB_DATABASE_INFO {
    /** Allows the database to rewrite its on-disk files in the current format when it checkpoints. */
    void setUpgradeEnabled(boolean enabled);
}
