/*
 * Turns the deletion of a volume into a change-stream record whose volume UUID is the stored bytes
 * decoded as UTF-8, the same string getVolumeUuid returns for keying the send.
 */
package com.peldavik.metadata.changestream;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.Map;

/**
 * ChangeEvent for deleting a volume.
 */
public class DeleteVolumeEvent implements ChangeEvent {
    private static final String DELETE_VOLUME_EVENT = "DELETE_VOLUME";

    private final ByteString volumeUuidBytes;

    /**
     * Creates a delete volume event for the provided volume.
     */
    public DeleteVolumeEvent(ByteString volumeUuid) {
        this.volumeUuidBytes = volumeUuid;
    }

    /**
     * No path, user or groups are added whatever the flags say, since only the volume itself is
     * named.
     */
    @Override
    public Map toFields(boolean resolvePath, boolean includeUser, boolean includeGroups) {
        Map fields = Maps.newHashMap();
        fields.put(KafkaChangeStream.eventKey, DELETE_VOLUME_EVENT);
        fields.put(KafkaChangeStream.volumeUuidKey, volumeUuidBytes.toStringUtf8());
        return fields;
    }

    @Override
    public String getVolumeUuid() {
        return volumeUuidBytes.toStringUtf8();
    }
}
