/*
 * Records three placement statuses, builds the progress message, and checks how
 * ReplicationFactorReporter counts replication factor updates and failed files from it.
 */
package com.peldavik.maintenance.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.maintenance.progress.PlacementProgress;
import com.peldavik.maintenance.progress.ProgressStatus;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PlacementProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import org.junit.jupiter.api.Test;

/** The replication factor updates and failures a copy task reports, as its placement progress counts them. */
class ReplicationFactorReporterTest {

    @Test
    void countsPlacedFilesAndTheFailedOnes() {
        PlacementProgress progress = new PlacementProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        // Of these three statuses, the reporter counts two as replication factor updates and one
        // as a failed file.
        progress.setStatus(ProgressStatus.OK);
        progress.setStatus(ProgressStatus.REPLICA_SET_POLICY_MISMATCH);
        progress.setStatus(ProgressStatus.LOST);
        // The reporter reads only the built placement progress message, not the PlacementProgress
        // object.
        MAINTENANCEDATAMODEL$PlacementProgress placement = progress.build().getPlacementProgress();

        ReplicationFactorReporter reporter = new ReplicationFactorReporter();
        assertEquals(2, reporter.countReplicationFactorUpdates(placement));
        assertEquals(1, reporter.countFailedFiles(placement));
    }
}
