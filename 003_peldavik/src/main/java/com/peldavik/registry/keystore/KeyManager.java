package com.peldavik.registry.keystore;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.KeyStoreDatabase;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.rpc.ChannelFactory;

/**
 * Manages the registry's key store: whether encryption is enabled (a key store slot exists) and
 * whether the master key is known. A registry without the master key asks the other registry
 * replicas for it when it starts and whenever it becomes primary while encryption is enabled.
 */
public class KeyManager implements DatabaseListener, com.peldavik.d.model.TagConstraint {
    private final PeriodicScheduler scheduler;
    private final RegistryClientFactory clientFactory;
    private final RegistryDatabase database;
    private final KeyStoreDatabase keyStore;
    private final VolumeStore volumes;
    private final AuditLogService auditLog;
    private final RegistryStartup startup;
    private volatile boolean started;

    public KeyManager(PeriodicScheduler scheduler, RegistryClientFactory clientFactory,
            RegistryDatabase database, KeyStoreDatabase keyStore, VolumeStore volumes,
            AuditLogService auditLog) {
        this.scheduler = scheduler;
        this.clientFactory = clientFactory;
        this.database = database;
        this.keyStore = keyStore;
        this.volumes = volumes;
        this.auditLog = auditLog;
        this.startup = RegistryStartup.get();
    }

    /** Points the unlock at the registry replicas and starts it when encryption is enabled. */
    public void start() {
        startup.setReplicaSource(clientFactory, ChannelFactory.REGISTRY_RPC_TARGET);
        started = true;
        unlockIfNeeded();
    }

    @Override
    public void onActiveChanged(boolean isActive) {
        if (isActive && started) {
            unlockIfNeeded();
        }
    }

    private void unlockIfNeeded() {
        if (keyStore.isEncryptionEnabled() && !startup.isUnlocked()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Key store is locked, asking the registry replicas for the master key");
            startup.startUnlock();
        }
    }

    public KeyStoreDatabase getKeyStore() {
        return keyStore;
    }

    public boolean isEncryptionEnabled() {
        return keyStore.isEncryptionEnabled();
    }

    /** Volumes can be encrypted when the key store has encryption enabled. */
    @Override
    public boolean isSatisfiable() {
        return isEncryptionEnabled();
    }

    /** Any encryption tag value is accepted while encryption is enabled. */
    @Override
    public boolean accepts(String tagValue) {
        return isEncryptionEnabled();
    }

    public boolean isUnlocked() {
        return startup.isUnlocked();
    }

    /**
     * The master key.
     *
     * @throws ErrorResponseException KEYSTORE_LOCKED while it is not known.
     */
    public byte[] getMasterKey() throws ErrorResponseException {
        byte[] key = startup.getMasterKeyBytes();
        if (key == null) {
            throw new ErrorResponseException(RPC$ErrorType.KEYSTORE_LOCKED, "Key store is locked");
        }
        return key;
    }

    /** Installs the master key, which unlocks the key store; false when it was known before. */
    public boolean installMasterKey(byte[] key) {
        return startup.installMasterKey(key);
    }

    /** Throws KEYSTORE_LOCKED while encryption is enabled and the master key is not known. */
    public void checkUnlocked() throws ErrorResponseException {
        if (keyStore.isEncryptionEnabled() && !startup.isUnlocked()) {
            throw new ErrorResponseException(RPC$ErrorType.KEYSTORE_LOCKED, "Key store is locked");
        }
    }
}
