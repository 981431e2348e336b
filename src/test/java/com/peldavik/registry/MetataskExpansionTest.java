/*
 * Starts a real registry server on free ports, with the maintenance scheduler interval lowered to
 * one second. It then creates one volume and, in a single transaction, three metatasks: a scrub
 * limited to that volume and to an unknown one, a make-devices task for one service and path, and
 * an fstrim limited to a device id that was never registered. The tests check how each metatask is
 * expanded into sub-tasks and advanced by the scheduler. They do so by polling fresh database
 * snapshots every 100 ms for up to 200 rounds, which is about 20 seconds, because the scheduler
 * runs on its own. The last test creates its own volume and scrub, ends the sub-task by hand and
 * checks the volume's scrub timestamps and the metatask's counts.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.database.maintenance.ManagedTask;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.registry.keystore.RegistryStartup;
import com.peldavik.replication.config.GlobalConfigurationService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

/**
 * Metatasks created through the registry's transaction get their sub-tasks at once, and the
 * registry's own task scheduler takes the sub-tasks from the queue; a volume scrub that ended is
 * recorded on its volume, and its metatask ends with the sub-task's counts.
 */
class MetataskExpansionTest {
    /**
     * Static so that the BeforeAll hook can write the settings file and the database into it.
     */
    @TempDir
    static Path dir;
    static RegistryServer2 registry;
    /**
     * The volume that the shared scrub metatask is limited to; it is created before that task.
     */
    static final String VOLUME = "6a0c1f7e-0000-4000-8000-000000000001";
    /**
     * Set in start and read by the tests; the first child of each id names that metatask's
     * sub-task.
     */
    static TaskId scrub;
    static TaskId make;
    static TaskId fstrim;

    @BeforeAll
    static void start() throws Exception {
        // Each port is found by binding port 0; the RPC port is also listed as the registry's own
        // service address, so the server's clients reach itself.
        int rpc = freePort();
        Path cfg = dir.resolve("registry.cfg");
        // Lines starting with constant become constant overrides, applied at the global level
        // below; the one-second scheduler interval keeps the poll loops short.
        Files.write(cfg, String.join("\n", "uuid = registry-tasks", "hostname = localhost", "rpc.port = " + rpc,
                "http.port = " + freePort(), "registry.services = localhost:" + rpc, "service.networks = 127.0.0.0/8",
                "registry.database.dir = " + dir.resolve("db"), "dns.port = " + freePort(),
                "constant.registry.maintenance.schedulerInterval = 1s", "").getBytes());
        // Process-wide setup is done before any config or server object is built: service type,
        // system clock and startup initialisation.
        ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE);
        TimeSync.startSystemClock();
        RegistryStartup.initialize();
        ServiceProperties settings = new ServiceProperties(cfg.toString());
        RegistryConfig config = new RegistryConfig(settings);
        // Overrides are pushed into the global constants before the server starts, so the
        // scheduler is created with the one-second interval.
        GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
        Properties properties = new Properties();
        // The same settings are also handed to the global configuration service as plain
        // Properties.
        properties.putAll(settings.asMap());
        registry = new RegistryServer2(config, new GlobalConfigurationService(properties));
        registry.start();
        // The volume is committed in its own transaction before any task names it, so expansion
        // can find it.
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            tx.createVolume(ByteString.copyFromUtf8("tenant"), VOLUME, "vol", TimeSync.getMillis(),
                    Collections.emptyList(), null, 0);
            tx.commit();
        }
        // Created together, so that one scheduler pass sees them all.
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            // Limited to two volumes, one of which does not exist; the first test expects a single
            // sub-task, and only for the known volume.
            scrub = tx.createTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL$TaskType.SCRUB).addRestrictToVolumes(VOLUME)
                    .addRestrictToVolumes("no-such-volume"), MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
            // The make-devices metatask carries the service uuid and device path that its sub-task
            // must keep.
            make = tx.createTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICES)
                    .setMakeDeviceSettings(MAINTENANCEDATAMODEL$MakeDeviceSettings.newBuilder()
                            .setServiceUuid("data-1").setDevicePath("/dev/dd9")),
                    MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
            // No device is ever registered in this database, so this metatask has nothing to
            // expand into.
            fstrim = tx.createTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL$TaskType.FSTRIM).addRestrictToDevices(999),
                    MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER);
            tx.commit();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is shut down before the process-wide state provider that it uses.
        registry.shutdown();
        SystemStateProvider.shutdown();
    }

    @Test
    void volumeMetataskGetsOneSubTaskPerVolumeAndTheSchedulerRunsThem() throws Exception {
        // The sub-task must be a per-volume scrub limited to the known volume only; the unknown
        // volume is dropped.
        ManagedTask subTask = awaitScheduled(scrub.getFirstChild());
        assertEquals(MAINTENANCEDATAMODEL$TaskType.SCRUB_VOLUME, subTask.getTaskType());
        assertEquals(Collections.singletonList(VOLUME), subTask.getRestrictToVolumesList());
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            ManagedTask metatask = tx.getTask(scrub);
            // The metatask lists exactly its first child and stays open because that sub-task has
            // not ended.
            assertEquals(Collections.singletonList(scrub.getFirstChild().toString()), metatask.getSubTaskIdList());
            assertFalse(metatask.isTerminated());
        }
    }

    @Test
    void makeDevicesMetataskGetsAMakeDeviceTaskForItsService() throws Exception {
        // The sub-task keeps the service uuid, and its target id resolves back to that same
        // service in the current state.
        ManagedTask subTask = awaitScheduled(make.getFirstChild());
        assertEquals(MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE, subTask.getTaskType());
        assertEquals("data-1", subTask.getMakeDeviceSettings().getServiceUuid());
        assertEquals("data-1", TaskStore.findTargetService(SystemStateProvider.getState(), subTask.getTargetId()));
    }

    @Test
    void metataskWithNothingToDoIsCompletedByTheScheduler() throws Exception {
        // Up to 200 rounds of 100 ms; the sub-task list must be empty on every round, and the loop
        // returns as soon as the state is FINISHED.
        for (int i = 0; i < 200; i++) {
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                ManagedTask task = tx.getTask(fstrim);
                assertTrue(task.getSubTaskIdList().isEmpty());
                if (task.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FINISHED) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("metatask without sub-tasks was not completed");
    }

    @Test
    void volumeScrubThatFinishedIsRecordedOnItsVolume() throws Exception {
        // A second volume, so this scrub cannot touch the metatask that the other tests share.
        String volume = "6a0c1f7e-0000-4000-8000-000000000002";
        TaskId scrubbed;
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            tx.createVolume(ByteString.copyFromUtf8("tenant"), volume, "vol2", TimeSync.getMillis(),
                    Collections.emptyList(), null, 0);
            tx.commit();
        }
        // The task is created after the volume commit, in a separate transaction.
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            scrubbed = tx.createTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL$TaskType.SCRUB).addRestrictToVolumes(volume),
                    MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
            tx.commit();
        }
        // Taken once, so that the same value can be compared with both timestamps on the volume.
        long endMs = TimeSync.getMillis();
        // As the registry applies the state the metadata service reports for the sub-task.
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            // The sub-task can be read right after the commit because sub-tasks are created
            // together with their metatask.
            ManagedTask subTask = tx.getTask(scrubbed.getFirstChild());
            // The new state has a 10 ms run that ends at endMs and 2 files processed; applyChange
            // writes it, and the commit makes it visible.
            tx.applyChange(subTask, subTask.applyState(MAINTENANCEDATAMODEL$TaskState.newBuilder()
                    .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.FINISHED)
                    .setProgress(subTask.getTaskProgress().toBuilder().setBeginTimestampMs(endMs - 10)
                            .setEndTimestampMs(endMs).setFileProgress(
                                    MAINTENANCEDATAMODEL$FileProgress.newBuilder().setFilesProcessed(2)))
                    .build()));
            tx.commit();
        }
        // Both the last finished and the last successful scrub must equal endMs, so a FINISHED
        // sub-task counts as a success; both are read from the live state, not from a snapshot.
        assertEquals(endMs, SystemStateProvider.getState().getVolume(volume).getLastFinishedScrubMs());
        assertEquals(endMs, SystemStateProvider.getState().getVolume(volume).getLastSuccessfulScrubMs());
        // The scheduler then ends the metatask with the counts of its sub-task.
        for (int i = 0; i < 200; i++) {
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                ManagedTask metatask = tx.getTask(scrubbed);
                if (metatask.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FINISHED) {
                    // The 2 files processed set on the sub-task must appear on the metatask.
                    assertEquals(2, metatask.getTaskProgress().getFileProgress().getFilesProcessed());
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("metatask " + scrubbed + " did not end with its sub-task");
    }

    /** The sub-task once the scheduler has taken it from the queue. */
    private static ManagedTask awaitScheduled(TaskId subTaskId) throws InterruptedException {
        // Up to 200 rounds of 100 ms, each with a fresh snapshot so that the scheduler's commits
        // are seen.
        for (int i = 0; i < 200; i++) {
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                ManagedTask task = tx.getTask(subTaskId);
                // The sub-task must exist from the first round; the loop waits only for it to
                // leave the queue.
                assertNotNull(task, "sub-task " + subTaskId);
                // The returned object is the copy read from the snapshot that has just been
                // closed.
                if (!task.isQueued()) {
                    return task;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("sub-task " + subTaskId + " stayed queued");
    }

    /**
     * Binds port 0, reads the port the system assigned and closes the socket before returning the
     * number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
