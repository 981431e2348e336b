/*
 * Tests two rules of the copy-files task: how copy errors reported to a CopyFilesTaskProgress are
 * listed, counted and passed on to a per-file outcome, with and without truncation, and how
 * FileLayoutChecker classifies a job between two volumes. The error test feeds numbered errors
 * through one recorder and then reads the built progress proto back to compare the listed entries
 * with the total counter.
 */
package com.peldavik.copyfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.copyfiles2.FileAction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import org.junit.jupiter.api.Test;

class CopyFilesRulesTest {

    /**
     * Counts how many reported errors let their file go on (onSuccess) and how many fail it
     * (onFailure), so a test can compare those counts with what the progress recorded.
     */
    static class Outcome extends ResultHandler<Object, Object> {
        int succeeded;
        int failed;

        @Override
        public void onSuccess(Object result) {
            succeeded++;
        }

        @Override
        public void onFailure(Object error) {
            failed++;
        }
    }

    /**
     * Reports `times` errors for the distinct paths "/f0", "/f1" and so on, all through one
     * recorder bound to the progress and one outcome, so the counters add up across the calls.
     */
    private static void report(CopyFilesTaskProgress progress, int times, Outcome outcome) {
        CopyErrorRecorder recorder = new CopyErrorRecorder(progress);
        for (int i = 0; i < times; i++) {
            progress.reportError(progress.copyErrors, recorder, FileType.FILE, "/f" + i, "broken", outcome);
        }
    }

    @Test
    void errorsAreListedUpToTheLimitThenOnlyCounted() {
        // Without truncation the error that fills the list fails the file, and so does every later one.
        CopyFilesTaskProgress strict = new CopyFilesTaskProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance(), false, false);
        Outcome outcome = new Outcome();
        report(strict, 102, outcome);
        // Traced for 102 errors: the first 99 go on, the 100th fills the 100-entry list and fails,
        // and the 101st and 102nd fail too, which gives 99 and 3.
        assertEquals(99, outcome.succeeded);
        assertEquals(3, outcome.failed);
        MAINTENANCEDATAMODEL$CopyFilesProgress built = strict.toProgressBuilder().getCopyFilesProgress();
        assertEquals(100, built.getFileWithCopyErrorCount());
        // The listed entries stop at 100 while the total still counts every one of the 102 files.
        assertEquals(102, built.getFilesWithCopyErrors());
        assertEquals("/f0: broken", built.getFileWithCopyError(0));

        // With truncation every file goes on; the 101st entry is marked as the last one listed.
        CopyFilesTaskProgress truncating = new CopyFilesTaskProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance(), true, false);
        outcome = new Outcome();
        report(truncating, 103, outcome);
        // All 103 files go on; the list holds 101 entries, indexes 0 to 100, and the 102nd and
        // 103rd errors are only counted.
        assertEquals(103, outcome.succeeded);
        built = truncating.toProgressBuilder().getCopyFilesProgress();
        assertEquals(101, built.getFileWithCopyErrorCount());
        assertTrue(built.getFileWithCopyError(100).endsWith("IS THE LAST ERROR THAT WILL BE LISTED"));
        assertEquals(103, built.getFilesWithCopyErrors());
    }

    @Test
    void onlyRecodeJobsCheckTheLayout() throws Exception {
        MAINTENANCEDATAMODEL$CopyFilesSettings$Job job = MAINTENANCEDATAMODEL$CopyFilesSettings$Job.newBuilder()
                .setSource(location("src", "/a"))
                .setDestination(location("dst", "/b"))
                .build();
        // A copy between two volumes copies every file unchanged, without looking up the volume.
        assertEquals(FileAction.COPY, new FileLayoutChecker(null, null, null, job).matchLayout(null));
    }

    /**
     * Builds a location on the Peldavik volume and path; the two locations differ in volume, "src"
     * against "dst".
     */
    private static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location location(String volume, String path) {
        return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location.newBuilder()
                .setPeldavik(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik.newBuilder()
                        .setVolume(volume).setPath(path))
                .build();
    }
}
