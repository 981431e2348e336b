/*
 * Implements the key store RPCs with javax.crypto. Each slot stores a PBKDF2 salt, an iteration
 * count and the SHA-256 hash of the key derived from its secret, so a secret is checked by
 * deriving the key again and comparing hashes. Master slots, whose owner equals the empty owner,
 * hold the master key wrapped with AESWrap; unlocking one unwraps that key and installs it in the
 * KeyManager. Each volume key is stored once wrapped with the master key, and again for each slot
 * wrapped with that slot's key. Every handler except getMasterKey first checks the caller's
 * permission and database readiness; the remove, add-data and set-volume-key handlers also require
 * an unlocked store.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.KEYSTORE$CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$CreateMasterKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE$CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$CreateNewUserKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE$EncryptedKey;
import com.peldavik.proto.KEYSTORE$GetAddKeySlotDataRequest;
import com.peldavik.proto.KEYSTORE$GetAddKeySlotDataResponse;
import com.peldavik.proto.KEYSTORE$GetAddKeySlotDataResponse$Builder;
import com.peldavik.proto.KEYSTORE$GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.KEYSTORE$GetDefaultKeyStoreSlotParamsResponse;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusResponse;
import com.peldavik.proto.KEYSTORE$GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptedVolumeKeyResponse;
import com.peldavik.proto.KEYSTORE$GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.KEYSTORE$GetKeyStoreSlotWithoutHashResponse;
import com.peldavik.proto.KEYSTORE$GetMasterKeyRequest;
import com.peldavik.proto.KEYSTORE$GetMasterKeyResponse;
import com.peldavik.proto.KEYSTORE$GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.KEYSTORE$GetMasterKeystoreSlotsResponse;
import com.peldavik.proto.KEYSTORE$GetMasterKeystoreSlotsResponse$Builder;
import com.peldavik.proto.KEYSTORE$KeyStoreSlot;
import com.peldavik.proto.KEYSTORE$KeyStoreSlot$Builder;
import com.peldavik.proto.KEYSTORE$KeystoreSlotOwner;
import com.peldavik.proto.KEYSTORE$RemoveKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$RemoveKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE$RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$RemoveMasterKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE$SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$SetEncryptedVolumeKeyResponse;
import com.peldavik.proto.KEYSTORE$UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$UnlockMasterKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE$VolumeKeyStore;
import com.peldavik.proto.KEYSTOREServiceSkeleton;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.KeyStoreDatabase;
import com.peldavik.registry.keystore.KeyManager;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key store RPC service. The master key goes to trusted services only, and only while the
 * key store is unlocked. Each master slot holds the master key wrapped with the key its secret
 * gives; the first master slot makes the master key. Volume keys are made once per volume and kept
 * wrapped with the master key; a slot gets a volume's key wrapped with the slot's key.
 */
public class KeystoreService extends KEYSTOREServiceSkeleton {
    /** Only key version 1 is kept (KeyStoreDatabase refuses others). */
    private static final long KEY_VERSION = 1;
    /**
     * This PBKDF2 iteration count is written into new slots only. Existing slots keep the count
     * stored with them, so changing it does not lock out old secrets.
     */
    private static final int SLOT_ITERATIONS = 100_000;
    /**
     * Each slot gets 16 random bytes, so the same secret used in two slots still derives two
     * different keys.
     */
    private static final int SALT_BYTES = 16;
    /**
     * Serves both as the PBKDF2 output length and as the AES key size, so a derived slot key and a
     * generated key are each 32 bytes.
     */
    private static final int KEY_BITS = 256;
    /**
     * A slot counts as a master slot when its owner equals this empty owner. A slot built without
     * an owner, such as the one newSlot(null) returns, also compares equal.
     */
    private static final KEYSTORE$KeystoreSlotOwner MASTER_OWNER =
            KEYSTORE$KeystoreSlotOwner.getDefaultInstance();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RegistryDatabase database;
    private final KeyManager keyManager;
    private final KeyStoreDatabase keyStore;
    private final RpcAccessControl accessControl;

    public KeystoreService(RegistryDatabase database, KeyManager keyManager,
            RpcAccessControl accessControl) {
        this.database = database;
        this.keyManager = keyManager;
        // The key store database is taken from the key manager once, at construction.
        this.keyStore = keyManager.getKeyStore();
        this.accessControl = accessControl;
    }

    @Override
    public void getMasterKey(KEYSTORE$GetMasterKeyRequest request, RpcCall call)
            throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(call);
        byte[] key = keyManager.getMasterKey();
        call.sendResponse(KEYSTORE$GetMasterKeyResponse.newBuilder()
                .setMasterKey(ByteString.copyFrom(key)).build(), null);
    }

    @Override
    public void getEncryptStatus(KEYSTORE$GetEncryptStatusRequest request, RpcCall call)
            throws ErrorResponseException {
        check(call, Permission.KEYSTORE_GET_STATUS);
        // volumeKeyStored is false, with no key store lookup, when the request names no volume.
        call.sendResponse(KEYSTORE$GetEncryptStatusResponse.newBuilder()
                .setEncryptionEnabled(keyManager.isEncryptionEnabled())
                .setUnlocked(keyManager.isUnlocked())
                .setVolumeKeyStored(request.hasVolumeUuid()
                        && keyStore.hasVolumeKeyStore(request.getVolumeUuid())).build(), null);
    }

    /** Makes the master key with the first master slot; later slots wrap the known one. */
    @Override
    public void createMasterKeystoreSlot(KEYSTORE$CreateMasterKeystoreSlotRequest request,
            RpcCall call) throws ErrorResponseException {
        check(call, Permission.KEYSTORE_MANAGE);
        // An existing master key is reused when the store is unlocked or encryption is already
        // enabled, so all master slots wrap the same key. Only on a fresh store is a new 256-bit
        // AES key generated.
        byte[] masterKey = keyManager.isUnlocked() || keyManager.isEncryptionEnabled()
                ? keyManager.getMasterKey() : newKey().getEncoded();
        KEYSTORE$KeyStoreSlot slot = newSlot(MASTER_OWNER);
        // Deriving the slot key first also refuses an empty secret before anything is written.
        SecretKey slotKey = slotKey(slot, request.getSecret());
        // The wrapped master key is stored under the slot's uuid before the slot record is
        // written. The slot record carries the hash of its derived key, which lets unlock check a
        // secret later.
        keyStore.putEncryptedKey(slot.getSlotUuid(), KEY_VERSION, wrap(slotKey, aesKey(masterKey)));
        keyStore.putSlot(slot.getSlotUuid(), slot.toBuilder().setKeyHash(hash(slotKey)).build());
        // The key is installed last, so if storing fails the key manager is left as it was.
        keyManager.installMasterKey(masterKey);
        call.sendResponse(KEYSTORE$CreateMasterKeystoreSlotResponse.newBuilder()
                .setSlotUuid(slot.getSlotUuid()).build(), null);
    }

    @Override
    public void unlockMasterKeystoreSlot(KEYSTORE$UnlockMasterKeystoreSlotRequest request,
            RpcCall call) throws ErrorResponseException {
        check(call, Permission.KEYSTORE_UNLOCK_MASTER);
        // Passing true makes a user slot a refusal here.
        KEYSTORE$KeyStoreSlot slot = slot(request.getSlotUuid(), true);
        SecretKey slotKey = checkedSlotKey(slot, request.getSecret());
        // A master slot with no stored wrapped key is refused by the null check in unwrap.
        Key masterKey = unwrap(slotKey,
                keyStore.getEncryptedKey(slot.getSlotUuid(), KEY_VERSION));
        keyManager.installMasterKey(masterKey.getEncoded());
        call.sendResponse(KEYSTORE$UnlockMasterKeystoreSlotResponse.getDefaultInstance(), null);
    }

    @Override
    public void createNewUserKeystoreSlot(KEYSTORE$CreateNewUserKeystoreSlotRequest request,
            RpcCall call) throws ErrorResponseException {
        check(call, Permission.KEYSTORE_MANAGE);
        // With an empty user id and no other owner fields set, the owner would equal MASTER_OWNER
        // and the slot would count as a master slot.
        RpcChecks.checkArgument(!request.getOwner().getUserId().isEmpty(), "A user slot needs its owner");
        // A user slot needs a master slot and the key store unlocked.
        keyManager.getMasterKey();
        KEYSTORE$KeyStoreSlot slot = newSlot(request.getOwner());
        SecretKey slotKey = slotKey(slot, request.getSecret());
        // Only the hash is stored. The slot holds no wrapped key until setEncryptedVolumeKey adds
        // volume keys to it.
        keyStore.putSlot(slot.getSlotUuid(), slot.toBuilder().setKeyHash(hash(slotKey)).build());
        call.sendResponse(KEYSTORE$CreateNewUserKeystoreSlotResponse.newBuilder()
                .setSlotUuid(slot.getSlotUuid()).build(), null);
    }

    /** Removes a user slot with the volume keys it holds. */
    @Override
    public void removeKeystoreSlot(KEYSTORE$RemoveKeystoreSlotRequest request, RpcCall call)
            throws ErrorResponseException {
        checkUnlocked(call, Permission.KEYSTORE_MANAGE);
        // Passing false makes a master slot a refusal here; the slot's volume keys are removed
        // along with it.
        keyStore.removeSlotAndKeys(slot(request.getSlotUuid(), false).getSlotUuid());
        call.sendResponse(KEYSTORE$RemoveKeystoreSlotResponse.getDefaultInstance(), null);
    }

    @Override
    public void removeMasterKeystoreSlot(KEYSTORE$RemoveMasterKeystoreSlotRequest request, RpcCall call)
            throws ErrorResponseException {
        checkUnlocked(call, Permission.KEYSTORE_MANAGE);
        // This uses removeSlot rather than removeSlotAndKeys.
        keyStore.removeSlot(slot(request.getSlotUuid(), true).getSlotUuid());
        call.sendResponse(KEYSTORE$RemoveMasterKeystoreSlotResponse.getDefaultInstance(), null);
    }

    @Override
    public void getMasterKeystoreSlots(KEYSTORE$GetMasterKeystoreSlotsRequest request, RpcCall call)
            throws ErrorResponseException {
        check(call, Permission.KEYSTORE_GET);
        KEYSTORE$GetMasterKeystoreSlotsResponse$Builder response =
                KEYSTORE$GetMasterKeystoreSlotsResponse.newBuilder();
        // Stored key hashes are cleared before sending, so callers see the salt and iterations but
        // never a hash.
        for (Object slot : keyStore.getSlotsByOwner("", MASTER_OWNER).values()) {
            response.addSlot(((KEYSTORE$KeyStoreSlot) slot).toBuilder().clearKeyHash());
        }
        call.sendResponse(response.build(), null);
    }

    @Override
    public void getDefaultKeyStoreSlotParams(KEYSTORE$GetDefaultKeyStoreSlotParamsRequest request,
            RpcCall call) throws ErrorResponseException {
        check(call, Permission.KEYSTORE_GET);
        // Returns a template with a fresh salt and the default iteration count. Its uuid is
        // cleared and nothing is stored.
        call.sendResponse(KEYSTORE$GetDefaultKeyStoreSlotParamsResponse.newBuilder()
                .setSlot(newSlot(null).toBuilder().clearSlotUuid()).build(), null);
    }

    @Override
    public void getKeyStoreSlotWithoutHash(KEYSTORE$GetKeyStoreSlotWithoutHashRequest request,
            RpcCall call) throws ErrorResponseException {
        check(call, Permission.KEYSTORE_GET);
        // Passing null accepts master slots and user slots alike.
        call.sendResponse(KEYSTORE$GetKeyStoreSlotWithoutHashResponse.newBuilder()
                .setSlot(slot(request.getSlotUuid(), null).toBuilder().clearKeyHash()).build(), null);
    }

    @Override
    public void getAddKeySlotData(KEYSTORE$GetAddKeySlotDataRequest request, RpcCall call)
            throws ErrorResponseException {
        checkUnlocked(call, Permission.KEYSTORE_MANAGE);
        KEYSTORE$KeyStoreSlot slot = slot(request.getSlotUuid(), null);
        KEYSTORE$GetAddKeySlotDataResponse$Builder response = KEYSTORE$GetAddKeySlotDataResponse
                .newBuilder().setSlot(slot.toBuilder().clearKeyHash());
        // Lists the volumes for which the key store holds a key of version KEY_VERSION in this
        // slot.
        for (Object volumeUuid : keyStore.collectVolumeKeys(slot.getSlotUuid(), KEY_VERSION)) {
            response.addVolumeUuid((String) volumeUuid);
        }
        call.sendResponse(response.build(), null);
    }

    /** Makes the volume's key on first use and stores it wrapped with the slot's key. */
    @Override
    public void setEncryptedVolumeKey(KEYSTORE$SetEncryptedVolumeKeyRequest request, RpcCall call)
            throws ErrorResponseException {
        checkUnlocked(call, Permission.KEYSTORE_MANAGE);
        RpcChecks.checkArgument(!request.getVolumeUuid().isEmpty(), "The volume UUID is missing");
        // The secret is checked against the slot's hash before any key is made or stored.
        SecretKey slotKey = checkedSlotKey(slot(request.getSlotUuid(), null), request.getSecret());
        SecretKey masterKey = aesKey(keyManager.getMasterKey());
        KEYSTORE$VolumeKeyStore volumeKeys = keyStore.getVolumeKeyStore(request.getVolumeUuid());
        // On the first call for a volume, a new AES key is generated, wrapped with the master key
        // and stored. Later calls reuse it, so every slot of a volume gets the same volume key.
        if (volumeKeys == null) {
            volumeKeys = KEYSTORE$VolumeKeyStore.newBuilder().setVolumeUuid(request.getVolumeUuid())
                    .setKeyVersion(KEY_VERSION).setVolumeKey(wrap(masterKey, newKey())).build();
            keyStore.putVolumeKeyStore(request.getVolumeUuid(), volumeKeys);
        }
        Key volumeKey = unwrap(masterKey, volumeKeys.getVolumeKey());
        // The key version comes from the stored volume key record, not from KEY_VERSION.
        keyStore.putVolumeKey(request.getSlotUuid(), request.getVolumeUuid(),
                volumeKeys.getKeyVersion(), wrap(slotKey, volumeKey));
        call.sendResponse(KEYSTORE$SetEncryptedVolumeKeyResponse.getDefaultInstance(), null);
    }

    @Override
    public void getEncryptedVolumeKeys(KEYSTORE$GetEncryptedVolumeKeyRequest request, RpcCall call)
            throws ErrorResponseException {
        check(call, Permission.KEYSTORE_GET);
        // The wrapped key is returned as stored; unwrapping it takes the key derived from the
        // slot's secret.
        KEYSTORE$EncryptedKey key = RpcChecks.checkNotNull(keyStore.getVolumeKey(request.getSlotUuid(),
                request.getVolumeUuid(), KEY_VERSION), "Slot %s holds no key of volume %s",
                request.getSlotUuid(), request.getVolumeUuid());
        call.sendResponse(KEYSTORE$GetEncryptedVolumeKeyResponse.newBuilder()
                .setEncryptedKey(key).build(), null);
    }

    /**
     * Permission is checked before readiness, so an unauthorized caller is refused even while the
     * database is not ready.
     */
    private void check(RpcCall call, Permission permission) throws ErrorResponseException {
        accessControl.getAccessContext(call).checkPermission(permission);
        database.checkReady();
    }

    /** As check, and the key store must not be locked. */
    private void checkUnlocked(RpcCall call, Permission permission) throws ErrorResponseException {
        check(call, permission);
        keyManager.checkUnlocked();
    }

    /** The slot; with master set, it must (true) or must not (false) be a master slot. */
    private KEYSTORE$KeyStoreSlot slot(String slotUuid, Boolean master) {
        KEYSTORE$KeyStoreSlot slot = RpcChecks.checkNotNull(keyStore.getKeyStoreSlot(slotUuid),
                "No key store slot %s", slotUuid);
        // For example, with master false and a slot whose owner equals MASTER_OWNER, the check is
        // false == true, which fails, and the message reads "is a master slot". With master true
        // and a user slot, the message reads "is not a master slot".
        RpcChecks.checkArgument(master == null || master == slot.getOwner().equals(MASTER_OWNER),
                "Key store slot %s is %sa master slot", slotUuid, master == Boolean.TRUE ? "not " : "");
        return slot;
    }

    /** A new slot of the owner: fresh uuid and salt, the default iterations, no hash yet. */
    private static KEYSTORE$KeyStoreSlot newSlot(KEYSTORE$KeystoreSlotOwner owner) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        KEYSTORE$KeyStoreSlot$Builder slot = KEYSTORE$KeyStoreSlot.newBuilder()
                .setSlotUuid(UUID.randomUUID().toString()).setSalt(ByteString.copyFrom(salt))
                .setIterations(SLOT_ITERATIONS);
        return (owner == null ? slot : slot.setOwner(owner)).build();
    }

    /** The slot's key from the secret, refused (ACCESS_DENIED) when its hash is not the slot's. */
    private static SecretKey checkedSlotKey(KEYSTORE$KeyStoreSlot slot, String secret) {
        SecretKey slotKey = slotKey(slot, secret);
        // The secret itself is never stored. Only the SHA-256 of the derived key is kept, and
        // MessageDigest.isEqual compares it with the hash of the key derived now.
        RpcChecks.checkAllowed(MessageDigest.isEqual(hash(slotKey).toByteArray(),
                slot.getKeyHash().toByteArray()), "Wrong secret for key store slot %s", slot.getSlotUuid());
        return slotKey;
    }

    private static SecretKey slotKey(KEYSTORE$KeyStoreSlot slot, String secret) {
        RpcChecks.checkArgument(!secret.isEmpty(), "The slot's secret is missing");
        // The derivation is deterministic: the same secret, salt and iteration count always give
        // the same 256-bit key, which is what makes the hash comparison work.
        return crypto(() -> aesKey(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                .generateSecret(new PBEKeySpec(secret.toCharArray(), slot.getSalt().toByteArray(),
                        slot.getIterations(), KEY_BITS)).getEncoded()));
    }

    private static ByteString hash(SecretKey key) {
        return crypto(() -> ByteString.copyFrom(
                MessageDigest.getInstance("SHA-256").digest(key.getEncoded())));
    }

    private static SecretKey newKey() {
        return crypto(() -> {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS, RANDOM);
            return generator.generateKey();
        });
    }

    private static SecretKey aesKey(byte[] key) {
        // The bytes are used as they are, so a master key must be 16, 24 or 32 bytes long for AES
        // to accept it.
        return new SecretKeySpec(key, "AES");
    }

    private static KEYSTORE$EncryptedKey wrap(SecretKey wrappingKey, Key key) {
        return crypto(() -> {
            // AESWrap output is 8 bytes longer than the wrapped key, so a 32-byte key is stored as
            // 40 bytes.
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.WRAP_MODE, wrappingKey);
            return KEYSTORE$EncryptedKey.newBuilder()
                    .setWrappedKey(ByteString.copyFrom(cipher.wrap(key))).build();
        });
    }

    private static Key unwrap(SecretKey wrappingKey, KEYSTORE$EncryptedKey key) {
        RpcChecks.checkNotNull(key, "The wrapped key is missing");
        return crypto(() -> {
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.UNWRAP_MODE, wrappingKey);
            // Unwrapping with the wrong key fails the wrap integrity check with a
            // GeneralSecurityException, which crypto turns into an IllegalStateException.
            return cipher.unwrap(key.getWrappedKey().toByteArray(), "AES", Cipher.SECRET_KEY);
        });
    }

    private interface CryptoStep<T> {
        T run() throws GeneralSecurityException;
    }

    /**
     * Turns the checked GeneralSecurityException into an unchecked IllegalStateException, so each
     * crypto step can be written as a lambda.
     */
    private static <T> T crypto(CryptoStep<T> step) {
        try {
            return step.run();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Key store crypto failed: " + e, e);
        }
    }
}
