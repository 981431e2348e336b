package com.peldavik.registry.database;

import com.peldavik.replication.database.Volume;

import java.io.File;

/**
 * Where a registry database lives: the directory of its files, the address of the replica that
 * serves it and, when the database is replicated, the replicated volume that carries its replica
 * set. A database built from an address and a directory is a read-only view of that replica's
 * files.
 */
public class DatabaseConfig {
    private final String address;
    private final File directory;
    private final boolean readOnly;
    private final Volume volume;

    public DatabaseConfig(String address, File directory) {
        this(address, directory, true, null);
    }

    public DatabaseConfig(File directory, Volume volume) {
        this(null, directory, false, volume);
    }

    private DatabaseConfig(String address, File directory, boolean readOnly, Volume volume) {
        this.address = address;
        this.directory = directory;
        this.readOnly = readOnly;
        this.volume = volume;
    }

    public String getAddress() {
        return address;
    }

    public File getDirectory() {
        return directory;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Volume getVolume() {
        return volume;
    }
}
