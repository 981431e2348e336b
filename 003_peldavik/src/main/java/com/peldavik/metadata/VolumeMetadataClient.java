package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.async.Callback;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;

import java.util.Set;

/**
 * The requests of the volume directory update task: statistics, layout version and mode of a
 * volume and the batches of its directory tree back link check.
 */
public interface VolumeMetadataClient {

    /** The callback gets a SizeAndFileCount. */
    void fetchVolumeStatistics(ByteString volumeUuid, ReplicaPlacement usage, Set<Long> devices, Callback callback);

    /** The callback gets the metadata layout version (Integer). */
    void getLayoutVersion(String volumeUuid, Callback callback);

    void setLayoutVersion(String volumeUuid, int layoutVersion, Callback callback);

    void setVolumeMode(String volumeUuid, MRCMANAGEMENT$VolumeMode mode, int layoutVersion, Callback callback);

    /** The callback gets the number of file id index entries already scanned (Long). */
    void getVolumeStatus(String volumeUuid, Callback callback);

    /** The callbacks of these get a metadata.update.BatchUpdateResult. */
    void scanTreeIndex(ByteString volumeUuid, int batchSize, long offset, int targetLayoutVersion, Callback callback);

    void processTreeIndexBatch(ByteString volumeUuid, int batchSize, byte[] startKey, Callback callback);

    void updateTreeIndex(ByteString volumeUuid, int targetLayoutVersion, int batchSize, byte[] startKey,
            boolean secondPass, Callback callback);
}
