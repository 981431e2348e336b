/*
 * Applies one usage report to a fresh VolumeUsageCache and pushes the resulting changes into a
 * system-wide total and a usage snapshot. Both start empty, so the file count delta of 5 shows up
 * as 5 in the total and in the snapshot's entry for vol-1.
 */
package com.peldavik.registry.database.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$Usage;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The changes of a volume's usage reach the system total and the volume's cached entry. */
class UsageChangesTest {

    @Test
    void totalDeltaGoesToTheVolumesEntry() {
        ByteString volume = ByteString.copyFromUtf8("vol-1");
        UsageChanges changes = new VolumeUsageCache(volume).applyUsage(ACCOUNTINGDATAMODEL$VolumeUsage.newBuilder()
                .setTotalUsage(ACCOUNTINGDATAMODEL$Usage.newBuilder().setFileCount(5)).build());
        UsageTotals system = new UsageTotals(null);
        UsageSnapshot db = new UsageSnapshot();

        changes.computeChanges(volume, system, db, new HashMap<>(), new HashMap<>());

        assertEquals(5, system.fileCount);
        assertEquals(5, db.cache.get(volume).fileCount);
    }
}
