package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$CleanupPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.database.maintenance.ManagedTask;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

/**
 * The registry's health manager round creates its tasks through the registry's transaction: a
 * volume due for cleanup gets a CLEANUP task owned by the health manager, expanded into the
 * volume's CLEANUP_VOLUME sub-task.
 */
class HealthManagerTaskTest {
    static final String VOLUME = "6a0c1f7e-0000-4000-8000-0000000000c1";

    @Test
    void cleanupPolicyCreatesAnExpandedCleanupTask(@TempDir Path dir) throws Exception {
        int rpc = freePort();
        Path cfg = dir.resolve("registry.cfg");
        Files.write(cfg, String.join("\n", "uuid = registry-hm", "hostname = localhost", "rpc.port = " + rpc,
                "http.port = " + freePort(), "registry.services = localhost:" + rpc, "service.networks = 127.0.0.0/8",
                "registry.database.dir = " + dir.resolve("db"), "dns.port = " + freePort(),
                "constant.healthManager.checkInterval = 1s", "").getBytes());
        ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);
        TimeSync.startSystemClock();
        RegistryStartup.initialize();
        ServiceProperties settings = new ServiceProperties(cfg.toString());
        RegistryConfig config = new RegistryConfig(settings);
        GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
        Properties properties = new Properties();
        properties.putAll(settings.asMap());
        RegistryServer2 registry = new RegistryServer2(config, new GlobalConfigurationService(properties));
        registry.start();
        RpcClient client = new RpcClientBuilder().setRegistryTargets(new String[] {"localhost:" + rpc}, "localhost")
                .withName("hm").build();
        client.start();
        try {
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                tx.createVolume(ByteString.copyFromUtf8("tenant"), VOLUME, "vol", TimeSync.getMillis(),
                        Collections.emptyList(), null, 0);
                tx.commit();
            }
            RpcControl.setDelegationForThread(RPC$UserCredentials.newBuilder().setUsername("admin")
                    .setRole(USERDATAMODEL$UserRole.SUPER_USER.name()).build());
            new RegistryClientFactory(client.getChannelFactory())
                    .newConfigurationClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET)
                    .setGlobalConfiguration(CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                            .setConfiguration(CONFIGURATION$GlobalConfigurationType.SYSTEM_CONFIGURATION)
                            .setSystemConfiguration(GLOBALCONFIGURATION$SystemConfiguration.newBuilder()
                                    .setPolicyEngineConfig(GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig
                                            .newBuilder().setEnable(true))
                                    .setHealthManagerConfig(GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig
                                            .newBuilder().setEnable(true).setCleanupPolicy(
                                                    GLOBALCONFIGURATION$SystemConfiguration$CleanupPolicy.newBuilder()
                                                            .setEnable(true))))
                            .build());

            MaintenanceTask subTask = awaitVolumeTask(MAINTENANCEDATAMODEL$TaskType.CLEANUP_VOLUME);
            assertEquals(Collections.singletonList(VOLUME), subTask.getRestrictToVolumesList());
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                ManagedTask metatask = tx.getTask(subTask.getKey().truncateToTopLevel());
                assertEquals(MAINTENANCEDATAMODEL$TaskType.CLEANUP, metatask.getTaskType());
                assertEquals(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER, metatask.getOwnerType());
                assertTrue(metatask.getSubTaskIdList().contains(subTask.getKey().toString()), metatask.toString());
            }
        } finally {
            RpcControl.clearDelegationForThread();
            client.shutdown();
            registry.shutdown();
            SystemStateProvider.shutdown();
        }
    }

    /** The volume's task of this type, once a health manager round has created it. */
    private static MaintenanceTask awaitVolumeTask(MAINTENANCEDATAMODEL$TaskType type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Volume volume = SystemStateProvider.getState().getVolume(VOLUME);
            if (volume != null && volume.getTask(type) != null) {
                return volume.getTask(type);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " task for the volume");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
