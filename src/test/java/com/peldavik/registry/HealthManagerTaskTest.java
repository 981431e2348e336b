/*
 * Starts a registry in a temporary directory and creates one volume. As a super user, it then
 * turns on the policy engine, the health manager and the cleanup policy through the registry's own
 * configuration RPC. It polls the volume until a CLEANUP_VOLUME task appears. Then, through a
 * snapshot, it checks that the top-level task is a CLEANUP owned by HEALTH_MANAGER and that it
 * lists the sub-task.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$CleanupPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$PolicyEngineConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.registry.database.maintenance.ManagedTask;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;

/**
 * The registry's health manager round creates its tasks through the registry's transaction: a
 * volume due for cleanup gets a CLEANUP task owned by the health manager, expanded into the
 * volume's CLEANUP_VOLUME sub-task.
 */
class HealthManagerTaskTest {
    /**
     * Fixed UUID of the single volume the cleanup policy acts on.
     */
    static final String VOLUME = "6a0c1f7e-0000-4000-8000-0000000000c1";

    @Test
    void cleanupPolicyCreatesAnExpandedCleanupTask(@TempDir Path dir) throws Exception {
        // Set before the registry is built; a one-second interval lets many rounds run within the
        // 30-second wait below.
        GlobalConstants.getInstance().setOverrideValue("healthManager.checkInterval", "1s");
        try (TestRegistry registry = new TestRegistry(dir)) {
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                // The volume is created with an empty replica-device list.
                tx.createVolume(ByteString.copyFromUtf8("tenant"), VOLUME, "vol", TimeSync.getMillis(),
                        Collections.emptyList(), null, 0);
                tx.commit();
            }
            // The configuration call below runs with these super-user credentials delegated on
            // this thread; finally clears them so later code on the thread does not inherit them.
            RpcControl.setDelegationForThread(RPC$UserCredentials.newBuilder().setUsername("admin")
                    .setRole(USERDATAMODEL$UserRole.SUPER_USER.name()).build());
            // All three enable flags are set in one request: policy engine, health manager and
            // cleanup policy.
            registry.clients.newConfigurationClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET)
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

            // The sub-task is found through the volume rather than through a known task id,
            // because the health manager creates it.
            MaintenanceTask subTask = awaitVolumeTask(MAINTENANCEDATAMODEL$TaskType.CLEANUP_VOLUME);
            assertEquals(Collections.singletonList(VOLUME), subTask.getRestrictToVolumesList());
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                // truncateToTopLevel turns the sub-task's key into the key of its parent task.
                ManagedTask metatask = tx.getTask(subTask.getKey().truncateToTopLevel());
                assertEquals(MAINTENANCEDATAMODEL$TaskType.CLEANUP, metatask.getTaskType());
                assertEquals(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER, metatask.getOwnerType());
                // The parent must list the sub-task's key string; the parent's text is the failure
                // message.
                assertTrue(metatask.getSubTaskIdList().contains(subTask.getKey().toString()), metatask.toString());
            }
        } finally {
            RpcControl.clearDelegationForThread();
        }
    }

    /** The volume's task of this type, once a health manager round has created it. */
    private static MaintenanceTask awaitVolumeTask(MAINTENANCEDATAMODEL$TaskType type) throws InterruptedException {
        // Polls 300 times at 100 ms each, about 30 seconds in all, reading the state afresh each
        // time.
        for (int i = 0; i < 300; i++) {
            Volume volume = SystemStateProvider.getState().getVolume(VOLUME);
            // The volume may be missing from the state read, so null is checked before its task is
            // looked up.
            if (volume != null && volume.getTask(type) != null) {
                return volume.getTask(type);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " task for the volume");
    }
}
