package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.task.progress.BaseTaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;

/**
 * Task context whose serialized state is a PayloadBlob. Changes made through getBlob show up in
 * the next serialize call.
 */
public class BlobBackedTask extends TaskContext {
    private final PayloadBlob blob;

    public BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor descriptor, ByteString blob, BaseTaskProgress progress) {
        super(descriptor, progress);
        // An empty ByteString yields an empty PayloadBlob, which serializes back to empty.
        assert blob != null;
        this.blob = new PayloadBlob(blob);
    }

    public PayloadBlob getBlob() {
        return blob;
    }

    /** The blob is the resume position of a blob-backed task. */
    @Override
    public PayloadBlob getCheckpoint() {
        return blob;
    }

    /**
     * Serializes the current state of the blob.
     */
    @Override
    public ByteString serialize() {
        return blob.toByteString();
    }
}
