/*
 * Starts a whole registry in this JVM, on free ports with its database under the test directory
 * and a one-second maintenance scheduler interval. It then writes one task record straight into
 * the system state and polls the stored copy until the scheduler has changed it. Both tests repeat
 * the same start-up order: service type, clock and startup hooks first, then the parsed settings,
 * the constant overrides taken from them, and the server built from both. Each task is linked to
 * the registry's own uuid, so the registry itself is the service the scheduler deals with about
 * it. The finally blocks shut the server down and then the system state, so the next test can
 * start both again.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FstrimSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.database.maintenance.ManagedTask;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A finished task still linked to the service that ran it, which no longer knows it, is unlinked
 * by the registry's scheduler after one stop request, so it is not asked to stop again.
 */
class StopFinishedTaskTest {
    @TempDir
    Path dir;

    @Test
    void finishedTaskUnknownAtItsServiceIsUnlinked() throws Exception {
        // The RPC port is picked first because the settings use it twice: as the port to listen on
        // and as the only entry of registry.services, so the registry points at itself.
        int rpc = freePort();
        Path cfg = dir.resolve("registry.cfg");
        // Joining with a trailing empty string ends the file with a newline. The constant line
        // shortens the scheduler interval to one second, so the polling below has room for about
        // fifteen scheduler runs.
        Files.write(cfg, String.join("\n", "uuid = registry-stop", "hostname = localhost", "rpc.port = " + rpc,
                "http.port = " + freePort(), "registry.services = localhost:" + rpc, "service.networks = 127.0.0.0/8",
                "registry.database.dir = " + dir.resolve("db"), "dns.port = " + freePort(),
                "constant.registry.maintenance.schedulerInterval = 1s", "").getBytes());
        ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);
        TimeSync.startSystemClock();
        RegistryStartup.initialize();
        ServiceProperties settings = new ServiceProperties(cfg.toString());
        RegistryConfig config = new RegistryConfig(settings);
        // Hands the constant lines of the settings file, such as the scheduler interval, to the
        // global constants before the server is built and started.
        GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
        Properties properties = new Properties();
        properties.putAll(settings.asMap());
        RegistryServer2 registry = new RegistryServer2(config, new GlobalConfigurationService(properties));
        registry.start();
        try {
            TaskId taskId = new TaskId(900, 1);
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                // A finished FSTRIM_DEVICE task restricted to device 1, whose running-at service
                // is registry-stop, the uuid this registry got from its settings; the registry
                // never ran it.
                ManagedTask finished = new ManagedTask(taskId, MAINTENANCEDATAMODEL$PersistentTaskState.newBuilder()
                        .setTaskDescriptor(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId(taskId.toString())
                                .setTaskType(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE).addRestrictToDevices(1)
                                .setFstrimSettings(MAINTENANCEDATAMODEL$FstrimSettings.newBuilder()
                                        .setDeviceType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE)))
                        .setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER)
                        .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.FINISHED)
                        .setRunningAtServiceUuid("registry-stop").build());
                // The stored record ends up owned by USER rather than the HEALTH_MANAGER it was
                // built with.
                finished.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
                tx.applyChange(finished, null);
                tx.commit();
            }
            ManagedTask task = null;
            // Polls at most 150 times with 100 ms sleeps, about 15 seconds, and takes a fresh
            // snapshot each round so the read sees what the scheduler has committed since.
            for (int i = 0; i < 150; i++) {
                try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                    task = tx.getTask(taskId);
                }
                // Stops as soon as the link to a running service is gone; if the loop runs out
                // instead, task holds the last copy read and the assertion below fails.
                if (!task.hasRunningService()) {
                    break;
                }
                Thread.sleep(100);
            }
            // The link must be gone while the state stays FINISHED: unlinking is the only change
            // expected.
            assertEquals(false, task.hasRunningService());
            assertEquals(MAINTENANCEDATAMODEL$TaskState$State.FINISHED, task.getTaskState());
        } finally {
            registry.shutdown();
            SystemStateProvider.shutdown();
        }
    }

    @Test
    void cancelingMetataskWithoutSubTasksIsCanceled() throws Exception {
        int rpc = freePort();
        Path cfg = dir.resolve("registry-meta.cfg");
        Files.write(cfg, String.join("\n", "uuid = registry-stop", "hostname = localhost", "rpc.port = " + rpc,
                "http.port = " + freePort(), "registry.services = localhost:" + rpc, "service.networks = 127.0.0.0/8",
                "registry.database.dir = " + dir.resolve("db-meta"), "dns.port = " + freePort(),
                "constant.registry.maintenance.schedulerInterval = 1s", "").getBytes());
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
        try {
            TaskId taskId = new TaskId(901, 1);
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                // An FSTRIM task, unlike the FSTRIM_DEVICE one above, carries no FSTRIM settings
                // and has no sub-tasks; it is stored in CANCELING, linked to this registry, with a
                // begin timestamp in its progress.
                ManagedTask canceling = new ManagedTask(taskId, MAINTENANCEDATAMODEL$PersistentTaskState.newBuilder()
                        .setTaskDescriptor(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId(taskId.toString())
                                .setTaskType(MAINTENANCEDATAMODEL$TaskType.FSTRIM).addRestrictToDevices(1))
                        .setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER)
                        .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.CANCELING)
                        .setTaskProgress(MAINTENANCEDATAMODEL$TaskProgress.newBuilder().setBeginTimestampMs(TimeSync.getMicros()))
                        .setRunningAtServiceUuid("registry-stop").build());
                // A change through a setter marks the task to be written on commit.
                canceling.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
                tx.applyChange(canceling, null);
                tx.commit();
            }
            ManagedTask task = null;
            for (int i = 0; i < 150; i++) {
                try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                    task = tx.getTask(taskId);
                }
                // Here the wait is for the state itself: a canceling task with nothing to stop
                // should move to CANCELED.
                if (task.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELED) {
                    break;
                }
                Thread.sleep(100);
            }
            assertEquals(MAINTENANCEDATAMODEL$TaskState$State.CANCELED, task.getTaskState());
        } finally {
            registry.shutdown();
            SystemStateProvider.shutdown();
        }
    }

    /**
     * Binding to port 0 makes the operating system choose a free port; the socket is closed on
     * return so the registry can bind that port itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
