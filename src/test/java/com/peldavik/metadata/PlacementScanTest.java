package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList;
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

/** The placement scan the scrub walks hands on a volume's files, whose id index rows only link the file id. */
class PlacementScanTest {
    @TempDir
    Path dir;

    @Test
    void scanHandsOnFilesWithLinkOnlyIdRows() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        ReplicaDevice device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), null, null);
        devices.addDevice(1, device);
        ByteString uuid = ByteString.copyFromUtf8("v1"), root = ByteString.copyFromUtf8("root");
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, root, root, uuid, 0777, GlobalTypes$AccessControlList.getDefaultInstance(), Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(uuid, 1, false);
        long fileId;
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            ByteString name = ByteString.copyFromUtf8("f");
            fileId = session.getNextSequence();
            FileMetadataRecord file = FileMetadataRecord.createFile(uuid, uuid, List.of(1L), List.of(name), fileId,
                    1L, root, root, 0100644, 0, false, 0, 0, GlobalTypes$AccessControlList.getDefaultInstance());
            session.updateFileAttributes(file, null, 1L, name);
            session.commit();
        }
        VolumeManager volumes = (VolumeManager) CreateOrOpenTest.allocate(VolumeManager.class);
        Field field = VolumeManager.class.getDeclaredField("metadataDevices");
        field.setAccessible(true);
        field.set(volumes, devices);

        List<SetQueryResponse> files = new ArrayList<>();
        long last = new FileSystemContext(volumes, null, null, null, null).checkPlacements(uuid, 0, -1, 10,
                Collections.emptySet(), null, EnumSet.allOf(MRCMANAGEMENT$Condition.class), files);
        // the root directory is left out, the file is handed on
        assertEquals(1, files.size());
        assertEquals(fileId, files.get(0).getFileId());
        assertEquals(fileId, last);
        device.shutdown();
    }
}
