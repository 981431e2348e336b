/*
 * Runs as one retryable transaction that the preprocessor starts right after
 * InitFailureDomainAccounting and before any snapshot replay.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;

// Resets the volume accounting and the counters of every device class.
class ResetDeviceAccounting extends RetryingTransaction<Void> {
    final VolumeMetadataStore volume;
    final MirroringCheckpointPreprocessor preprocessor;

    ResetDeviceAccounting(MirroringCheckpointPreprocessor preprocessor,
            VolumeMetadataStore volume) {
        this.preprocessor = preprocessor;
        this.volume = volume;
    }

    @Override
    public Void execute() {
        try (ReadTransaction openTransaction = volume.openRootDirectory((ResultHandler) null)) {
            volume.getVolume().resetAccounting(0, openTransaction);
            // values() covers every device class the enum defines, so a class with no stored
            // counters is still reset.
            for (MRCDATAMODEL$DeviceClass dc : MRCDATAMODEL$DeviceClass.values()) {
                volume.getVolume().resetDeviceBytes(dc, 0L, openTransaction);
                volume.getVolume().resetDeviceCounts(dc, 0L, openTransaction);
            }
            // One commit after the loop applies the accounting reset and all device class resets
            // together.
            openTransaction.commit();
        }
        return null;
    }
}
