/*
 * Removes a directory named by a volume UUID and a path, joined with FilePath.join.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import lombok.SneakyThrows;

class RmdirTask extends PathTask {
    final MaintenanceClient owner;

    RmdirTask(MaintenanceClient owner, String taskName, ByteString volumeUuid, ByteString path, long originVersion, boolean isForced) {
        super(owner, taskName, volumeUuid, path, originVersion, isForced);
        this.owner = owner;
    }

    @Override
    @SneakyThrows
    Void perform(ByteString volumeUuid, ByteString path, long originVersion) {
        owner.nativeClient.removeDirectory(null,
                FilePath.join(volumeUuid, path));
        return null;
    }

}
