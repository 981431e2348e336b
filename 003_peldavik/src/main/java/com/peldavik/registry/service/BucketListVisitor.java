/*
 * Collects S3 buckets from filesystem volume records into a shared ListBucketResponse builder, one
 * Bucket entry per bucket of each volume. visit casts each record to a FilesystemVolume and hands
 * it to addVolumeBuckets, and deleted volumes add nothing.
 */
package com.peldavik.registry.service;

import com.google.protobuf.Message;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.DIRBUCKETS$ListBucketResponse$Builder;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.registry.database.RecordVisitor;

import java.util.List;

class BucketListVisitor implements RecordVisitor {
    final DIRBUCKETS$ListBucketResponse$Builder bucketListBuilder;
    final BucketService owner;

    BucketListVisitor(BucketService owner, final DIRBUCKETS$ListBucketResponse$Builder bucketListBuilder) {
        this.owner = owner;
        this.bucketListBuilder = bucketListBuilder;
    }

    /**
     * Each entry carries the bucket name, the volume's UUID and the volume-wide exclusive flag, so
     * every bucket of one volume gets the same flag. Returns false for every volume.
     */
    public boolean addVolumeBuckets(String key, DIRDATAMODEL$FilesystemVolume volume) {
        if (!volume.getDeleted()) {
            final List<DIRDATAMODEL$S3Metadata$Bucket> volumeBucketsList = volume.getS3Metadata().getBucketsList();
            for(DIRDATAMODEL$S3Metadata$Bucket bucket : volumeBucketsList) {
                bucketListBuilder.addBuckets(DIRBUCKETS$Bucket.newBuilder().
                        setBucketName(bucket.getName()).setVolumeUuid(volume.getUuid()).
                        setExclusiveVolumeBucket(volume.getS3Metadata().getExclusiveVolumeBucket()));
            }
        }
        return false;
    }

    @Override
    public boolean visit(String key, Message message) {
        // The cast throws ClassCastException for any record that is not a FilesystemVolume.
        return addVolumeBuckets(key, (DIRDATAMODEL$FilesystemVolume) message);
    }
}
