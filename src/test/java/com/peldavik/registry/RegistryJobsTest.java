/*
 * Starts one registry server from a settings file written to a temp directory, with DNS on its own
 * port under a test domain. An RPC client is pointed at the registry and builds the service
 * clients that the tests use. Before each test the thread delegates a super user; the device test
 * clears that delegation so it can act as a service of the service network. The tests cover device
 * registration and listing, global configuration kept across a full shutdown and restart, user
 * creation and the single-tenant limit, DNS answers inside and outside the zone, and the error for
 * a replica-set update of an unknown volume. The restart test replaces the shared registry field
 * through startRegistry, which rereads the same settings file and database directory.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.ConfigHelper;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdRequest;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY$DeviceState;
import com.peldavik.proto.DIRREGISTRY$ListDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$RegisterLocationRequest;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES$UpdateReplicaSetRequest;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.TENANT$GetTenantsRequest;
import com.peldavik.proto.TENANT$SetTenantRequest;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERMGMT$CreateUserRequest;
import com.peldavik.proto.USERMGMT$GetUsersRequest;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

/**
 * The registry's jobs from its start, through its own RPC clients (as a service of its service network,
 * delegating a super user where a job is a management one).
 */
class RegistryJobsTest {
    /**
     * Static so that the BeforeAll hook can place the settings file and the database in it.
     */
    @TempDir
    static Path dir;
    /**
     * Kept so that the DNS test can send its queries to the same port.
     */
    static int dnsPort;
    /**
     * Reread by each registry start and by the device test's service config.
     */
    static Path cfg;
    /**
     * Reassigned by the restart test; stop shuts down whichever server is current.
     */
    static RegistryServer2 registry;
    /**
     * Shared by all tests and shut down in stop.
     */
    static RpcClient client;
    static RegistryClientFactory clients;

    @BeforeAll
    static void start() throws Exception {
        int rpc = freePort();
        dnsPort = freePort();
        cfg = dir.resolve("registry.cfg");
        // The database directory sits inside the temp directory, so a restart reopens the same
        // data; the domain set here is the zone that the DNS test asks about.
        Files.write(cfg, String.join("\n", "uuid = registry-jobs", "hostname = localhost", "rpc.port = " + rpc,
                "http.port = " + freePort(), "registry.services = localhost:" + rpc, "service.networks = 127.0.0.0/8",
                "registry.database.dir = " + dir.resolve("db"), "dns.port = " + dnsPort,
                "constant.dns.domain = example.test", "").getBytes());
        ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);
        TimeSync.startSystemClock();
        RegistryStartup.initialize();
        registry = startRegistry();
        // The client's only target is this registry.
        client = new RpcClientBuilder().setRegistryTargets(new String[] {"localhost:" + rpc}, "localhost")
                .withName("jobs").build();
        client.start();
        // Built from the started client's channel factory, so it must come after client.start.
        clients = new RegistryClientFactory(client.getChannelFactory());
    }

    /**
     * Reads the settings file again on every call and pushes its constant overrides into the
     * global constants before the server starts, so a restart sees the same config.
     */
    static RegistryServer2 startRegistry() throws Exception {
        ServiceProperties settings = new ServiceProperties(cfg.toString());
        RegistryConfig config = new RegistryConfig(settings);
        GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
        Properties properties = new Properties();
        properties.putAll(settings.asMap());
        RegistryServer2 server = new RegistryServer2(config, new GlobalConfigurationService(properties));
        server.start();
        return server;
    }

    @AfterAll
    static void stop() throws Exception {
        // Delegation is cleared first, then the client, the server and finally the process-wide
        // state provider are shut down.
        RpcControl.clearDelegationForThread();
        client.shutdown();
        registry.shutdown();
        SystemStateProvider.shutdown();
    }

    @BeforeEach
    void asSuperUser() {
        // Runs before every test, so each call is delegated unless a test clears it.
        RpcControl.setDelegationForThread(RPC$UserCredentials.newBuilder().setUsername("admin")
                .setRole(USERDATAMODEL$UserRole.SUPER_USER.name()).build());
    }

    @Test
    void deviceRegisteredByItsServiceIsListed() throws Exception {
        // Without delegation, the device calls below go out as a service rather than as a user.
        RpcControl.clearDelegationForThread();
        // The same settings file under another uuid; fetching its remote configuration sets this
        // service up as a storage service before any device names it.
        ServiceConfig data = new ServiceConfig(new ServiceProperties(cfg.toString()));
        data.setUuid(new ServiceUuid("data-jobs"));
        ConfigHelper.fetchRemoteConfiguration(data, DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE);
        DIRREGISTRYServiceClient devices = clients.dirRegistryClient();
        // The registry assigns a new device id, and registerLocation then ties it to the service
        // with a mount path and a capacity of 1L << 30 = 1073741824 bytes.
        long id = devices.assignDeviceId(DIRREGISTRY$AssignDeviceIdRequest.newBuilder()
                .addDeviceType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE).setDeviceModel("directory")
                .setDeviceSerialNumber("dd1").setDetectedHardwareType(DIRREGISTRY$DeviceHardwareType.UNKNOWN)
                .build()).getDeviceId();
        devices.registerLocation(DIRREGISTRY$RegisterLocationRequest.newBuilder().setDeviceId(id)
                .setType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE).setServiceUuid("data-jobs")
                .setServiceName("localhost").setMountPath("/tmp/dd1").setDeviceCapacity(1L << 30).build());
        // The listing is filtered to the one id, so entry 0 is the device that was just
        // registered.
        DIRREGISTRY$DeviceState listed = devices.listDevices(DIRREGISTRY$ListDevicesRequest.newBuilder()
                .addDevice(id).build()).getDevices(0);
        assertEquals(id, listed.getDeviceId());
        assertTrue(listed.getDeviceTypeList().contains(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE));
    }

    @Test
    void globalConfigurationIsKeptOverARestart() throws Exception {
        // DNS and the policy engine are enabled and an SMTP default sender is set; only the sender
        // is compared after the restart.
        GLOBALCONFIGURATION$SystemConfiguration system = GLOBALCONFIGURATION$SystemConfiguration.newBuilder()
                .setDnsServerConfig(GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig.newBuilder().setEnable(true))
                .setPolicyEngineConfig(GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig.newBuilder().setEnable(true))
                .setSmtp(GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig.newBuilder()
                        .setDefaultSender("admin@example.test")).build();
        configuration().setGlobalConfiguration(CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION)
                .setSystemConfiguration(system).build());
        // The state provider is shut down as well, so the new server has to reload its data from
        // disk; only then does the check prove persistence.
        registry.shutdown();
        SystemStateProvider.shutdown();
        // The shared field now holds the new server, so later tests and stop use it.
        registry = startRegistry();
        GLOBALCONFIGURATION$SystemConfiguration kept = configuration().getGlobalConfiguration(
                CONFIGURATION$GetGlobalConfigurationRequest.newBuilder()
                        .setConfiguration(CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION).build())
                .getSystemConfiguration();
        assertEquals("admin@example.test", kept.getSmtp().getDefaultSender());
    }

    @Test
    void usersAreKeptAndTheLicenceAllowsOneTenant() throws Exception {
        USERMGMTServiceClient users = clients.newUserMgmtClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
        // The password is given with mixed case, a digit and a symbol.
        users.createUser(USERMGMT$CreateUserRequest.newBuilder().setUserName("carol").setPassword("Car0l-pass-1")
                .addRole(USERDATAMODEL$UserRole.SUPER_USER).build());
        assertEquals("carol", users.getUsers(USERMGMT$GetUsersRequest.newBuilder().addUserId("carol").build())
                .getUserConfiguration(0).getId());

        TENANTServiceClient tenants = clients.newTenantClient(RetryOptions$RetryBehavior.NEVER);
        // Exactly one tenant exists from the start; adding a second must be refused with a message
        // that mentions the single-tenant limit.
        assertEquals(1, tenants.getTenants(TENANT$GetTenantsRequest.getDefaultInstance()).getTenantCount());
        Exception refused = assertThrows(Exception.class, () -> tenants.setTenant(TENANT$SetTenantRequest.newBuilder()
                .setTenant(TENANT$Tenant.newBuilder().setTenantName("second")).build()));
        assertTrue(refused.getMessage().contains("single tenant"), refused.getMessage());
    }

    @Test
    void dnsAnswersForItsZone() throws Exception {
        // Sent to the loopback address on the registry's DNS port, with a 5-second timeout for
        // each query.
        SimpleResolver resolver = new SimpleResolver("127.0.0.1");
        resolver.setPort(dnsPort);
        resolver.setTimeout(Duration.ofSeconds(5));
        // DNS names are case-insensitive, so the mixed-case label must still match the lower-case
        // zone.
        Message query = Message.newQuery(Record.newRecord(Name.fromString("API.example.test."), Type.SOA, DClass.IN));
        Message soa = resolver.send(query);
        // Up to 40 retries of 250 ms each, about 10 seconds, until the answer is NOERROR.
        for (int i = 0; i < 40 && soa.getRcode() != Rcode.NOERROR; i++) {
            Thread.sleep(250); // the first zone is built by a task right after the start
            soa = resolver.send(query);
        }
        assertEquals(Rcode.NOERROR, soa.getRcode());
        // The SOA host must equal the hostname from the settings file, as an absolute name.
        assertEquals(Name.fromString("localhost."), ((SOARecord) soa.getSection(Section.ANSWER).get(0)).getHost());
        // A name outside the zone must get NXDOMAIN rather than a timeout or a refusal.
        Message outside = resolver.send(Message.newQuery(Record.newRecord(Name.fromString("other.test."),
                Type.A, DClass.IN)));
        assertEquals(Rcode.NXDOMAIN, outside.getRcode());
    }

    @Test
    void replicaSetUpdateOfAnUnknownVolumeIsAnswered() {
        DIRVOLUMESServiceClient volumes = clients.newDirVolumesClient(RetryOptions$RetryBehavior.NEVER);
        // The error text returned for an unknown volume must name it as not found.
        Exception refused = assertThrows(Exception.class, () -> volumes.updateReplicaSet(
                DIRVOLUMES$UpdateReplicaSetRequest.newBuilder().setUuid("no-such-volume").addMetadataDeviceId(1).build()));
        assertTrue(refused.getMessage().contains("Volume not found"), refused.getMessage());
    }

    /**
     * A new configuration client on each call; the restart test needs this, because the clients
     * are built from the shared client factory.
     */
    private static CONFIGURATIONServiceClient configuration() {
        return clients.newConfigurationClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
    }

    /**
     * Binds port 0, reads the assigned port and closes the socket before returning the number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
