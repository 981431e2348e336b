/*
 * Exercises the registry's key store end to end through its own RPC client, with every call
 * delegated as a super user. One registry and one client are built before the test and closed
 * after it. The single test runs a fixed sequence: it creates a master slot and checks that the
 * status flags change, rejects a wrong secret, adds a user slot, and stores the volume key under
 * both slots. It then unwraps the key locally from each slot and compares the results. Local
 * unwrapping repeats the derivation that the slot records through its salt and iteration count, so
 * any change to the server's derivation or wrap algorithm breaks the comparison.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.KEYSTORE$CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$GetAddKeySlotDataRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusResponse;
import com.peldavik.proto.KEYSTORE$GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.KEYSTORE$GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.KEYSTORE$KeyStoreSlot;
import com.peldavik.proto.KEYSTORE$KeystoreSlotOwner;
import com.peldavik.proto.KEYSTORE$RemoveKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The registry's key store through its own RPC client, delegating a super user: slots, their
 * secrets and volume keys wrapped per slot.
 */
class KeystoreJobTest {
    /**
     * Static so that the BeforeAll hook can use it; JUnit makes one directory for the whole class.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by the test and the helpers, and closed in stop.
     */
    static TestRegistry registry;
    static KEYSTOREServiceClient keystore;

    @BeforeAll
    static void start() throws Exception {
        registry = new TestRegistry(dir);
        // Taken from the running registry's client set, so it has to follow the registry's
        // construction.
        keystore = registry.clients.keystoreClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
    }

    @AfterAll
    static void stop() throws Exception {
        // Delegation is bound to this thread, so it is cleared before closing; otherwise later
        // test classes on the same thread would still carry super-user credentials.
        RpcControl.clearDelegationForThread();
        registry.close();
    }

    @Test
    void slotsUnlockWithTheirSecretAndHoldTheVolumeKeyWrapped() throws Exception {
        // Every keystore call below runs under this delegation, and only on the current thread.
        RpcControl.setDelegationForThread(RPC$UserCredentials.newBuilder().setUsername("admin")
                .setRole(USERDATAMODEL$UserRole.SUPER_USER.name()).build());
        // Before any master slot exists, the registry reports encryption as off.
        assertFalse(status("").getEncryptionEnabled());
        // Creating the master slot must both enable encryption and leave the store unlocked, as
        // the next two asserts require.
        String master = keystore.createMasterKeystoreSlot(KEYSTORE$CreateMasterKeystoreSlotRequest.newBuilder()
                .setSecret("master secret").build()).getSlotUuid();
        assertTrue(status("").getEncryptionEnabled());
        assertTrue(status("").getUnlocked());
        // The slot listing leaves out the key hash; slot 0 is expected to be the one just created.
        KEYSTORE$KeyStoreSlot listed = keystore.getMasterKeystoreSlots(
                KEYSTORE$GetMasterKeystoreSlotsRequest.getDefaultInstance()).getSlot(0);
        assertEquals(master, listed.getSlotUuid());
        assertFalse(listed.hasKeyHash());

        // A wrong secret must fail with ACCESS_DENIED specifically; the right secret then has to
        // unlock without throwing.
        PBRPCException refused = assertThrows(PBRPCException.class, () -> keystore.unlockMasterKeystoreSlot(
                KEYSTORE$UnlockMasterKeystoreSlotRequest.newBuilder().setSlotUuid(master).setSecret("guess").build()));
        assertEquals(RPC$ErrorType.ACCESS_DENIED, refused.getErrorType());
        keystore.unlockMasterKeystoreSlot(KEYSTORE$UnlockMasterKeystoreSlotRequest.newBuilder()
                .setSlotUuid(master).setSecret("master secret").build());

        // A user slot is owned by a user id and guarded by a secret of its own, separate from the
        // master secret.
        String user = keystore.createNewUserKeystoreSlot(KEYSTORE$CreateNewUserKeystoreSlotRequest.newBuilder()
                .setOwner(KEYSTORE$KeystoreSlotOwner.newBuilder().setUserId("carol")).setSecret("carol secret")
                .build()).getSlotUuid();
        // The same volume key is stored under both slots, and each call presents the secret of the
        // slot it wraps for.
        setVolumeKey(master, "master secret");
        setVolumeKey(user, "carol secret");
        // Asked for a specific volume, the status now reports that a key is stored for it.
        assertTrue(status("vol-1").getVolumeKeyStored());
        // The data for adding a key slot lists the volume that the user slot holds a key for.
        assertEquals("vol-1", keystore.getAddKeySlotData(KEYSTORE$GetAddKeySlotDataRequest.newBuilder()
                .setSlotUuid(user).build()).getVolumeUuid(0));
        // 32 bytes is the 256 bits requested in the derivation; both slots must give the same
        // bytes, which shows one volume key wrapped twice rather than two different keys.
        byte[] volumeKey = unwrapVolumeKey(user, "carol secret");
        assertEquals(32, volumeKey.length);
        assertArrayEquals(volumeKey, unwrapVolumeKey(master, "master secret"));

        // After the slot is removed, asking for its wrapped key must give ENTITY_NOT_FOUND rather
        // than stale data.
        keystore.removeKeystoreSlot(KEYSTORE$RemoveKeystoreSlotRequest.newBuilder().setSlotUuid(user).build());
        PBRPCException gone = assertThrows(PBRPCException.class, () -> keystore.getEncryptedVolumeKeys(
                KEYSTORE$GetEncryptedVolumeKeyRequest.newBuilder().setSlotUuid(user).setVolumeUuid("vol-1").build()));
        assertEquals(RPC$ErrorType.ENTITY_NOT_FOUND, gone.getErrorType());
    }

    /**
     * The flags read from the response reflect what is stored at the time of the call, so the same
     * query gives different answers as the test goes on.
     */
    private static KEYSTORE$GetEncryptStatusResponse status(String volumeUuid) {
        return keystore.getEncryptStatus(KEYSTORE$GetEncryptStatusRequest.newBuilder()
                .setVolumeUuid(volumeUuid).build());
    }

    /**
     * Always targets the one volume used by this test; the secret must match the slot.
     */
    private static void setVolumeKey(String slotUuid, String secret) {
        keystore.setEncryptedVolumeKey(KEYSTORE$SetEncryptedVolumeKeyRequest.newBuilder().setSlotUuid(slotUuid)
                .setVolumeUuid("vol-1").setSecret(secret).build());
    }

    /** The volume key as the slot's owner gets it: unwrapped with the key its secret gives. */
    private static byte[] unwrapVolumeKey(String slotUuid, String secret) throws Exception {
        // The slot is read only for its salt and iteration count, which the local derivation below
        // needs.
        KEYSTORE$KeyStoreSlot slot = keystore.getKeyStoreSlotWithoutHash(KEYSTORE$GetKeyStoreSlotWithoutHashRequest
                .newBuilder().setSlotUuid(slotUuid).build()).getSlot();
        // The raw wrapped bytes for the one volume under this slot.
        byte[] wrapped = keystore.getEncryptedVolumeKeys(KEYSTORE$GetEncryptedVolumeKeyRequest.newBuilder()
                .setSlotUuid(slotUuid).setVolumeUuid("vol-1").build()).getEncryptedKey().getWrappedKey().toByteArray();
        // PBKDF2 with HMAC-SHA512 over the secret, the slot's salt and its iteration count, asking
        // for 256 bits; the 32 encoded bytes become the AES key-wrapping key.
        byte[] slotKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(new PBEKeySpec(
                secret.toCharArray(), slot.getSalt().toByteArray(), slot.getIterations(), 256)).getEncoded();
        // AES key wrap checks integrity on unwrap, so a wrong slot key throws instead of returning
        // wrong bytes.
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(slotKey, "AES"));
        return cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
    }

}
