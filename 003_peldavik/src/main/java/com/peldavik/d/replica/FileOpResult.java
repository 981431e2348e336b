package com.peldavik.d.replica;

import com.peldavik.maintenance.placement.PlacementError;

import java.util.Set;

/**
 * What a {@link FileOperation} did to one file: its result code, the devices whose replicas it
 * placed, the disk space it cleared on the purged device and its copy figures.
 */
class FileOpResult {

    private final PlacementError resultCode;
    private final Set<Long> devices;
    private final long clearedDiskSpace;
    private final String details;
    private final long bytesRead;
    private final long bytesWritten;
    private final long objectsMoved;
    private final long durationMs;

    FileOpResult(PlacementError resultCode, Set<Long> devices, long clearedDiskSpace, String details,
            long bytesRead, long bytesWritten, long objectsMoved, long durationMs) {
        this.resultCode = resultCode;
        this.devices = devices;
        this.clearedDiskSpace = clearedDiskSpace;
        this.details = details;
        this.bytesRead = bytesRead;
        this.bytesWritten = bytesWritten;
        this.objectsMoved = objectsMoved;
        this.durationMs = durationMs;
    }

    PlacementError getResultCode() {
        return resultCode;
    }

    Set<Long> getDevices() {
        return devices;
    }

    long getClearedDiskSpace() {
        return clearedDiskSpace;
    }

    String getDetails() {
        return details;
    }

    long getBytesRead() {
        return bytesRead;
    }

    long getBytesWritten() {
        return bytesWritten;
    }

    long getObjectsMoved() {
        return objectsMoved;
    }

    long getDurationMs() {
        return durationMs;
    }

}
