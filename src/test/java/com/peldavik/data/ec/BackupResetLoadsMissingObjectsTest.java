/*
 * Runs two three-device replication scenarios in one process (devices 7, 8 and 9 sharing one
 * client registry) and drives device 7's replica-set RPCs directly as primary. In each test, a
 * primary write reaches a chosen set of backups, and a forced backup reset is then sent to device
 * 9 alone. After the reset, the test inspects device 9's stored state: the object data in one case
 * and the file size in the other. The device's private replication stage is reached through
 * reflection.
 */
package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup that missed a write (three devices of one data service) gets the object when the
 * primary resets it with the object listed as missing: it is loaded from the other replicas.
 */
class BackupResetLoadsMissingObjectsTest {
    @Test
    void resetLoadsTheMissingObject(@TempDir Path dir) throws Exception {
        // Starts the system clock before any device is built.
        TimeSync.startSystemClock();
        // One registry is passed to all three devices, so a replication call from one device can
        // find the others.
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        StorageDevice[] devices = new StorageDevice[3];
        CapabilityRequest[] files = new CapabilityRequest[3];
        FILEDATAMODEL$ReplicaSet replicaSet = FILEDATAMODEL$ReplicaSet.newBuilder()
                .addDeviceId(7).addDeviceId(8).addDeviceId(9).setVersion(1).build();
        // Device 7 + i stores under its own directory d0, d1 or d2; files[i] is that device's open
        // file, with the same replica set for all three.
        for (int i = 0; i < 3; i++) {
            devices[i] = ReplicatedExtendTest.device(7 + i, dir.resolve("d" + i), clients);
            files[i] = ReplicatedExtendTest.file(7 + i, replicaSet);
        }
        // `replicationStage` is private, so reflection is the only way here to reach the
        // replica-set RPCs of device 7, which acts as the primary.
        Field stage = StorageDevice.class.getDeclaredField("replicationStage");
        stage.setAccessible(true);
        ReplicationRpcs primary = ((ReplicationStage) stage.get(devices[0])).getReplicaSet();
        ConfigHelper missed = new ConfigHelper(9, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);

        // The write reaches the primary and device 8 only.
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 'y');
        ReusableBuffer data = BufferPool.allocate(bytes.length);
        data.put(bytes);
        data.flip();
        // Block 0 of object 0, whose block version is (1L << 32) + 1 = 4294967297.
        BlockWriteData write = new BlockWriteData(0, Collections.singletonList(STORAGESERVICE$BlockMetadata.newBuilder()
                .setBlockNumber(0).setBlockVersion((1L << 32) + 1).build()), ReplicatedExtendTest.FORMAT, data);
        ReplicatedExtendTest.Answer written = new ReplicatedExtendTest.Answer();
        // The backup list names device 8 only, so device 9 never receives this write.
        primary.sendUpdate(files[0], true, Collections.singletonList(
                new ConfigHelper(8, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE)), 2, write, -1, 0, -1, true, false,
                false, false, data, null, null, 0, written, OperationContext.create());
        // Waits for the write to be answered before the reset, so the primary and device 8 already
        // hold the object that device 9 is missing.
        written.get();

        ReplicatedExtendTest.Answer reset = new ReplicatedExtendTest.Answer();
        // The reset goes to device 9 only and lists object 0 with the write's object version as
        // missing.
        primary.sendForceBackupReset(files[0], Collections.singletonList(missed), 1,
                STORAGESERVICEREPLICATION$BackupResetState.newBuilder().addMissingObjects(
                        STORAGESERVICEREPLICATION$ObjectVersion.newBuilder().setObjectNumber(0)
                                .setObjectVersion(write.getObjectVersion())).build(),
                reset, OperationContext.create());
        // get returning means the reset has been answered, so device 9 holds the loaded object
        // before it is read.
        reset.get();

        byte[] read = new byte[bytes.length];
        // Reads object 0 from device 9's own file, the replica that was skipped.
        ReplicatedExtendTest.read(devices[2], files[2], 0).getData().get(read, 0, read.length);
        assertArrayEquals(bytes, read);
    }

    /** A backup reset whose truncate log holds a truncate to 0 the backup missed leaves it no data. */
    @Test
    void resetCarriesOutAMissedTruncate(@TempDir Path dir) throws Exception {
        TimeSync.startSystemClock();
        ReplicationClientRegistry clients = new ReplicationClientRegistry(null);
        StorageDevice[] devices = new StorageDevice[3];
        CapabilityRequest[] files = new CapabilityRequest[3];
        FILEDATAMODEL$ReplicaSet replicaSet = FILEDATAMODEL$ReplicaSet.newBuilder()
                .addDeviceId(7).addDeviceId(8).addDeviceId(9).setVersion(1).build();
        for (int i = 0; i < 3; i++) {
            devices[i] = ReplicatedExtendTest.device(7 + i, dir.resolve("d" + i), clients);
            files[i] = ReplicatedExtendTest.file(7 + i, replicaSet);
        }
        Field stage = StorageDevice.class.getDeclaredField("replicationStage");
        stage.setAccessible(true);
        ReplicationRpcs primary = ((ReplicationStage) stage.get(devices[0])).getReplicaSet();

        // Zero-filled data: this test checks only the file size, not the bytes.
        ReusableBuffer data = BufferPool.allocate(4096);
        data.put(new byte[4096]);
        data.flip();
        BlockWriteData write = new BlockWriteData(0, Collections.singletonList(STORAGESERVICE$BlockMetadata.newBuilder()
                .setBlockNumber(0).setBlockVersion((1L << 32) + 1).build()), ReplicatedExtendTest.FORMAT, data);
        ReplicatedExtendTest.Answer written = new ReplicatedExtendTest.Answer();
        // Both backups get this write, so device 9 holds the object before the reset.
        primary.sendUpdate(files[0], true, Arrays.asList(new ConfigHelper(8, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                new ConfigHelper(9, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE)), 2, write, -1, 0, -1, true, false,
                false, false, data, null, null, 0, written, OperationContext.create());
        written.get();

        ReplicatedExtendTest.Answer reset = new ReplicatedExtendTest.Answer();
        // The truncate log holds one record (version (2L << 32) + 1 = 8589934593, epoch 1, size 0,
        // last object -1) that was never sent to device 9 as an operation, so only the reset can
        // carry it out.
        primary.sendForceBackupReset(files[0], Collections.singletonList(
                new ConfigHelper(9, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE)), 1,
                STORAGESERVICEREPLICATION$BackupResetState.newBuilder().setTruncateEpoch(1).addTruncateLog(
                        STORAGESERVICEREPLICATION$TruncateRecord.newBuilder().setVersion((2L << 32) + 1)
                                .setTruncateEpoch(1).setFileSizeInBytes(0).setLastObjectNumber(-1)).build(),
                reset, OperationContext.create());
        reset.get();

        // A size of 0 on device 9 means the logged truncate was applied during the reset.
        assertEquals(0, ReplicatedExtendTest.state(devices[2], files[2], 0).getFileSize().getSizeInBytes());
    }
}
