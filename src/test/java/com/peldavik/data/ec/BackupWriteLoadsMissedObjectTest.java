/*
 * Sets up three devices (7, 8 and 9) sharing one client registry and uses device 7's replica-set
 * RPCs as primary. A first write of 'a' bytes reaches only the primary and device 8. A second
 * write of 'b' bytes goes to both backups and passes the first write's object version as the
 * version it expects. The test then reads object 0 on every device and checks both bytes and
 * version, so device 9 has to catch up during the second write. The helpers build the write and
 * its 4096-byte buffer.
 */
package com.peldavik.data.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup that missed a write (three devices of one data service) refuses the next write to the
 * object with a version mismatch, loads the object from the other replicas and then takes the
 * write: it ends with the primary's bytes and version.
 */
class BackupWriteLoadsMissedObjectTest {
    @Test
    void nextWriteBringsTheBackupUpToDate(@TempDir Path dir) throws Exception {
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
        // Device 8 then device 9, so subList(0, 1) below is device 8 alone.
        List<ConfigHelper> backups = Arrays.asList(new ConfigHelper(8, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                new ConfigHelper(9, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE));

        // The first write reaches the primary and device 8 only.
        ReusableBuffer firstData = data('a');
        BlockWriteData first = write(1, firstData);
        ReplicatedExtendTest.Answer missed = new ReplicatedExtendTest.Answer();
        // Device 9 is left out, so it lacks the first version when the second write arrives.
        primary.sendUpdate(files[0], true, backups.subList(0, 1), 2, first, -1, 0, -1, true, false, false, false,
                firstData, null, null, 0, missed, OperationContext.create());
        // The first write must be answered before the second is sent, or device 9 could see the
        // two out of order.
        missed.get();

        // The next write expects the first write's version on every backup, and every replica answers.
        ReusableBuffer secondData = data('b');
        BlockWriteData second = write(2, secondData);
        ReplicatedExtendTest.Answer written = new ReplicatedExtendTest.Answer();
        // first.getObjectVersion() is the version that the second write expects each backup to
        // hold.
        primary.sendUpdate(files[0], true, backups, 3, second, first.getObjectVersion(), 0, -1, true, false, false,
                false, secondData, null, null, 0, written, OperationContext.create());
        written.get();

        byte[] expected = new byte[4096];
        Arrays.fill(expected, (byte) 'b');
        // Loops over the primary as well as both backups, so device 9 has to end equal to the
        // others.
        for (int i = 0; i < 3; i++) {
            ObjectReadResult read = ReplicatedExtendTest.read(devices[i], files[i], 0);
            byte[] bytes = new byte[expected.length];
            read.getData().get(bytes, 0, bytes.length);
            assertArrayEquals(expected, bytes, "bytes on device " + (7 + i));
            assertEquals(second.getObjectVersion(), read.getObjectVersion(), "version on device " + (7 + i));
        }
    }

    /**
     * Block 0 of object 0 with block version (1L << 32) + count; count 2 gives 4294967298, one
     * above the first write's version.
     */
    private static BlockWriteData write(int count, ReusableBuffer data) throws Exception {
        return new BlockWriteData(0, Collections.singletonList(STORAGESERVICE$BlockMetadata.newBuilder()
                .setBlockNumber(0).setBlockVersion((1L << 32) + count).build()), ReplicatedExtendTest.FORMAT, data);
    }

    /**
     * Returns a 4096-byte buffer filled with fill and flipped, so a reader starts at position 0
     * and sees all 4096 bytes.
     */
    private static ReusableBuffer data(char fill) {
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) fill);
        ReusableBuffer data = BufferPool.allocate(bytes.length);
        data.put(bytes);
        data.flip();
        return data;
    }
}
