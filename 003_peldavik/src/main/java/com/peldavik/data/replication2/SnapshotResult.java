package com.peldavik.data.replication2;

import com.peldavik.data.EcStateSnapshot;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;

/** The EC state of a file taken by a freeze, with the size state of the file at that point. */
public class SnapshotResult {
    private final EcStateSnapshot snapshot;
    private final GlobalTypes$OSDWriteResponse fileState;

    public SnapshotResult(EcStateSnapshot snapshot, GlobalTypes$OSDWriteResponse fileState) {
        this.snapshot = snapshot;
        this.fileState = fileState;
    }

    public EcStateSnapshot getSnapshot() {
        return snapshot;
    }

    public GlobalTypes$OSDWriteResponse getFileState() {
        return fileState;
    }
}
