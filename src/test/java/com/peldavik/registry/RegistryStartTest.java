package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.peldavik.common.ConfigHelper;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The registry starts from its settings file, serves its (protected) status pages and sets a service up. */
class RegistryStartTest {
    @Test
    void startsFromSettingsAndServesStatusPages(@TempDir Path dir) throws Exception {
        int rpc = freePort(), http = freePort(), dns = freePort();
        Path cfg = dir.resolve("registry.cfg");
        Files.write(cfg, String.join("\n", "uuid = registry-test", "hostname = localhost",
                "rpc.port = " + rpc, "http.port = " + http, "registry.services = localhost:" + rpc,
                "service.networks = 127.0.0.0/8", "registry.database.dir = " + dir.resolve("db"),
                "dns.port = " + dns, "").getBytes());
        ServiceProperties settings = new ServiceProperties(cfg.toString());
        ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);
        TimeSync.startSystemClock();
        RegistryStartup.initialize();
        Properties properties = new Properties();
        properties.putAll(settings.asMap());
        RegistryServer2 registry = new RegistryServer2(new RegistryConfig(settings),
                new GlobalConfigurationService(properties));
        registry.start();
        try {
            assertEquals(401, status(http, "/tasks"), "maintenance task page, protected");
            assertEquals(404, status(http, "/no-such-page"));
            // A service's start-up: setupService at the registry (null if it fails).
            ServiceConfig api = new ServiceConfig(new ServiceProperties(cfg.toString()));
            api.setUuid(new ServiceUuid("api-test"));
            assertNotNull(ConfigHelper.fetchRemoteConfiguration(api, DIRTYPES$ServiceOrDeviceType.API_PROXY));
            try (DatabaseTransaction db = SystemStateProvider.getSnapshot()) {
                assertNotNull(db.getService("api-test"), "the registry keeps the service it set up");
            }
        } finally {
            registry.shutdown();
            SystemStateProvider.shutdown();
        }
    }

    private static int status(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
