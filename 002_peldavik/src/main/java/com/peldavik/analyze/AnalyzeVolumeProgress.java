/*
 * Keeps a volume analysis task's progress: the inherited volume progress plus an analyze-volumes
 * section, copied from the stored progress and reattached on every build so a report path set
 * later appears in each snapshot.
 */
package com.peldavik.analyze;

import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

public class AnalyzeVolumeProgress extends VolumeContext {
    private final MAINTENANCEDATAMODEL$AnalyzeVolumesProgress$Builder progressBuilder;

    public AnalyzeVolumeProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
        progressBuilder = progress.getAnalyzeVolumesProgress().toBuilder();
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder buildProgress() {
        return super.buildProgress()
                .setAnalyzeVolumesProgress(progressBuilder);
    }

    /**
     * Synchronized with buildProgress so a snapshot sees the path either before or after the
     * change.
     */
    public synchronized void setReportPath(String result) {
        progressBuilder.setReportHtmlPath(result);
    }
}
