package com.peldavik.client;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.RPC$UserCredentials;

/** File access by file id, for copying file data between files. Errors are DispatcherExceptions. */
public abstract class FileClient {

    /** Opens the file localFileId of the volume; truncate empties it. */
    public abstract JNI$OpenResponse openFile(RPC$UserCredentials credentials, String volumeUuid, String localFileId,
            boolean truncate, long acceptVersion) throws DispatcherException;

    public abstract void closeFile(RPC$UserCredentials credentials, long fileHandle) throws DispatcherException;

    /** Reads up to length bytes at offset into the buffer (position 0 to limit). */
    public abstract void readIntoBuffer(long fileHandle, ReusableBuffer buffer, long offset, int length)
            throws DispatcherException;

    /** Writes the buffer's remaining bytes at offset. */
    public abstract void writeFromBuffer(long fileHandle, long offset, ReusableBuffer buffer) throws DispatcherException;

    /** Whether the client is ready for file operations. */
    public abstract boolean isReady();
}
