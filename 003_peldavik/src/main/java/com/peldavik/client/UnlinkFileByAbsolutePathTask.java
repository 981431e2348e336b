/*
 * Unlinks one file: perform joins the volume uuid and the volume-relative path with FilePath.join
 * and hands the result, with null as the first argument, to the native unlinkFile.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import lombok.SneakyThrows;

/** Unlinks a file by its absolute path inside the volume. */
class UnlinkFileByAbsolutePathTask extends PathTask {

    UnlinkFileByAbsolutePathTask(MaintenanceClient owner, String taskName, ByteString volumeUuid, ByteString path,
            long originVersion, boolean isForced) {
        // isForced is passed on as the nonBlocking flag of PathTask.
        super(owner, taskName, volumeUuid, path, originVersion, isForced);
    }

    @Override
    @SneakyThrows
    Void perform(ByteString volumeUuid, ByteString path, long originVersion) {
        owner.nativeClient.unlinkFile(null, FilePath.join(volumeUuid, path));
        return null;
    }
}
