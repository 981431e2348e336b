package com.peldavik.data.copyworker;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * A pooled client to one storage system, handed out by the {@link ClientPool} with a reference
 * taken. Whoever got it gives the reference back with {@link #release()}; the pool shuts down
 * clients that are unreferenced and idle.
 */
public abstract class ReferencedClient {
    private int referenceCount;
    private long lastAccessTime = Clock.currentTimeMs();
    private boolean shutDown;

    /** Opens the file fileId of the volume; truncate sets it to size. */
    public abstract JNI$OpenResponse open(RPC$UserCredentials credentials, String volume, String fileId,
            boolean truncate, long size) throws DispatcherException;

    public abstract void close(RPC$UserCredentials credentials, long fileHandle) throws DispatcherException;

    /** Reads up to length bytes at offset into the buffer; the buffer's limit is what was read. */
    public abstract void read(long fileHandle, ReusableBuffer buffer, long offset, int length)
            throws DispatcherException;

    /** Writes the buffer's remaining bytes at offset. */
    public abstract void write(long fileHandle, long offset, ReusableBuffer buffer) throws DispatcherException;

    /** Closes the connection of the client. */
    protected abstract void shutdown();

    public synchronized void takeReference() {
        assert !shutDown;
        referenceCount++;
        lastAccessTime = Clock.currentTimeMs();
    }

    public synchronized void release() {
        assert referenceCount > 0;
        referenceCount--;
        lastAccessTime = Clock.currentTimeMs();
    }

    public synchronized int getReferenceCount() {
        return referenceCount;
    }

    public synchronized long getLastAccessTime() {
        return lastAccessTime;
    }

    /** Shuts the client down unless it is still referenced; true if it is shut down. */
    public synchronized boolean tryShutdown() {
        if (referenceCount > 0) {
            return false;
        }
        if (!shutDown) {
            shutDown = true;
            shutdown();
        }
        return true;
    }
}
