package com.peldavik.data.read;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;

import java.util.Collections;
import java.util.List;

/**
 * Result of reading an object: its version and commit id, the metadata of the blocks read, the
 * data (null when nothing was read) and, when asked for, the file size at the time of the read.
 */
public class ObjectReadResult {
    private final long objectVersion;
    private final long objectCommitId;
    private final List<STORAGESERVICE$BlockMetadata> blockMetadata;
    private final ReusableBuffer data;
    private GlobalTypes$OSDWriteResponse response;

    public ObjectReadResult(long objectVersion, long objectCommitId) {
        this(objectVersion, objectCommitId, Collections.emptyList(), null);
    }

    public ObjectReadResult(long objectVersion, long objectCommitId,
            List<STORAGESERVICE$BlockMetadata> blockMetadata, ReusableBuffer data) {
        this.objectVersion = objectVersion;
        this.objectCommitId = objectCommitId;
        this.blockMetadata = blockMetadata;
        this.data = data;
    }

    /** The version of an object and the file size, without data. */
    public ObjectReadResult(long objectVersion, GlobalTypes$OSDWriteResponse response) {
        this(objectVersion, 0L);
        this.response = response;
    }

    /** A copy holding its own data buffer. */
    public ObjectReadResult deepCopy() {
        ReusableBuffer copy = null;
        if (data != null) {
            copy = BufferPool.allocate(data.remaining());
            copy.put(data.getBuffer().duplicate());
            copy.flip();
        }
        ObjectReadResult result = new ObjectReadResult(objectVersion, objectCommitId, blockMetadata, copy);
        result.response = response;
        return result;
    }

    public long getObjectVersion() {
        return objectVersion;
    }

    public boolean hasObjectCommitId() {
        return objectCommitId > 0;
    }

    public long getObjectCommitId() {
        return objectCommitId;
    }

    public List<STORAGESERVICE$BlockMetadata> getBlockMetadata() {
        return blockMetadata;
    }

    public List<STORAGESERVICE$BlockMetadata> getBlockInfo() {
        return blockMetadata;
    }

    /** The data read, or null; the receiver owns and frees it. */
    public ReusableBuffer getData() {
        return data;
    }

    public ReusableBuffer getBuffer() {
        return data;
    }

    public int getDataLength() {
        return data == null ? 0 : data.remaining();
    }
    public void setResponse(GlobalTypes$OSDWriteResponse response) {
        this.response = response;
    }

    /** The file size at the time of the read, when it was asked for; null otherwise. */
    public GlobalTypes$OSDWriteResponse getFileSize() {
        return response;
    }
}
