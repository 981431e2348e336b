package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.ByteString;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.capability.StaticSharedSecretSource;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replica set changes of a file (addReplica, removeReplica) are stored, for a replicated first
 * segment (one stripe of three) and an erasure-coded 2+1 one.
 */
class ReplicaSetCorrectionTest {
    static final ByteString VOLUME = ByteString.copyFromUtf8("v1");
    static final long EC_OFFSET = 128L << 20;
    static final MRCDATAMODEL$StorageLayout EC = MRCDATAMODEL$StorageLayout.newBuilder().setReplicationFactor(1)
            .setDistribution(FILEDATAMODEL$DistributionSchema.newBuilder()
                    .setCodingMethod(FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON)
                    .setDataStripeCount(2).setCodeStripeCount(1)).build();

    @TempDir
    Path dir;
    ReplicaDevice device;
    long fileId;

    @AfterEach
    void shutdown() {
        device.shutdown();
    }

    @Test
    void removeReplicaSeesTheReplicaSetAddReplicaStored() throws Exception {
        FileSystemContext context = volumeWithOneFile();
        List<Object> answers = new ArrayList<>();
        ResultHandler handler = new ResultHandler() {
            public void handleResult(Object result) {
                answers.add(result);
            }

            public void accept(Object error) {
                throw new AssertionError(error);
            }
        };
        context.addReplica(VOLUME, fileId, 0, 0, 1, 14, handler);
        FILEDATAMODEL$ReplicaSet added = ((FILEDATAMODEL$FileStorageDescriptor) answers.get(0)).getFileLayout()
                .getSegment(0).getStripe(0);
        assertEquals(List.of(11L, 12L, 13L, 14L), added.getDeviceIdList());

        context.removeReplica(VOLUME, fileId, 0, 0, added.getVersion(), 11, false, handler);
        assertNull(answers.get(1));
        FILEDATAMODEL$ReplicaSet stored = context.fetchBatch(VOLUME, null, true, 10, false).getEntries().get(1)
                .getFileStorageDescriptor().getFileLayout().getSegment(0).getStripe(0);
        assertEquals(List.of(12L, 13L, 14L), stored.getDeviceIdList());
        assertEquals(added.getVersion() + 1, stored.getVersion());
    }

    /** A volume with one file: a replicated segment on 11-13, an EC 2+1 segment on 21, 22, 23. */
    private FileSystemContext volumeWithOneFile() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), (v, c) -> { }, null);
        devices.addDevice(1, device);
        ByteString root = ByteString.copyFromUtf8("root");
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), VOLUME,
                VOLUME), VOLUME, root, root, VOLUME, 0777, GlobalTypes$AccessControlList.getDefaultInstance(),
                Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(VOLUME, 1, false);
        MRCDATAMODEL$FileLayout layout = MRCDATAMODEL$FileLayout.newBuilder().setVersion(1)
                .addSegment(MRCDATAMODEL$Segment.newBuilder().setStartOffset(0).setLength(EC_OFFSET)
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(11).addDeviceId(12)
                                .addDeviceId(13)))
                .addSegment(MRCDATAMODEL$Segment.newBuilder().setStartOffset(EC_OFFSET).setLength(2 * EC_OFFSET)
                        .setStorageLayout(EC)
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(21))
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(22))
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(23)))
                .build();
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            ByteString name = ByteString.copyFromUtf8("f");
            fileId = session.getNextSequence();
            FileMetadataRecord file = FileMetadataRecord.createFile(VOLUME, VOLUME, List.of(1L), List.of(name), fileId,
                    1L, root, root, 0100644, 0, false, 0, 0, GlobalTypes$AccessControlList.getDefaultInstance());
            file.setStorageLayout(MRCDATAMODEL$StorageLayout.newBuilder().setReplicationFactor(3)
                    .setDistribution(FILEDATAMODEL$DistributionSchema.newBuilder()
                            .setCodingMethod(FILEDATAMODEL$DistributionSchema$CodingMethod.NONE)).build());
            session.updateFileAttributes(file, new FileEntry(fileId, layout), 1L, name);
            session.commit();
        }
        VolumeManager volumes = (VolumeManager) CreateOrOpenTest.allocate(VolumeManager.class);
        Field field = VolumeManager.class.getDeclaredField("metadataDevices");
        field.setAccessible(true);
        field.set(volumes, devices);
        return new FileSystemContext(volumes, new CapabilityIssuer(new StaticSharedSecretSource(new byte[] {1}), 60000),
                null, null, null);
    }
}
