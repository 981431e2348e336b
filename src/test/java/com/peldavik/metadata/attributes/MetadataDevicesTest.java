/*
 * Creates a volume's root metadata on a fresh metadata device and assigns the volume through
 * MetadataDevices. The volume's snapshot list is then expected to be readable, and empty, straight
 * after assignment.
 */
package com.peldavik.metadata.attributes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A volume opened on a device answers snapshot questions at once (the snapshot index is loaded and active). */
class MetadataDevicesTest {
    @TempDir
    Path dir;

    @Test
    void openedVolumeHasItsSnapshotIndex() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        // A fresh metadata device with id 1, whose files go to the test's temporary directory.
        ReplicaDevice device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), null, null);
        devices.addDevice(1, device);
        ByteString uuid = ByteString.copyFromUtf8("v1");
        // The root metadata is written before assignVolume opens the volume, in the same order as
        // the other tests here. It gets mode 0777 and the default ACL.
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, ByteString.copyFromUtf8("root"), ByteString.copyFromUtf8("root"), uuid, 0777,
                GlobalTypes$AccessControlList.getDefaultInstance(), Collections.singleton(1L));
        // Assigns the volume to device 1, the one added above. The store it returns is what the
        // assertion inspects.
        VolumeMetadataStore volume = devices.assignVolume(uuid, 1, false);
        // the assigned volume's snapshot index is ready to read
        assertTrue(volume.getVolume().getSnapshots().isEmpty());
        device.shutdown();
    }
}
