package com.peldavik.common.ids;

import com.google.protobuf.ByteString;

/** Volume ids as the metadata database keys them: the UTF-8 bytes of the volume uuid. */
public class VolumeIds {

    private VolumeIds() {
    }

    public static ByteString encode(String volumeUuid) {
        return ByteString.copyFromUtf8(volumeUuid);
    }
}
