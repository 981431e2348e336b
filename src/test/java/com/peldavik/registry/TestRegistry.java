/*
 * Starts a registry server and an RPC client connected to it, and gives tests a client factory
 * built on that client's channels. The constructor writes the registry's settings file and sets
 * the service type, clock and startup hooks. It then starts the server before the client, so the
 * client has a target to reach. close stops them in reverse order and then the shared system
 * state. Services under test take their settings from settings(uuid), which already points them at
 * this registry's RPC port.
 */
package com.peldavik.registry;

import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERMGMT$CreateUserRequest;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A registry started in this JVM on free loopback ports, its database in a test directory, for the
 * tests of the services it sets up; settings(uuid) are the lines a service's settings file starts with.
 */
public final class TestRegistry implements AutoCloseable {
    public final int rpcPort;
    public final int httpPort;
    public final RegistryClientFactory clients;
    private final RegistryServer2 server;
    private final RpcClient client;

    public TestRegistry(Path dir) throws Exception {
        // rpcPort must be set before settings(...) is called, since that method writes the field
        // into registry.services; here it makes the registry list itself.
        rpcPort = freePort();
        httpPort = freePort();
        Path cfg = dir.resolve("registry.cfg");
        // settings(...) ends with a newline, so the database directory and DNS port can be
        // appended as further lines.
        Files.writeString(cfg, settings("registry-test", rpcPort, httpPort) + "registry.database.dir = " + dir.resolve("registry-db")
                + "\ndns.port = " + freePort() + "\n");
        ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);
        TimeSync.startSystemClock();
        RegistryStartup.initialize();
        ServiceProperties settings = new ServiceProperties(cfg.toString());
        Properties properties = new Properties();
        properties.putAll(settings.asMap());
        server = new RegistryServer2(new RegistryConfig(settings), new GlobalConfigurationService(properties));
        server.start();
        // Targets only this registry's RPC port on loopback.
        client = new RpcClientBuilder().setRegistryTargets(new String[] {"localhost:" + rpcPort}, "localhost")
                .withName("test").build();
        client.start();
        clients = new RegistryClientFactory(client.getChannelFactory());
    }

    /** Settings every service shares: its uuid, loopback, free RPC and status ports, this registry. */
    public String settings(String uuid) throws Exception {
        // Each call picks fresh RPC and HTTP ports for the service; only the registry.services
        // entry is shared with the registry.
        return settings(uuid, freePort(), freePort());
    }

    private String settings(String uuid, int rpc, int http) {
        return String.join("\n", "uuid = " + uuid, "hostname = localhost", "rpc.port = " + rpc,
                "http.port = " + http, "registry.services = localhost:" + rpcPort,
                "service.networks = 127.0.0.0/8", "public.ip = 127.0.0.1", "");
    }

    /** Creates a super user, as an administrator does through the management API. */
    public void createSuperUser(String name, String password) {
        // The request runs with delegated credentials of an admin in the SUPER_USER role, set for
        // this thread only.
        RpcControl.setDelegationForThread(RPC$UserCredentials.newBuilder().setUsername("admin")
                .setRole(USERDATAMODEL$UserRole.SUPER_USER.name()).build());
        try {
            clients.newUserMgmtClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET).createUser(
                    USERMGMT$CreateUserRequest.newBuilder().setUserName(name).setPassword(password)
                            .addRole(USERDATAMODEL$UserRole.SUPER_USER).build());
        } finally {
            // Cleared in finally so later calls from the same thread, even after a failed create,
            // do not carry the admin delegation.
            RpcControl.clearDelegationForThread();
        }
    }

    @Override
    public void close() throws Exception {
        // The client goes first, while the server it talks to still runs.
        client.shutdown();
        server.shutdown();
        SystemStateProvider.shutdown();
    }

    /**
     * Port 0 lets the operating system pick a free port; the socket is closed before the number is
     * returned.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
