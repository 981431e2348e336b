package com.peldavik.data.capability;

/** A short look at the open file's storage while a replication step decides how to go on. */
public class FileSession implements AutoCloseable {
    private final CapabilityRequest file;

    FileSession(CapabilityRequest file) {
        this.file = file;
    }

    /** Whether the file has no data yet, so there is no state to load (only when allowed). */
    public boolean isNewFile(boolean allowed) {
        return allowed && file.isNewOnDisk();
    }

    @Override
    public void close() {
    }
}
