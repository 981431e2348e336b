package com.peldavik.client.bucket;

import com.google.common.base.Preconditions;
import com.peldavik.client.FileSystemClient;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.RPC$UserCredentials;

import java.io.IOException;

/**
 * An S3 bucket: a volume of its own (exclusive volume bucket) or a directory of the same name in
 * a shared volume. {@link #forUser} binds it to a user; the bound bucket's file system works in
 * the bucket with that user's credentials.
 */
public class Bucket {
    private final FileSystemClient root;
    private final DIRBUCKETS$Bucket record;
    private final String tenantId;
    private final RPC$UserCredentials user;
    private volatile String ownerId;

    Bucket(FileSystemClient root, DIRBUCKETS$Bucket record, String tenantId, RPC$UserCredentials user) {
        this.root = root;
        this.record = record;
        this.tenantId = tenantId;
        this.user = user;
    }

    /** The same bucket, used with the given user's credentials. */
    public Bucket forUser(RPC$UserCredentials credentials) {
        return new Bucket(root, record, tenantId, credentials);
    }

    public String getBucketName() {
        return record.getBucketName();
    }

    public String getVolumeUuid() {
        return record.getVolumeUuid();
    }

    public boolean isExclusiveVolumeBucket() {
        return record.getExclusiveVolumeBucket();
    }

    /** The tenant (S3 account) the bucket belongs to. */
    public String getAccountId() {
        return tenantId;
    }

    /** The file system of the bucket (its volume, or its directory in the shared volume), as the bound user. */
    public FileSystemClient getFileSystem() {
        Preconditions.checkState(user != null, "Bucket %s is not bound to a user", getBucketName());
        FileSystemClient fs = root.withVolume(record.getVolumeUuid()).withCredentials(user);
        return record.getExclusiveVolumeBucket() ? fs : fs.withUser(record.getBucketName());
    }

    /** The owner of the bucket's root directory (read once). */
    public String getOwnerId() throws IOException {
        if (ownerId == null) {
            ownerId = root.withVolume(record.getVolumeUuid()).withCredentials(FileSystemClient.PRIVILEGED_CREDENTIALS)
                    .openVolumeWithOptions(record.getExclusiveVolumeBucket() ? null : record.getBucketName(), true, true)
                    .getStat().getPosixAttrs().getOwner();
        }
        return ownerId;
    }

    public BucketHeaders getHeaderFactory() {
        return BucketHeaders.INSTANCE;
    }

    @Override
    public String toString() {
        return getBucketName() + "@" + getVolumeUuid();
    }
}
