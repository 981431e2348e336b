/*
 * Builds a TestRegistry with one super user, a small war directory, and a configuration file that
 * binds the console to a free local port. The war directory holds the project's web.xml and a GWT
 * serialization policy. The test then starts WebconsoleService and posts a GWT RPC login by hand
 * over HttpURLConnection. The registry is closed by try-with-resources and the console shut down
 * in finally, so both stop even when an assertion fails.
 */
package com.peldavik.webconsole;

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
import java.nio.file.Paths;

/**
 * The web console starts from its settings with the console's web application and signs a user in
 * through its GWT RPC servlet (ConsoleServiceImpl), which asks the management interface.
 */
class WebconsoleServiceStartTest {
    @Test
    void signsInThroughTheConsoleService(@TempDir Path dir) throws Exception {
        try (TestRegistry registry = new TestRegistry(dir)) {
            registry.createSuperUser("carol", "Car0l-pass-1");
            // the web application as the build packs it; the serialization policy the GWT compile
            // writes for the login answer
            Path war = dir.resolve("war");
            Files.createDirectories(war.resolve("WEB-INF"));
            // The path is relative to the working directory, so the test must run from the
            // directory that holds 007_client.
            Files.copy(Paths.get("007_client/src/main/webapp/WEB-INF/web.xml"), war.resolve("WEB-INF/web.xml"));
            Files.createDirectories(war.resolve("webconsole"));
            // GWT looks up a policy as the module base plus the strong name plus ".gwt.rpc".
            // "test" is the name sent in X-GWT-Permutation and in the payload. Each listed type is
            // marked serializable so the login answer can carry it.
            Files.writeString(war.resolve("webconsole/test.gwt.rpc"),
                    "com.peldavik.ui.webconsole.shared.login.LoginInfo, true\n"
                            + "com.peldavik.ui.webconsole.shared.LinksToServices, true\n");
            int port = TestRegistry.freePort();
            Path cfg = dir.resolve("webconsole.cfg");
            Files.writeString(cfg, registry.settings("webconsole-test") + "webconsole.port = " + port
                    + "\nwebconsole.addresses = 127.0.0.1\nwebconsole.jetty.temp.dir = " + dir.resolve("jetty") + "\n");
            WebconsoleService console = new WebconsoleService(new WebconsoleConfiguration(
                    new ServiceProperties(cfg.toString())));
            console.launchWebConsole(war.toString());
            console.start();
            try {
                String base = "http://127.0.0.1:" + port + "/webconsole/";
                HttpURLConnection c = (HttpURLConnection) new URL(base + "console").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
                c.setRequestProperty("X-GWT-Permutation", "test");
                try (OutputStream out = c.getOutputStream()) {
                    // GWT RPC stream version 7 with flags 0 and a table of seven strings: base
                    // URL, policy name, service interface, method, String type, user, password.
                    // The indices 1 2 3 4 then pick base, policy, service and method. Next come 2
                    // parameters of types 5 5 (String) and values 6 and 7 (user and password).
                    out.write(("7|0|7|" + base + "|test|com.peldavik.ui.webconsole.client.ConsoleService|login"
                            + "|java.lang.String/2004016611|carol|Car0l-pass-1|1|2|3|4|2|5|5|6|7|")
                            .getBytes(StandardCharsets.UTF_8));
                }
                assertEquals(200, c.getResponseCode());
                String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // "//OK" marks a normal return, as against "//EX" for a thrown one. The reply must
                // also name the user and the SUPER_USER role.
                assertTrue(reply.startsWith("//OK") && reply.contains("\"carol\"")
                        && reply.contains("\"SUPER_USER\""), reply);
            } finally {
                console.shutdown();
            }
        }
    }
}
