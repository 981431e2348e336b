package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.range.RangeHandle;

import java.util.List;
import java.util.Set;

/**
 * What the catch-up tasks read of a volume's metadata: counts, configuration, the stripes to
 * catch up and single files.
 */
public interface MetadataStore {

    /** The callback gets the SizeAndFileCount of the files with data on the devices. */
    void countFiles(ByteString volumeUuid, ReplicaPlacement mode, Set<Long> devices, Callback callback);

    /** The handler gets the volume's configuration. */
    void loadVolumeConfig(String volumeUuid, ResultHandler handler);

    /** The stripes with a replica on the devices, from the file id on (maintenance.FileEntry items). */
    RangeHandle openCatchUpRange(ByteString volumeUuid, Set<Long> devices, long fromFileId, long downtimeBeginMs,
            boolean onlyMarkedCatchUpRequired);

    /** The handler gets the file's metadata record, or null if the file is gone. */
    void loadFile(String volumeUuid, long fileId, ResultHandler handler);

    /**
     * Clears the catch-up mark of the segment at the offset (zoneId is the file id,
     * oldReplicationFactor the segment offset) and of its stripe whose devices are newReplicas.
     */
    void removeCatchUpRequired(ByteString volumeUuid, long zoneId, long oldReplicationFactor,
            List<NodeInfo> oldReplicas, List<NodeInfo> newReplicas, ResultHandler handler);
}
