package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdString;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.placement.PlacementConstraints;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$CorrectionErrorCode;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.TaskSubmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * The files a placement task works through on one device: every file the device holds a replica
 * of, in file id order, after the given start key, of the volumes the constraints allow. Each
 * submit hands on the next files as {@link FileEntry} items that pass the placement check until
 * the task learns otherwise; an empty batch means the device has no more.
 */
public class PlacementRun implements TaskSubmitter {

    private final String taskId;
    private final long deviceId;
    private final Iterator<Map.Entry<String, Long>> files;
    private final PlacementConstraints constraints;
    private volatile boolean closed;

    public PlacementRun(String taskId, int taskPriority, Integer workPriority,
            LocalRequestScheduler placementPolicy, StorageDevice device, UsageTracker usageTracker,
            LocalRegistry statusLog, String startKey, long deviceId, PlacementConstraints constraints)
            throws ErrorResponseException {
        this.taskId = taskId;
        this.deviceId = deviceId;
        this.constraints = constraints;
        SortedMap<String, Long> stored;
        try {
            stored = device.getDirectoryStore().listFiles();
        } catch (IOException ex) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EIO,
                    "files of device %d cannot be listed: %s", deviceId, ex.getMessage());
        }
        this.files = (startKey == null || startKey.isEmpty() ? stored : stored.tailMap(startKey + "\0"))
                .entrySet().iterator();
    }

    @Override
    public synchronized void submit(int tasks, ResultHandler onSubmittedHandler) {
        List<FileEntry> batch = new ArrayList<>();
        while (!closed && batch.size() < tasks && files.hasNext()) {
            Map.Entry<String, Long> file = files.next();
            // A device stores a segment's data under "<global file id>#<segment offset>".
            int delimiter = file.getKey().lastIndexOf('#');
            String globalFileId = delimiter < 0 ? file.getKey() : file.getKey().substring(0, delimiter);
            GlobalFileIdString id;
            long offset;
            try {
                id = new GlobalFileIdString(globalFileId);
                offset = Long.parseLong(file.getKey().substring(delimiter + 1));
            } catch (ErrorResponseException | RuntimeException ex) {
                Logging.logMessage(5, this, "Task %s skips %s on device %d: not a file id", taskId,
                        file.getKey(), deviceId);
                continue;
            }
            if (constraints.allowsVolume(id.getVolumeId())) {
                batch.add(new DeviceFile(file.getKey(), globalFileId, id.getVolumeId(), id.getLocalFileId(), offset,
                        file.getValue()));
            }
        }
        onSubmittedHandler.succeed(batch);
    }

    /** Ends the run: later submits hand on no more files. */
    public void close() {
        closed = true;
    }

    /**
     * A segment of a file with a replica on the device, keyed by its storage file id: its stripe is
     * the first stripe of the segment. What the metadata service says of its placement is set as
     * the task goes.
     */
    static class DeviceFile implements FileEntry {
        private final String storageFileId;
        private final String globalFileId;
        private final String volumeId;
        private final long fileId;
        private final long segmentOffset;
        private final long size;
        private FILEDATAMODEL$FileStorageDescriptor descriptor;
        private MRCMANAGEMENT$Condition condition = MRCMANAGEMENT$Condition.OK;
        private List<MRCMANAGEMENT$ReplicaCorrection> corrections = Collections.emptyList();

        DeviceFile(String storageFileId, String globalFileId, String volumeId, long fileId, long segmentOffset,
                long size) {
            this.storageFileId = storageFileId;
            this.globalFileId = globalFileId;
            this.volumeId = volumeId;
            this.fileId = fileId;
            this.segmentOffset = segmentOffset;
            this.size = size;
        }

        @Override
        public Comparable getId() {
            return storageFileId;
        }

        @Override
        public Long getFileId() {
            return fileId;
        }

        @Override
        public String getVolumeId() {
            return volumeId;
        }

        @Override
        public ByteString getVolumeIdBytes() {
            return ByteString.copyFromUtf8(volumeId);
        }

        @Override
        public String getGlobalFileId() {
            return globalFileId;
        }

        /** The bytes the file takes on the device. */
        @Override
        public long getFileSize() {
            return size;
        }

        @Override
        public FILEDATAMODEL$FileLayout getFileLayout() {
            return descriptor == null ? null : descriptor.getFileLayout();
        }

        @Override
        public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
            return descriptor;
        }

        @Override
        public RebuildObjectSpec getStripe() {
            return new RebuildObjectSpec(globalFileId, segmentOffset, 0);
        }

        @Override
        public MRCMANAGEMENT$Condition getPlacementCheck() {
            return condition;
        }

        @Override
        public void setStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public void setCondition(MRCMANAGEMENT$Condition condition) {
            this.condition = condition;
        }

        @Override
        public void setCorrection(MRCMANAGEMENT$CorrectionErrorCode code,
                List<MRCMANAGEMENT$ReplicaCorrection> corrections) {
            this.corrections = corrections;
        }

        @Override
        public List<MRCMANAGEMENT$ReplicaCorrection> getCorrections() {
            return corrections;
        }

        @Override
        public String toString() {
            return globalFileId;
        }
    }
}
