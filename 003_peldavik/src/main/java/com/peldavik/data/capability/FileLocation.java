package com.peldavik.data.capability;

/**
 * A reference to an open file held by a replication step; the file stays open until the
 * location is closed. All getters give the open file.
 */
public class FileLocation implements AutoCloseable {
    private final CapabilityRequest file;
    private boolean closed;

    FileLocation(CapabilityRequest file) {
        this.file = file;
    }

    public CapabilityRequest getFile() {
        return file;
    }

    public CapabilityRequest getCapability() {
        return file;
    }

    public CapabilityRequest getRequest() {
        return file;
    }

    public CapabilityRequest getDescriptor() {
        return file;
    }

    public CapabilityRequest getFileInfo() {
        return file;
    }

    public CapabilityRequest getFileKey() {
        return file;
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            file.releaseReference();
        }
    }

    @Override
    public String toString() {
        return "FileLocation(" + file.getFileId() + ")";
    }
}
