package com.peldavik.data.capability;

/**
 * A request's reference to an open file; the file is in use until the handle is closed.
 */
public class FileHandle implements AutoCloseable {
    private final CapabilityRequest file;
    private boolean closed;

    FileHandle(CapabilityRequest file) {
        this.file = file;
    }

    public CapabilityRequest getCapabilityRequest() {
        return file;
    }

    public CapabilityRequest getCapability() {
        return file;
    }

    public CapabilityRequest getLocation() {
        return file;
    }

    public String getFileId() {
        return file.getFileId();
    }

    /** Marks the request as holding the file's lock (the file is kept open while locked). */
    public void setLocked(boolean locked) {
        file.setLocked(locked);
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            file.releaseReference();
        }
    }
}
