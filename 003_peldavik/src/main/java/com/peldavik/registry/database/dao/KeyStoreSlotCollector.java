package com.peldavik.registry.database.dao;

import com.peldavik.proto.KEYSTORE$KeyStoreSlot;
import com.peldavik.proto.KEYSTORE$KeystoreSlotOwner;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Map;

/**
 * Collects the slots under slotUUID whose owner is the given one, by slot key. The scan starts at
 * slotUUID and ends at the first key outside it.
 */
class KeyStoreSlotCollector implements RecordVisitor<KEYSTORE$KeyStoreSlot> {
    final KeyStoreDatabase owner;
    final KEYSTORE$KeystoreSlotOwner slotOwner;
    final String slotUUID;
    final Map ownersToSlot;

    KeyStoreSlotCollector(KeyStoreDatabase owner, KEYSTORE$KeystoreSlotOwner slotOwner,
            String slotUUID, Map ownersToSlot) {
        this.owner = owner;
        this.slotOwner = slotOwner;
        this.slotUUID = slotUUID;
        this.ownersToSlot = ownersToSlot;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean visit(String key, KEYSTORE$KeyStoreSlot slot) {
        if (!key.startsWith(slotUUID)) {
            return true;
        }
        if (slot.getOwner().equals(slotOwner)) {
            ownersToSlot.put(key, slot);
        }
        return false;
    }
}
