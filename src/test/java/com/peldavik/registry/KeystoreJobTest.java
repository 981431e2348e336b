package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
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
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The registry's key store through its own RPC client, delegating a super user: slots, their
 * secrets and volume keys wrapped per slot.
 */
class KeystoreJobTest {
    @TempDir
    static Path dir;
    static RegistryServer2 registry;
    static RpcClient client;
    static KEYSTOREServiceClient keystore;

    @BeforeAll
    static void start() throws Exception {
        int rpc = freePort();
        Path cfg = dir.resolve("registry.cfg");
        Files.write(cfg, String.join("\n", "uuid = registry-keystore", "hostname = localhost", "rpc.port = " + rpc,
                "http.port = " + freePort(), "registry.services = localhost:" + rpc, "service.networks = 127.0.0.0/8",
                "registry.database.dir = " + dir.resolve("db"), "dns.port = " + freePort(), "").getBytes());
        ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);
        TimeSync.startSystemClock();
        RegistryStartup.initialize();
        ServiceProperties settings = new ServiceProperties(cfg.toString());
        RegistryConfig config = new RegistryConfig(settings);
        GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
        Properties properties = new Properties();
        properties.putAll(settings.asMap());
        registry = new RegistryServer2(config, new GlobalConfigurationService(properties));
        registry.start();
        client = new RpcClientBuilder().withAddresses(new String[] {"localhost:" + rpc}, "localhost")
                .withName("keystore").build();
        client.start();
        keystore = new RegistryClientFactory(client.getChannelFactory())
                .keystoreClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
    }

    @AfterAll
    static void stop() throws Exception {
        client.shutdown();
        registry.shutdown();
        SystemStateProvider.shutdown();
    }

    @Test
    void slotsUnlockWithTheirSecretAndHoldTheVolumeKeyWrapped() throws Exception {
        RpcControl.setDelegationForThread(RPC$UserCredentials.newBuilder().setUsername("admin")
                .setRole(USERDATAMODEL$UserRole.SUPER_USER.name()).build());
        assertFalse(status("").getEncryptionEnabled());
        String master = keystore.createMasterKeystoreSlot(KEYSTORE$CreateMasterKeystoreSlotRequest.newBuilder()
                .setSecret("master secret").build()).getSlotUuid();
        assertTrue(status("").getEncryptionEnabled());
        assertTrue(status("").getUnlocked());
        KEYSTORE$KeyStoreSlot listed = keystore.getMasterKeystoreSlots(
                KEYSTORE$GetMasterKeystoreSlotsRequest.getDefaultInstance()).getSlot(0);
        assertEquals(master, listed.getSlotUuid());
        assertFalse(listed.hasKeyHash());

        PBRPCException refused = assertThrows(PBRPCException.class, () -> keystore.unlockMasterKeystoreSlot(
                KEYSTORE$UnlockMasterKeystoreSlotRequest.newBuilder().setSlotUuid(master).setSecret("guess").build()));
        assertEquals(RPC$ErrorType.ACCESS_DENIED, refused.getErrorType());
        keystore.unlockMasterKeystoreSlot(KEYSTORE$UnlockMasterKeystoreSlotRequest.newBuilder()
                .setSlotUuid(master).setSecret("master secret").build());

        String user = keystore.createNewUserKeystoreSlot(KEYSTORE$CreateNewUserKeystoreSlotRequest.newBuilder()
                .setOwner(KEYSTORE$KeystoreSlotOwner.newBuilder().setUserId("carol")).setSecret("carol secret")
                .build()).getSlotUuid();
        setVolumeKey(master, "master secret");
        setVolumeKey(user, "carol secret");
        assertTrue(status("vol-1").getVolumeKeyStored());
        assertEquals("vol-1", keystore.getAddKeySlotData(KEYSTORE$GetAddKeySlotDataRequest.newBuilder()
                .setSlotUuid(user).build()).getVolumeUuid(0));
        byte[] volumeKey = unwrapVolumeKey(user, "carol secret");
        assertEquals(32, volumeKey.length);
        assertArrayEquals(volumeKey, unwrapVolumeKey(master, "master secret"));

        keystore.removeKeystoreSlot(KEYSTORE$RemoveKeystoreSlotRequest.newBuilder().setSlotUuid(user).build());
        PBRPCException gone = assertThrows(PBRPCException.class, () -> keystore.getEncryptedVolumeKeys(
                KEYSTORE$GetEncryptedVolumeKeyRequest.newBuilder().setSlotUuid(user).setVolumeUuid("vol-1").build()));
        assertEquals(RPC$ErrorType.ENTITY_NOT_FOUND, gone.getErrorType());
    }

    private static KEYSTORE$GetEncryptStatusResponse status(String volumeUuid) {
        return keystore.getEncryptStatus(KEYSTORE$GetEncryptStatusRequest.newBuilder()
                .setVolumeUuid(volumeUuid).build());
    }

    private static void setVolumeKey(String slotUuid, String secret) {
        keystore.setEncryptedVolumeKey(KEYSTORE$SetEncryptedVolumeKeyRequest.newBuilder().setSlotUuid(slotUuid)
                .setVolumeUuid("vol-1").setSecret(secret).build());
    }

    /** The volume key as the slot's owner gets it: unwrapped with the key its secret gives. */
    private static byte[] unwrapVolumeKey(String slotUuid, String secret) throws Exception {
        KEYSTORE$KeyStoreSlot slot = keystore.getKeyStoreSlotWithoutHash(KEYSTORE$GetKeyStoreSlotWithoutHashRequest
                .newBuilder().setSlotUuid(slotUuid).build()).getSlot();
        byte[] wrapped = keystore.getEncryptedVolumeKeys(KEYSTORE$GetEncryptedVolumeKeyRequest.newBuilder()
                .setSlotUuid(slotUuid).setVolumeUuid("vol-1").build()).getEncryptedKey().getWrappedKey().toByteArray();
        byte[] slotKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(new PBEKeySpec(
                secret.toCharArray(), slot.getSalt().toByteArray(), slot.getIterations(), 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(slotKey, "AES"));
        return cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
