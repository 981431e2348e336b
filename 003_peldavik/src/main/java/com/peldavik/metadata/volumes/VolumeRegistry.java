package com.peldavik.metadata.volumes;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;

/**
 * The volumes this service holds, as maintenance tasks check them before they start.
 */
public interface VolumeRegistry {

    /** Fails unless the volume is registered and open on this service. */
    void verifyVolume(ByteString volumeUuid) throws ErrorResponseException;
}
