/*
 * Starts a real API service against a test registry and sends it one authenticated JSON-RPC call
 * over HTTP. The registry makes a super user and the settings text that the service's config file
 * starts with. The file then adds a free port and the loopback address. A getServices call for
 * API_PROXY services must answer 200 and list the service under the uuid given to the settings.
 */
package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.config.ServiceProperties;
import com.peldavik.registry.TestRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/** The API service starts from its settings, is registered by the registry and answers a signed-in JSON-RPC call. */
class ApiServiceStartTest {
    @Test
    void answersJsonRpcAfterItsStart(@TempDir Path dir) throws Exception {
        // try-with-resources closes the registry after the service has been shut down in the inner
        // finally.
        try (TestRegistry registry = new TestRegistry(dir)) {
            registry.createSuperUser("carol", "Car0l-pass-1");
            int apiPort = TestRegistry.freePort();
            Path cfg = dir.resolve("api.cfg");
            // "api.port" is appended right after the settings text, so that text must end with a
            // line break for the key to stand on its own line.
            Files.writeString(cfg, registry.settings("api-test") + "api.port = " + apiPort
                    + "\napi.addresses = 127.0.0.1\n");
            ApiService api = new ApiService(new ApiConfig(new ServiceProperties(cfg.toString())));
            api.start();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + apiPort + "/").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                // Basic credentials are those of the super user created above.
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString("carol:Car0l-pass-1".getBytes(StandardCharsets.UTF_8)));
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getServices\","
                            + "\"params\":{\"service_type\":[\"API_PROXY\"]}}").getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode sends the request and waits for the answer.
                assertEquals(200, c.getResponseCode());
                String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // "api-test" is the name passed to registry.settings, so finding it shows the
                // started service registered itself under that uuid.
                assertTrue(reply.contains("\"service_uuid\":\"api-test\""), reply);
            } finally {
                // Shutdown in finally frees the port even when an assertion fails.
                api.shutdown();
            }
        }
    }
}
