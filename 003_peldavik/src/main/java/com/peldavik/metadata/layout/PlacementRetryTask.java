package com.peldavik.metadata.layout;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;

/**
 * Checks periodically for each volume whether a new file could be placed: a probe file is placed
 * (not stored) with the volume's current policies. Volumes without enough suitable devices are
 * logged and counted (FilePlacementEngine.noSuitableDeviceMetric), so they are noticed before
 * clients fail.
 */
class PlacementRetryTask implements Runnable {

    private final FilePlacementEngine engine;
    private final FileLayoutFactory layoutFactory;
    private final VolumeManager volumes;

    PlacementRetryTask(FilePlacementEngine engine, FileLayoutFactory layoutFactory, VolumeManager volumes) {
        this.engine = engine;
        this.layoutFactory = layoutFactory;
        this.volumes = volumes;
    }

    @Override
    public void run() {
        for (ByteString volumeId : volumes.getVolumeIds()) {
            try (MetadataSession session = volumes.openVolume(volumeId, IsolationMode.NON_ISOLATED)) {
                FileMetadataRecord probe = FilePlacementEngine.createProbeFile(session.getVolumeName());
                FileCreateRequest request = layoutFactory.createLayout(session.getStore(), probe,
                        TimeSync.getMillisFromMicros(), null);
                engine.createFile(request, probe, null, null);
            } catch (Exception e) {
                if (e instanceof ErrorResponseException) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "volume %s: new files cannot be placed: %s",
                            volumeId.toStringUtf8(), e.getMessage());
                } else {
                    Logging.logError(Logging.LEVEL_WARN, this, e);
                }
            }
        }
    }
}
