/*
 * Keeps a single AES master key in memory and mirrors its state in
 * RegistryStartup.keystoreUnlockedGauge: 0 from construction, 1 once a key is installed.
 */
package com.peldavik.registry.keystore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the master key in memory. It is never thrown out or removed until the process is killed.
 */
class MasterKeyHolder {
    private SecretKey masterKey;
    final RegistryStartup owner;

    MasterKeyHolder(RegistryStartup owner) {
        this.owner = owner;
        RegistryStartup.keystoreUnlockedGauge.set(0L);
    }

    synchronized SecretKey getMasterKey() {
        return masterKey;
    }

    synchronized byte[] getMasterKeyBytes() {
        return isUnlocked() ? masterKey.getEncoded() : null;
    }

    /**
     * The first install wins: later calls leave the key unchanged and return false. It is
     * synchronized with the getters, so readers see either null or the installed key.
     */
    synchronized boolean installKey(SecretKey key) {
        if (masterKey == null) {
            masterKey = key;
            RegistryStartup.keystoreUnlockedGauge.set(1L);
            return true;
        } else {
            return false;
        }
    }

    boolean installKeyBytes(byte[] bytes) {
        return installKey(new SecretKeySpec(bytes, "AES"));
    }

    synchronized boolean isUnlocked() {
        return masterKey != null;
    }
}
