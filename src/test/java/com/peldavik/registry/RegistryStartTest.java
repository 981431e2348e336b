/*
 * Starts a TestRegistry in a directory made for this one test and checks the HTTP status codes of
 * two of its pages. It then runs a service's start-up against the registry and checks that the
 * database records the service.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.peldavik.common.ConfigHelper;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/** The registry starts from its settings file, serves its (protected) status pages and sets a service up. */
class RegistryStartTest {
    @Test
    void startsFromSettingsAndServesStatusPages(@TempDir Path dir) throws Exception {
        // Try-with-resources closes the registry even when an assertion fails.
        try (TestRegistry registry = new TestRegistry(dir)) {
            // Without credentials the task page must answer 401, while an unknown path answers
            // 404.
            assertEquals(401, status(registry.httpPort, "/tasks"), "maintenance task page, protected");
            assertEquals(404, status(registry.httpPort, "/no-such-page"));
            // A service's start-up: setupService at the registry (null if it fails).
            Path cfg = dir.resolve("api.cfg");
            // Settings for the service are written to a file and read back as the config that the
            // start-up call uses.
            Files.writeString(cfg, registry.settings("api-test"));
            assertNotNull(ConfigHelper.fetchRemoteConfiguration(new ServiceConfig(new ServiceProperties(cfg.toString())), DIRTYPES$ServiceOrDeviceType.API_PROXY));
            // A read-only snapshot, closed by try-with-resources right after the check.
            try (DatabaseTransaction db = SystemStateProvider.getSnapshot()) {
                assertNotNull(db.getService("api-test"), "the registry keeps the service it set up");
            }
        }
    }

    private static int status(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        try {
            // getResponseCode returns 4xx codes without throwing, which is why the 401 and 404
            // checks can compare plain numbers.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
