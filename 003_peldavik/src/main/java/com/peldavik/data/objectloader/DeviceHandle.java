package com.peldavik.data.objectloader;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;

/** A device the object loader writes loaded objects to. */
public interface DeviceHandle {
    /**
     * Writes an object read from another replica (its blocks keep their versions) to the local
     * replica of the file; the data buffer is handed over.
     */
    void replicate(CapabilityRequest request, BlockWriteData write, long objectCommitId, ReusableBuffer data,
            ResultHandler handler);
}
