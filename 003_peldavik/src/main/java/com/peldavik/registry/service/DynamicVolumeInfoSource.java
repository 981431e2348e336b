/*
 * Contract for looking up, by volume UUID bytes, one numeric metric and the dynamic info record of
 * that volume.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRVOLUMES$DynamicVolumeInfo;

/**
 * Interface to provide volume information
 */
public interface DynamicVolumeInfoSource {
    long getVolumeMetric(ByteString volumeUuid);

    DIRVOLUMES$DynamicVolumeInfo getDynamicVolumeInfo(ByteString volumeUuid);
}
