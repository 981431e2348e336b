/*
 * Runs one registry shared by all tests in the class. It is seeded once with one data device and
 * two metadata devices, all ONLINE, and with two volumes whose single replica sits on METADATA_A.
 * Each test creates a top-level task in a committed transaction. It then polls the task's first
 * child through fresh snapshots until a predicate holds. Finally it checks the sub-task's type and
 * scope, or its effect on the volume replicas.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.protobuf.ByteString;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.database.maintenance.ManagedTask;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The device and snapshot task families through the registry's transaction and scheduler:
 * ERASE_SNAPSHOTS gets one ERASE_SNAPSHOT sub-task per volume, FSTRIM one FSTRIM_DEVICE sub-task
 * per device that the scheduler cancels while the device is not OFFLINE (fstrim runs only on an
 * offline device), and REBALANCE_METADATA one REBALANCE_METADATA_DEVICES sub-task that the registry
 * runs itself, moving volume replicas until the metadata devices' counts differ by at most one.
 */
class DeviceAndSnapshotTasksTest {
    @TempDir
    static Path dir;
    /**
     * Shared by every test and closed once in stop.
     */
    static TestRegistry registry;
    static final String VOLUME_1 = "6a0c1f7e-0000-4000-8000-0000000000e1";
    static final String VOLUME_2 = "6a0c1f7e-0000-4000-8000-0000000000e2";
    static final long DATA_DEVICE = 11;
    /**
     * Both volumes start with their replica on METADATA_A and none on METADATA_B, which gives the
     * 2-to-0 split the rebalance test evens out.
     */
    static final long METADATA_A = 21;
    static final long METADATA_B = 22;

    @BeforeAll
    static void start() throws Exception {
        // The registry must exist before SystemStateProvider can hand out snapshots.
        registry = new TestRegistry(dir);
        // Devices are committed in their own transaction before the volumes that reference
        // METADATA_A are created.
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            device(tx, DATA_DEVICE, DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE);
            device(tx, METADATA_A, DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE);
            device(tx, METADATA_B, DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE);
            tx.commit();
        }
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            for (String volume : List.of(VOLUME_1, VOLUME_2)) {
                // The volume id also serves as the volume name; its replica list is just
                // METADATA_A.
                tx.createVolume(ByteString.copyFromUtf8("tenant"), volume, volume, TimeSync.getMillis(),
                        List.of(METADATA_A), null, 0);
            }
            tx.commit();
        }
    }

    /**
     * Creates a device with one content type and ONLINE status; the caller commits it.
     */
    private static void device(DatabaseTransaction tx, long id, DIRDATAMODEL$DeviceContent$ContentType content) {
        DeviceEditor device = tx.createDevice(id);
        device.addContentType(content);
        // ONLINE matters: the FSTRIM test depends on DATA_DEVICE not being OFFLINE.
        device.setDeviceStatus(DIRDATAMODEL$StorageDevice$Status.ONLINE, null);
    }

    @AfterAll
    static void stop() throws Exception {
        registry.close();
    }

    @Test
    void eraseSnapshotsGetsOneSubTaskPerVolume() throws Exception {
        // Restricted to VOLUME_2 only, so the expansion must yield one sub-task even though two
        // volumes exist.
        TaskId task = create(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOTS).addRestrictToVolumes(VOLUME_2));
        // Waits until the sub-task is no longer queued, that is, until the scheduler has handled
        // it.
        ManagedTask subTask = await(task.getFirstChild(), t -> !t.isQueued());
        assertEquals(MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOT, subTask.getTaskType());
        assertEquals(Collections.singletonList(VOLUME_2), subTask.getRestrictToVolumesList());
    }

    @Test
    void fstrimOfADeviceThatIsNotOfflineIsCanceled() throws Exception {
        TaskId task = create(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.FSTRIM).addRestrictToDevices(DATA_DEVICE));
        // Waits for CANCELED, because DATA_DEVICE is ONLINE and not OFFLINE.
        ManagedTask subTask = await(task.getFirstChild(),
                t -> t.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELED);
        assertEquals(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE, subTask.getTaskType());
        assertEquals(Collections.singletonList(DATA_DEVICE), subTask.getRestrictToDevicesList());
    }

    @Test
    void rebalanceMetadataEvensOutTheVolumeReplicas() throws Exception {
        TaskId task = create(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REBALANCE_METADATA)
                .addRestrictToDevices(METADATA_A).addRestrictToDevices(METADATA_B));
        // FINISHED means the registry has finished moving replicas.
        ManagedTask subTask = await(task.getFirstChild(),
                t -> t.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FINISHED);
        assertEquals(MAINTENANCEDATAMODEL$TaskType.REBALANCE_METADATA_DEVICES, subTask.getTaskType());
        List<Long> first = SystemStateProvider.getState().getVolume(VOLUME_1).getReplicaDeviceIds();
        List<Long> second = SystemStateProvider.getState().getVolume(VOLUME_2).getReplicaDeviceIds();
        // Worked example: the counts start at A=2 and B=0, a difference of 2; moving one replica
        // gives 1 and 1. So each volume keeps one replica and the two replicas sit on different
        // devices. The set comparison does not care which volume moved.
        assertEquals(1, first.size());
        assertEquals(1, second.size());
        assertEquals(Set.of(METADATA_A, METADATA_B), Set.of(first.get(0), second.get(0)));
    }

    /**
     * Creates a USER-owned task in its own committed transaction and returns its id.
     */
    private static TaskId create(MAINTENANCEDATAMODEL$TaskDescriptor$Builder descriptor) throws Exception {
        try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
            TaskId task = tx.createTask(descriptor, MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
            tx.commit();
            return task;
        }
    }

    /** The task once it is in the state the predicate waits for. */
    private static ManagedTask await(TaskId taskId, Predicate<ManagedTask> done) throws InterruptedException {
        // Declared outside the loop so the final failure message can report the last state seen.
        ManagedTask task = null;
        // Polls 300 times at 100 ms each, about 30 seconds in all.
        for (int i = 0; i < 300; i++) {
            // A fresh snapshot on each poll is needed to see the scheduler's updates.
            try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
                task = tx.getTask(taskId);
                // The task must exist on every poll; a missing task fails at once instead of
                // waiting.
                assertNotNull(task, "task " + taskId);
                if (done.test(task)) {
                    return task;
                }
            }
            Thread.sleep(100);
        }
        // The task is non-null here, because assertNotNull passed on every iteration.
        throw new AssertionError("task " + taskId + " stayed " + task.getTaskState());
    }
}
