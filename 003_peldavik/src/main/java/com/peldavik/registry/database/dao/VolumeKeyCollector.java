package com.peldavik.registry.database.dao;

import com.google.protobuf.Message;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Set;

/**
 * Collects the volume UUIDs of one slot's volume keys with the given key version. Volume key
 * names are "slot.volume.version"; the scan starts at the slot and ends after its keys.
 */
class VolumeKeyCollector implements RecordVisitor<Message> {
    final KeyStoreDatabase owner;
    final long keyVersion;
    final Set volumeUUIDs;
    private String slotPrefix;

    VolumeKeyCollector(KeyStoreDatabase owner, long keyVersion, Set volumeUUIDs) {
        this.owner = owner;
        this.keyVersion = keyVersion;
        this.volumeUUIDs = volumeUUIDs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean visit(String key, Message value) {
        String[] parts = key.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        if (slotPrefix == null) {
            slotPrefix = parts[0];
        } else if (!slotPrefix.equals(parts[0])) {
            return true;
        }
        if (Long.toString(keyVersion).equals(parts[2])) {
            volumeUUIDs.add(parts[1]);
        }
        return false;
    }
}
