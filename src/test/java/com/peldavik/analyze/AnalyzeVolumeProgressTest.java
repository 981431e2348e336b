package com.peldavik.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import org.junit.jupiter.api.Test;

/** The report file an analyze task wrote is in the task state it reports to the registry. */
class AnalyzeVolumeProgressTest {

    @Test
    void theReportPathReachesTheReportedProgress() throws Exception {
        AnalyzeVolumeProgress progress = new AnalyzeVolumeProgress(MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance());
        progress.setReportPath("report-1.1.html");
        MAINTENANCEDATAMODEL$TaskProgress reported = MAINTENANCEDATAMODEL$TaskProgress.parseFrom(
                progress.buildProgress().build().toByteArray());
        assertEquals("report-1.1.html", reported.getAnalyzeVolumesProgress().getReportHtmlPath());
    }
}
