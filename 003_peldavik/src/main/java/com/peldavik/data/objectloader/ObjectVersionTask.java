/*
 * Runs on the loader when the target version of a file rises. It answers the requests that no
 * longer need any still-missing object at or above that version, then passes the file back to the
 * loader.
 */
package com.peldavik.data.objectloader;

import java.util.Map;

/** The file's objects are needed only from a version on: requests for older versions are answered. */
final class ObjectVersionTask implements LoopTask {
    private final ObjectLoader loader;
    private final long deviceId;
    private final String fileId;
    private final long newTargetVersion;

    ObjectVersionTask(ObjectLoader loader, long deviceId, String fileId, long newTargetVersion) {
        this.loader = loader;
        this.deviceId = deviceId;
        this.fileId = fileId;
        this.newTargetVersion = newTargetVersion;
    }

    @Override
    public void run() {
        Map files = (Map) loader.onlineDevices.get(deviceId);
        FileLoadState state = files == null ? null : (FileLoadState) files.get(fileId);
        if (state != null) {
            // For example, a request whose only missing ref is 3@5 is answered as a success when
            // the new target is 7.
            state.dropBelow(newTargetVersion);
            // Called even when nothing was dropped, the same way loadEnded ends every load.
            loader.removeFile(deviceId, fileId);
        }
    }
}
