/*
 * Opens a volume on a metadata device in a temporary directory, confirms that no checkpoint exists
 * yet, triggers one through resetSequence, and polls the directory tree until a finished
 * checkpoint appears. checkpoints() counts only directories named as digits, a dot and digits that
 * already hold their .header file, so a checkpoint still being written is not counted.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A triggered checkpoint of a volume writes the checkpoint directory "<epoch>.<seq>" of its database. */
class VolumeCheckpointTest {
    @TempDir
    Path dir;

    @Test
    void triggeredCheckpointIsWritten() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        ReplicaDevice device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), (v, c) -> { }, null);
        // Initialised before addDevice, unlike the other tests in this package that build a device
        // the same way.
        device.getDatabaseHandle().initialize();
        devices.addDevice(1, device);
        ByteString uuid = ByteString.copyFromUtf8("v1"), root = ByteString.copyFromUtf8("root");
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, root, root, uuid, 0777, GlobalTypes$AccessControlList.getDefaultInstance(), Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(uuid, 1, false);
        // The count must still be 0 after the volume is assigned, so the checkpoint found later
        // comes from the trigger.
        assertEquals(0, checkpoints());

        // what VolumeManager.checkpointVolume (triggerVolumeCheckpoint) runs; the checkpointer writes it
        volume.resetSequence();
        // Polls up to 100 times at 100 ms, about 10 s at most, and stops as soon as one checkpoint
        // is counted.
        for (int i = 0; i < 100 && checkpoints() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, checkpoints());
    }

    private long checkpoints() throws Exception {
        // Files.walk reports I/O errors met during the traversal as an UncheckedIOException thrown
        // from the stream. The catch turns that into a count of 0, so the polling loop simply
        // tries again.
        try (Stream<Path> files = Files.walk(dir)) {
            // a checkpoint is complete once its header is written (CheckpointFiles.writeHeader, the last file)
            return files.filter(p -> Files.isDirectory(p) && p.getFileName().toString().matches("\\d+\\.\\d+")
                    && Files.exists(p.resolve(".header"))).count();
        } catch (UncheckedIOException e) {
            return 0; // a file of the running checkpoint went away while the tree was walked
        }
    }
}
