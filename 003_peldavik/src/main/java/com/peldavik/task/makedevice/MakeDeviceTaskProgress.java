package com.peldavik.task.makedevice;

import com.peldavik.task.progress.BaseTaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

public class MakeDeviceTaskProgress extends BaseTaskProgress {
    private MakeDeviceTask makeDeviceTask;

    public MakeDeviceTaskProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }

    public void setMakeDeviceTask(MakeDeviceTask makeDeviceTask) {
        assert makeDeviceTask != null;
        assert this.makeDeviceTask == null;
        this.makeDeviceTask = makeDeviceTask;
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder buildProgress() {
        MAINTENANCEDATAMODEL$TaskProgress$Builder taskProgress = super.buildProgress();
        if (makeDeviceTask != null) {
            taskProgress.setMakeDeviceProgress(makeDeviceTask.getMakeDeviceProgress());
        }
        return taskProgress;
    }
}
