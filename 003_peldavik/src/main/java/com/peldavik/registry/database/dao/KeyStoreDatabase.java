/*
 * Stores key-store data in four tables: encrypted keys under "slot.version", volume key stores
 * under a volume UUID, volume keys under "slot.volume.version", and key-store slots under a slot
 * UUID. The constructor registers the object as a database listener, so each primary change
 * refreshes a gauge. The gauge reads 1 while the slot table holds any entry and 0 otherwise, and
 * putSlot refreshes it too. Most accessors are synchronized on the instance. The volume key store
 * methods, hasVolumeKey, hasEncryptedKeys and isEncryptionEnabled are not.
 */
package com.peldavik.registry.database.dao;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.KEYSTORE$EncryptedKey;
import com.peldavik.proto.KEYSTORE$KeyStoreSlot;
import com.peldavik.proto.KEYSTORE$KeystoreSlotOwner;
import com.peldavik.proto.KEYSTORE$VolumeKeyStore;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.Table;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class KeyStoreDatabase implements DatabaseListener {
    private final Table encryptedKeys;
    private final Table volumeKeyStores;
    private final Table volumeKeys;
    private final Table keyStoreSlots;

    private final static String dot = ".";
    private final static String dotRegex = "\\.";

    private static final Gauge encryptionStateGauge = new Gauge(
            "/keystore/encryption_enabled", Metrics$MetricDescription$Unit.NO_UNIT,
            "Acme Key Store Database State");

    public KeyStoreDatabase(
            final RegistryDatabase registryDatabase,
            final Table encryptedKeys, final Table volumeKeyStores,
            final Table volumeKeys, final Table keyStoreSlots) {
        this.encryptedKeys = encryptedKeys;
        this.volumeKeyStores = volumeKeyStores;
        this.volumeKeys = volumeKeys;
        this.keyStoreSlots = keyStoreSlots;
        // Registering here makes onPrimaryChanged refresh the gauge later. The call below sets the
        // gauge once at construction.
        registryDatabase.addListener(this);

        updateEncryptionGauge();
    }

    @Override
    public void onPrimaryChanged(final boolean isInitialUpdate,
                                  final DIRTYPES$DatabaseSequenceNumber lsn) {
        updateEncryptionGauge();
    }

    private void updateEncryptionGauge() {
        // Java rejects a catch of a checked exception the try block cannot throw, which is why the
        // unreachable throw is kept.
        try {
            // Keeps the checked handler below valid.
            if (false) {
                throw (ErrorResponseException) null;
            }
            if (isEncryptionEnabled()) {
                encryptionStateGauge.set(1);
            } else {
                encryptionStateGauge.set(0);
            }
        } catch (ErrorResponseException e) {
            // A failure while checking reports encryption as off (0).
            encryptionStateGauge.set(0);
        }
    }

    public boolean isEncryptionEnabled() {
        // One slot is enough to count as enabled. The encrypted key table is not consulted.
        return !keyStoreSlots.isEmpty();
    }

    public synchronized KEYSTORE$EncryptedKey getEncryptedKey(final String slotUUID,
                                                  final long keyVersion) {
        // Only key version 1 passes the argument check.
        RpcChecks.checkArgument(keyVersion == 1,
                             "Key Rollover for master keys is not yet implemented.", new Object[0]);
        return (KEYSTORE$EncryptedKey) encryptedKeys.get(
                keyName(slotUUID, keyVersion));
    }

    /**
     * "s1" with version 1 gives "s1.1".
     */
    private static String keyName(final String slotUUID,
                                  final long keyVersion) {
        return slotUUID + dot + keyVersion;
    }

    public synchronized void putEncryptedKey(final String slotUUID,
                                final long keyVersion,
                                final KEYSTORE$EncryptedKey encryptedKey) {
        RpcChecks.checkArgument(keyVersion == 1,
                             "Key Rollover for master keys is not yet implemented.", new Object[0]);
        encryptedKeys.put(keyName(slotUUID, keyVersion), encryptedKey);
    }

    public boolean hasEncryptedKeys() {
        return !encryptedKeys.isEmpty();
    }

    public synchronized KEYSTORE$KeyStoreSlot getKeyStoreSlot(final String slotUUID) {
        return (KEYSTORE$KeyStoreSlot) keyStoreSlots.get(slotUUID);
    }

    /**
     * Returns a dictionary of all keystore slots associated with an owner
     * as the attribute of the slot.
     */
    public synchronized Map getSlotsByOwner(final String slotUUID,
                                                    final KEYSTORE$KeystoreSlotOwner slotOwner) {
        final Map ownersToSlot = Maps.newHashMap();
        // The scan starts at slotUUID with no end bound. KeyStoreSlotCollector decides which slots
        // are added to the map.
        keyStoreSlots.scan(
                slotUUID,
                null,
                new KeyStoreSlotCollector(this, slotOwner, slotUUID, ownersToSlot),
                true);

        return ownersToSlot;
    }

    public synchronized void removeSlotAndKeys(final String slotUUID) {
        // Deletes the slot, then every volume key whose name starts with slotUUID. Volume key
        // names begin with the slot UUID and a dot.
        keyStoreSlots.delete(slotUUID);
        for (final String volumeUUID : volumeKeys.keysWithPrefix(slotUUID)) {
            volumeKeys.delete(volumeUUID);
        }
    }

    /**
     * Deletes only the slot entry. Volume keys and encrypted keys stay.
     */
    public synchronized void removeSlot(final String slotUUID) {
        keyStoreSlots.delete(slotUUID);
    }

    public synchronized boolean hasSlot(final String slotUUID) {
        return keyStoreSlots.contains(slotUUID);
    }

    public synchronized void putSlot(final String slotUUID,
                                     final KEYSTORE$KeyStoreSlot slot) {
        keyStoreSlots.put(slotUUID, slot);
        // Refreshing here makes the gauge read 1 as soon as the first slot is stored.
        updateEncryptionGauge();
    }

    public KEYSTORE$VolumeKeyStore getVolumeKeyStore(final String volumeUUID) {
        return (KEYSTORE$VolumeKeyStore) volumeKeyStores.get(volumeUUID);
    }

    public void putVolumeKeyStore(final String volumeUUID,
                                  final KEYSTORE$VolumeKeyStore volumeKeyStore) {
        volumeKeyStores.put(volumeUUID, volumeKeyStore);
    }

    public boolean hasVolumeKeyStore(final String volumeUUID) {
        return volumeKeyStores.contains(volumeUUID);
    }

    private static String volumeKeyName(final String slotUUID,
                                        final String volumeUUID,
                                        final long keyVersion) {
        // "s1", "v2" and version 1 give "s1.v2.1".
        return slotUUID + dot + volumeUUID + dot + keyVersion;
    }

    public boolean hasVolumeKey(final String slotUUID,
                                final String volumeUUID,
                                final long keyVersion) {
        return volumeKeys.contains(
                volumeKeyName(slotUUID, volumeUUID, keyVersion));
    }

    public synchronized void putVolumeKey(final String slotUUID,
                             final String volumeUUID,
                             final long keyVersion,
                             final KEYSTORE$EncryptedKey encryptedKey) {
        volumeKeys.put(
                volumeKeyName(slotUUID, volumeUUID, keyVersion),
                encryptedKey);
    }

    public synchronized KEYSTORE$EncryptedKey getVolumeKey(final String slotUUID,
                                              final String volumeUUID,
                                              final long keyVersion) {
        return (KEYSTORE$EncryptedKey) volumeKeys.get(
                volumeKeyName(slotUUID, volumeUUID, keyVersion));
    }

    /**
     * The scan starts at slotUUID with no end bound. VolumeKeyCollector decides which volume UUIDs
     * for keyVersion enter the returned set.
     */
    public synchronized Collection collectVolumeKeys(
            final String slotUUID, final long keyVersion) {
        final HashSet volumeUUIDs = Sets.newHashSet();
        volumeKeys.scan(
                slotUUID,
                null,
                new VolumeKeyCollector(
                        this,
                        keyVersion,
                        volumeUUIDs),
                true);

        return volumeUUIDs;
    }
}
