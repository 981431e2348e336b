/*
 * Unlinks one entry given by its parent directory id and name. Perform does not use the volume
 * uuid and path it receives; it passes null, the volume string, parentId and name from its own
 * fields to the native conditionalUnlink.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;

/** Unlinks a file by the volume, its parent directory id and its name. */
class UnlinkFileByParentAndNameTask extends PathTask {
    final String volume;
    final long parentId;
    final ByteString name;

    UnlinkFileByParentAndNameTask(MaintenanceClient owner, String taskName, ByteString volumeUuid, ByteString path,
            long originVersion, boolean isForced, String volume, long parentId, ByteString name) {
        // isForced becomes the PathTask nonBlocking flag.
        super(owner, taskName, volumeUuid, path, originVersion, isForced);
        this.volume = volume;
        this.parentId = parentId;
        this.name = name;
    }

    @Override
    Void perform(ByteString volumeUuid, ByteString path, long originVersion) {
        owner.nativeClient.conditionalUnlink(null, volume, parentId, name);
        return null;
    }
}
