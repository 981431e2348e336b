package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.config.ServiceProperties;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings the metadata service's main starts from. */
class MetadataConfigTest {

    @Test
    void shippedSettingsPassTheCheckAndRegisterOnLoopback() throws Exception {
        MetadataConfig config = new MetadataConfig(new ServiceProperties("conf/metadata.cfg"));
        assertTrue(config.checkConfig());
        assertEquals(32636, config.getRpcPort());
        assertEquals(List.of(InetAddress.getByName("127.0.0.1")), config.getPublicIpOrBindAddresses());
        assertEquals("../target/metadata-devices", config.getTestDeviceDir());
        assertEquals(600, config.getCapabilityTimeoutSeconds());
    }

    @Test
    void settingsOfTheWrongTypeFailTheCheck(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("metadata.cfg");
        Files.writeString(cfg, "uuid = m\nrpc.port = not-a-port\nregistry.services = localhost:32638\n");
        assertFalse(new MetadataConfig(new ServiceProperties(cfg.toString())).checkConfig());
    }
}
