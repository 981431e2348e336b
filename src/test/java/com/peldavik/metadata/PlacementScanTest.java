/*
 * Builds a volume that holds the root directory and one file whose id index row only links the
 * file to its directory entry. It then checks that three walkers still reach that file: the
 * placement check hands it on, the analyze task collects it along with the root, and the volume
 * cleanup finishes without losing it. Each test builds its own device in a fresh temporary
 * directory through volumeWithOneFile. That method also sets the fileId field that the assertions
 * compare against.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.protobuf.ByteString;
import com.peldavik.analyze.AnalyzeVolumeProgress;
import com.peldavik.analyze.AnalyzeVolumeTask;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.cleanup.CleanupVolumeTask;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scans the scrub (placement scan) and the analyze task (file batches) walk hand on a volume's
 * files, whose id index rows only link the file id, and the cleanup keeps those rows.
 */
class PlacementScanTest {
    /**
     * Id of the one volume every test works on. volumeWithOneFile creates it, and each scan, batch
     * or cleanup call names it.
     */
    static final ByteString VOLUME = ByteString.copyFromUtf8("v1");
    @TempDir
    Path dir;
    /**
     * Set by volumeWithOneFile. Each test shuts it down as its last step.
     */
    ReplicaDevice device;
    /**
     * Id that the session handed out for the file "f", kept for the assertions.
     */
    long fileId;

    @Test
    void scanHandsOnFilesWithLinkOnlyIdRows() throws Exception {
        FileSystemContext context = volumeWithOneFile();
        List<SetQueryResponse> files = new ArrayList<>();
        // Every condition is enabled and no device is marked emptied, so the file is handed on
        // whatever its state. The return value is expected to be the id of the last file handed
        // on, here the only one.
        long last = context.checkPlacements(VOLUME, 0, -1, 10, Collections.emptySet(), null,
                EnumSet.allOf(MRCMANAGEMENT$Condition.class), files);
        // the root directory is left out, the file is handed on
        assertEquals(1, files.size());
        assertEquals(fileId, files.get(0).getFileId());
        assertEquals(fileId, last);
        device.shutdown();
    }

    @Test
    void analyzeCollectsFilesWithLinkOnlyIdRows() throws Exception {
        FileSystemContext context = volumeWithOneFile();
        // Starts from an empty task progress, so getFilesProcessed counts only what this test
        // collects.
        AnalyzeVolumeProgress progress = new AnalyzeVolumeProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        // The task is restricted to "v1", the same bytes as VOLUME, so it accepts entries of the
        // test volume.
        AnalyzeVolumeTask analyze = new AnalyzeVolumeTask(new TaskContext(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .addRestrictToVolumes("v1").build(), progress), null);
        List<Long> collected = new ArrayList<>();
        // The batch yields the root entry first and the file second, which is why the file is
        // expected at index 1 of collected.
        for (ScannedFile file : context.fetchBatch(VOLUME, null, true, 10, false).getEntries()) {
            // Only accepted entries are collected. Although the file's id row only links it, the
            // file is expected to be accepted and to carry its metadata.
            if (analyze.accepts(file.getFileId(), file.getIndexEntry())) {
                assertNotNull(file.getMetadata(), "metadata of " + file);
                analyze.collect(file, new Callback<Object, Object>() {
                    // Records each collected id in arrival order. A failure is raised as an
                    // AssertionError so that the test fails.
                    public void onSuccess(Object id) {
                        collected.add((Long) id);
                    }

                    public void onFailure(Object error) {
                        throw new AssertionError(error);
                    }
                });
            }
        }
        // the root directory's row holds its metadata, the file's row links it
        assertEquals(2, collected.size());
        assertEquals(fileId, collected.get(1));
        assertEquals(2, progress.getFilesProcessed());
        device.shutdown();
    }

    @Test
    void cleanupKeepsFilesWithLinkOnlyIdRows() throws Exception {
        FileSystemContext context = volumeWithOneFile();
        // Routes both cleanup requests straight to the FileSystemContext on the calling thread. An
        // ErrorResponseException becomes handler.fail with its error response, so the task runs
        // with no request layer between it and the volume.
        MetadataRequestFactory metadata = new MetadataRequestFactory() {
            @Override
            public void cleanupFileIdIndex(ByteString volume, int batchSize, long start, ResultHandler handler) {
                try {
                    handler.succeed(context.cleanupFileIdIndex(volume, batchSize, start));
                } catch (ErrorResponseException e) {
                    handler.fail(e.getErrorResponse());
                }
            }

            @Override
            public void cleanupDirTreeIndex(ByteString volume, boolean deleteOrphaned, int batchSize, byte[] start,
                    ResultHandler handler) {
                try {
                    handler.succeed(context.cleanupDirTreeIndex(volume, deleteOrphaned, batchSize, start));
                } catch (ErrorResponseException e) {
                    handler.fail(e.getErrorResponse());
                }
            }
        };
        ProgressBase progress = new ProgressBase(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        List<String> calls = new ArrayList<>();
        // The task is expected to have run to the end by the time setListener returns: the only
        // recorded call is finish with a null message, and there is no abort.
        new CleanupVolumeTask(new BlobBackedTask(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .addRestrictToVolumes("v1").build(), ByteString.EMPTY, progress), metadata).setListener(new TaskListener() {
                    public void finish(String message) {
                        calls.add("finish " + message);
                    }

                    public void abort(String message) {
                        calls.add("abort " + message);
                    }
                });
        assertEquals(List.of("finish null"), calls);
        // the file, whose id row only links it to its directory entry, is kept
        List<SetQueryResponse> files = new ArrayList<>();
        // After the cleanup the placement check must still hand on the file, which shows its
        // link-only id row was kept.
        context.checkPlacements(VOLUME, 0, -1, 10, Collections.emptySet(), null,
                EnumSet.allOf(MRCMANAGEMENT$Condition.class), files);
        assertEquals(1, files.size());
        assertEquals(4, progress.getFilesProcessed());
        device.shutdown();
    }

    /**
     * Builds the test volume: one metadata device, the volume's root metadata, and a file "f"
     * committed in one isolated session. The device is stored in the field so the calling test can
     * shut it down.
     */
    private FileSystemContext volumeWithOneFile() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), null, null);
        devices.addDevice(1, device);
        ByteString uuid = VOLUME, root = ByteString.copyFromUtf8("root");
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, root, root, uuid, 0777, GlobalTypes$AccessControlList.getDefaultInstance(), Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(uuid, 1, false);
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            ByteString name = ByteString.copyFromUtf8("f");
            // The id comes from the session's sequence and is kept in fileId for the assertions.
            fileId = session.getNextSequence();
            // 0100644 is the POSIX mode of a regular file with permissions rw-r--r--.
            FileMetadataRecord file = FileMetadataRecord.createFile(uuid, uuid, List.of(1L), List.of(name), fileId,
                    1L, root, root, 0100644, 0, false, 0, 0, GlobalTypes$AccessControlList.getDefaultInstance());
            // null is passed where ReplicaSetCorrectionTest passes a FileEntry carrying a layout,
            // so this file is given no layout.
            session.updateFileAttributes(file, null, 1L, name);
            session.commit();
        }
        // The VolumeManager gets only its private metadataDevices field, set by reflection to the
        // devices built above. This is all the state these tests give it.
        VolumeManager volumes = (VolumeManager) CreateOrOpenTest.allocate(VolumeManager.class);
        Field field = VolumeManager.class.getDeclaredField("metadataDevices");
        field.setAccessible(true);
        field.set(volumes, devices);
        return new FileSystemContext(volumes, null, null, null, null);
    }
}
