package com.peldavik.task.makedevice;

import com.peldavik.common.devices.Device;
import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.common.device.WorkflowRunner;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceProgress$Step;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings;

/**
 * Implements the make device task.
 */
public class MakeDeviceTask implements TaskExecutor2 {
    private final static String failureMessageFormat = "Failed to format device %s on server %s (reason: %s). In order to retry," +
            " please execute a 'sudo wipefs -a %s'.";

    private final TaskContext taskContext;
    private final String serverName;
    private final String taskName;
    private TaskListener listener;
    private WorkflowRunner workflow;
    private Device device;

    public MakeDeviceTask(TaskContext taskContext, String serverName) {
        this.taskContext = taskContext;
        this.serverName = serverName;

        MAINTENANCEDATAMODEL$MakeDeviceSettings settings =
                taskContext.getTaskDescriptor()
                        .getMakeDeviceSettings();

        device = new Device(settings.getDevicePath());
        taskName = "makedevice/" + taskContext.getTaskDescriptor()
                .getTaskId();
        workflow = new WorkflowRunner(taskName, new MakeDeviceSteps(settings, device));
    }

    @Override
    public void setListener(TaskListener listener) {
        this.listener = listener;
        device.inspect();

        if (device.hasInspectionError()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "%s: workflow failed since device %s cannot be inspected: %s",
                    taskName, device.getDeviceName(), device.getInspectionError());
            listener.finish(device.getInspectionError());
            return;
        }

        // only format non peldavik devices
        // let user know if the device is a peldavik-device
        if (!device.isEmpty()) {
            if (device.hasLabel(DeviceInspector.getPeldavikLabel())) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "%s: the device %s is already a Peldavik device, finishing the task",
                        taskName, device.getDeviceName());
                listener.finish(null);
                return;
            }
            String errorMessage = buildFailureMessage(taskName + ": task was started for non-empty device " + device.getDeviceName(),
                    device.getDeviceName(), serverName);
            Logging.logMessage(Logging.LEVEL_ERROR, this, errorMessage);
            listener.finish(errorMessage);
            return;
        }

        ((MakeDeviceTaskProgress) taskContext.getProgress())
                .setMakeDeviceTask(this);
        if (workflow.isFinished()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "%s: workflow for %s finished %s",
                    taskName ,device.getDeviceName(), workflow.getErrorMessage());
            listener.finish(formatErrorMessage(workflow.getErrorMessage()));
        }
    }

    @Override
    public String describe(boolean runsOnMaster) {
        return workflow.getStatus();
    }

    @Override
    public void close() {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "Stopping MAKE_DEVICE task. Make sure to wipefs -a %s before starting another make device attempt.",
            taskContext.getTaskDescriptor().getMakeDeviceSettings().getDevicePath());
    }

    public MAINTENANCEDATAMODEL$MakeDeviceProgress$Builder getMakeDeviceProgress() {
        MAINTENANCEDATAMODEL$MakeDeviceProgress$Builder info = MAINTENANCEDATAMODEL$MakeDeviceProgress.newBuilder();
        if (workflow.isFinished()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "%s: workflow for %s finished %s",
                    taskName ,device.getDeviceName(), workflow.getErrorMessage());
            listener.finish(formatErrorMessage(workflow.getErrorMessage()));
        }
        info.setStatus(workflow.getStatus())
                .setStep(MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.forNumber(workflow.getCurrentStep()));
        return info;
    }

    private String formatErrorMessage(String errorMessage) {
        if (errorMessage == null) return null;
        return buildFailureMessage(errorMessage, device.getDeviceName(), serverName);
    }

    private static String buildFailureMessage(String errorMessage, String deviceName, String serverName) {
        return String.format(failureMessageFormat, deviceName, serverName, errorMessage, deviceName);
    }
}
