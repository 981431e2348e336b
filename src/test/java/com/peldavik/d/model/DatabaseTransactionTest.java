/*
 * Tests that DatabaseTransaction.findBucketVolume, reading volumes from a RegistryState, passes
 * over a deleted volume that still lists the bucket and returns the live volume holding it.
 */
package com.peldavik.d.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import org.junit.jupiter.api.Test;

class DatabaseTransactionTest {

    /**
     * The uuid doubles as the name, and every volume built here lists the bucket "photos".
     */
    private static DIRDATAMODEL$FilesystemVolume volume(String uuid, boolean deleted) {
        return DIRDATAMODEL$FilesystemVolume.newBuilder().setUuid(uuid).setName(uuid).setDeleted(deleted)
                .setS3Metadata(DIRDATAMODEL$S3Metadata.newBuilder()
                        .addBuckets(DIRDATAMODEL$S3Metadata$Bucket.newBuilder().setName("photos")))
                .build();
    }

    /** A deleted volume that still lists the bucket does not hide the live volume holding it. */
    @Test
    void bucketVolumeIsFoundPastADeletedOne() {
        RegistryState state = new RegistryState(null, null, new PlacementSettings(null), null, null, null, null,
                null, null, null, null, null, null);
        // The deleted volume is added first, at log position (1,1) against (1,2), so the lookup
        // cannot succeed by taking the first volume it meets that lists the bucket.
        state.addVolume(new LogSequenceNumber(1, 1), volume("a-deleted", true));
        state.addVolume(new LogSequenceNumber(1, 2), volume("b-live", false));
        DatabaseTransaction transaction = new DatabaseTransaction(state, null, null, null, null, null, null, null,
                null);

        assertEquals("b-live", transaction.findBucketVolume("photos").getUuid());
    }
}
