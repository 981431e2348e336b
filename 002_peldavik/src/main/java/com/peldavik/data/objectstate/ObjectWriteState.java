/*
 * Holds one written object version together with its commit id, block metadata, an optional data
 * buffer and a settable file size response. Three constructors cover a pending write with no data,
 * a write with metadata and buffer, and a size-only state. copy and clone give a state that shares
 * the metadata list and size response but gets its own view of the buffer.
 */
package com.peldavik.data.objectstate;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;

import java.util.Collections;
import java.util.List;

public class ObjectWriteState implements Cloneable {

    /**
     * Any negative commit id, this one included, makes hasCommitId false.
     */
    public final static long NO_COMMIT_ID = -1;
    private final long objectVersion;
    private final long objectCommitId;
    private final ReusableBuffer buffer;
    private final List<STORAGESERVICE$BlockMetadata> blockMetadata;
    private GlobalTypes$OSDWriteResponse fileSize;

    /**
     * To create a pending OSD write request which does not have a write state
     */
    public ObjectWriteState(long objectVersion, long objectCommitId) {
        // With empty metadata and no buffer, getSize is 0 and isTruncated is false.
        this(objectVersion, objectCommitId, Collections.emptyList(), null);
    }

    public ObjectWriteState(long objectVersion, long objectCommitId, List<STORAGESERVICE$BlockMetadata> blockMetadata,
            ReusableBuffer buffer) {
        this.objectVersion = objectVersion;
        this.objectCommitId = objectCommitId;

        this.blockMetadata = blockMetadata;
        this.buffer = buffer;
    }

    public ObjectWriteState(long objectVersion, GlobalTypes$OSDWriteResponse fileSize) {
        this.objectVersion = objectVersion;
        this.objectCommitId = NO_COMMIT_ID;
        this.blockMetadata = Collections.emptyList();
        this.buffer = null;
        this.fileSize = fileSize;
    }

    private ObjectWriteState(ObjectWriteState other) {
        objectVersion = other.objectVersion;
        blockMetadata = other.blockMetadata;
        buffer = other.buffer == null ? null : other.buffer.createViewBuffer();
        fileSize = other.fileSize;
        objectCommitId = other.objectCommitId;
    }

    public boolean hasCommitId() {
        return objectCommitId > -1;
    }

    public long getObjectVersion() {
        return objectVersion;
    }

    public long getObjectCommitId() {
        return objectCommitId;
    }

    /**
     * A readonly buffer with the modified file content
     */
    public ReusableBuffer getBuffer() {
        return buffer;
    }

    /**
     * Finds the last metadata entry with a positive block version and sets the limit to 1 +
     * blockNumber × blockSize. For example, with blockSize 4096 and that entry at block 2, the
     * limit is 8193, so 8192 buffered bytes count as truncated and 8193 do not; with no such entry
     * the limit stays 0 and the result is false.
     */
    public boolean isTruncated(long blockSize) {
        if (blockMetadata.isEmpty()) {
            return false;
        }
        long truncateSize = 0;
        for (int i = blockMetadata.size() - 1; i >= 0; i--) {
            if (blockMetadata.get(i).getBlockVersion() > 0) {
                truncateSize = 1 + blockMetadata.get(i).getBlockNumber() * blockSize;
                break;
            }
        }
        return getSize() < truncateSize;
    }

    /**
     * The size of the buffered data, 0 without a buffer
     */
    public long getSize() {
        if (buffer == null) {
            return 0;
        }
        return buffer.remaining();
    }

    public List<STORAGESERVICE$BlockMetadata> getBlockMetadata() {
        return blockMetadata;
    }

    public GlobalTypes$OSDWriteResponse getFileSize() {
        return fileSize;
    }

    public void setFileSize(GlobalTypes$OSDWriteResponse fileSize) {
        this.fileSize = fileSize;
    }

    public ObjectWriteState copy(){
        return new ObjectWriteState(this);
    }

    /**
     * Delegates to copy instead of Object.clone, so the buffer view is made here too.
     */
    @Override
    public Object clone() {
        return copy();
    }

}
