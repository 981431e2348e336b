package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumers of one kind in one volume that started or stopped having usage with an update.
 */
class EntityChanges {
    final List<ByteString> added = new ArrayList<>();
    final List<ByteString> removed = new ArrayList<>();
    QUOTADATAMODEL$ConsumingEntity$Type type;
    ByteString volumeId;

    void setEntity(QUOTADATAMODEL$ConsumingEntity$Type type, ByteString volumeId) {
        this.type = type;
        this.volumeId = volumeId;
    }
}
