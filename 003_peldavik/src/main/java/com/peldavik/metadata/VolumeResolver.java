package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMESServiceClient;

/**
 * Looks a volume up in the registry by uuid when the local volume cache does not know it yet.
 */
public class VolumeResolver {
    private final DIRVOLUMESServiceClient client;

    public VolumeResolver(DIRVOLUMESServiceClient client) {
        this.client = client;
    }

    /** The registered volume, or null if the registry does not know it. */
    public DIRVOLUMES$RegisteredVolume resolve(ByteString volumeUuid) {
        for (DIRVOLUMES$RegisteredVolume volume : client.getVolumes(DIRVOLUMES$GetVolumesRequest.newBuilder()
                .addUuidBytes(volumeUuid).build()).getVolumeList()) {
            if (volume.getUuidBytes().equals(volumeUuid)) {
                return volume;
            }
        }
        return null;
    }
}
