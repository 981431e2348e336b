package com.peldavik.client;

import com.google.protobuf.ByteString;

/**
 * A maintenance operation on one path of a volume. A non-blocking operation fails when the native
 * client can't run it now; a blocking one is queued and retried.
 */
abstract class PathTask extends JniSimpleOperation {
    final ByteString volumeUuid;
    final ByteString path;
    final long originVersion;

    PathTask(MaintenanceClient owner, String taskName, ByteString volumeUuid, ByteString path, long originVersion,
            boolean nonBlocking) {
        super(owner, taskName, nonBlocking);
        this.volumeUuid = volumeUuid;
        this.path = path;
        this.originVersion = originVersion;
    }

    abstract Void perform(ByteString volumeUuid, ByteString path, long originVersion);

    @Override
    Object run() {
        return perform(volumeUuid, path, originVersion);
    }
}
