package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Takes the sequence number the accounting of a checkpoint is current to and goes on with the
 * volume's log from there up to the highest sequence number; the caller's handler gets the
 * outcome of that second step.
 */
class IterateVolumeAccountingCallback extends ResultHandler<MRCMANAGEMENT$LogSequenceNumber, RPC$RPCHeader$ErrorResponse> {
    private final MetadataRequestFactory factory;
    private final StorageLocation checkpoint;
    private final ByteString volumeUuid;
    private final MRCMANAGEMENT$LogSequenceNumber highestLsn;
    private final ResultHandler handler;

    IterateVolumeAccountingCallback(MetadataRequestFactory factory, StorageLocation checkpoint, ByteString volumeUuid,
            MRCMANAGEMENT$LogSequenceNumber highestLsn, ResultHandler handler) {
        this.factory = factory;
        this.checkpoint = checkpoint;
        this.volumeUuid = volumeUuid;
        this.highestLsn = highestLsn;
        this.handler = handler;
    }

    @Override
    public void onSuccess(MRCMANAGEMENT$LogSequenceNumber checkpointLsn) {
        factory.iterateVolumeAccountingDbLog(checkpoint, volumeUuid, checkpointLsn, highestLsn, handler);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        handler.fail(error);
    }
}
