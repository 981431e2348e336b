/*
 * Checks that an open file whose only events are taking and giving back a reference still counts
 * as idle for the purge. The test builds one open file for device 8 of a two-device replica set
 * and records its last-access time. It then takes and closes a location reference a few
 * milliseconds later, and asks `OpenFileTable.isPurgeable` with every clock argument set just past
 * that recorded time.
 */
package com.peldavik.data.capability;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.replication2.FileState;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * An open file that only lease events reach (a reference taken and given back) is idle: the purge
 * closes it, so the lease of a replica that left its replica set is no longer renewed.
 */
class OpenFilePurgeTest {

    @Test
    void referenceAloneIsNoAccess() throws Exception {
        Counter2[] counters = new Counter2[FileState.values().length];
        // One counter per `FileState` value, so every state the file can enter has a counter to
        // update.
        Arrays.setAll(counters, i -> new Metric2("/test/files", Metrics$MetricDescription$Unit.NO_UNIT, "").withLabel(""));
        CapabilityRequest file = new CapabilityRequest(counters, null, ByteString.copyFromUtf8("vol:2#0"),
                new ConfigHelper(8, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), FILEDATAMODEL$OnDiskFormat.newBuilder()
                        .setBlockSizeBytes(4096).setObjectSizeBytes(131072)
                        .setPersistentFormat(FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH).build(),
                FILEDATAMODEL$ReplicaSet.newBuilder().addDeviceId(8).addDeviceId(5).setVersion(2).build(), false, 100,
                false);
        // Read before the reference is taken, so it is the last access the file had from its
        // construction.
        long idleSince = file.getLastAccess();
        file.markForDeletion();
        // Puts the reference at least 5 ms after idleSince; had taking it counted as an access,
        // the last access would lie past the now used below.
        Thread.sleep(5);

        // The reference is taken and given back at once, which is the only lease event the file
        // sees.
        file.getLocation(false).close();

        long now = idleSince + 1;
        // All five time arguments are the same instant, idleSince + 1, which is still earlier than
        // the reference.
        assertTrue(OpenFileTable.isPurgeable(file, now, now, now, now, now));
    }
}
