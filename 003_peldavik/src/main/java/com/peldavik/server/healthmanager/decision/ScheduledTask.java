package com.peldavik.server.healthmanager.decision;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;

import java.util.concurrent.TimeUnit;

/**
 * A task the health manager decided to start, with the reason recorded in its audit events. The
 * constants are the priorities the health manager gives its tasks, on the scale of task priorities
 * (-40 very low to 40 very high); a higher value runs first.
 */
public class ScheduledTask {
    public static final IntegerConstant MAX_PRIORITY = new IntegerConstant("healthManager.priority.max", 40);
    public static final IntegerConstant CATCH_UP_PRIORITY = new IntegerConstant("healthManager.priority.catchUp", 30);
    public static final IntegerConstant CHECK_FILES_PRIORITY =
            new IntegerConstant("healthManager.priority.checkFiles", 20);
    public static final IntegerConstant DEFAULT_PRIORITY = new IntegerConstant("healthManager.priority.default", 0);
    public static final IntegerConstant ERASURE_PRIORITY = new IntegerConstant("healthManager.priority.erasure", 10);
    public static final IntegerConstant CLEANUP_PRIORITY = new IntegerConstant("healthManager.priority.cleanup", -10);
    public static final IntegerConstant FSTRIM_PRIORITY = new IntegerConstant("healthManager.priority.fstrim", -20);
    /** Extra time a service may take to report before the health manager treats it as silent. */
    public static final TimeConstant reportGrace = new TimeConstant("healthManager.reportGrace", 60, TimeUnit.SECONDS);

    private final MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor;
    private final String auditDetails;

    public ScheduledTask(MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor, String auditDetails) {
        this.taskDescriptor = taskDescriptor;
        this.auditDetails = auditDetails;
    }

    public MAINTENANCEDATAMODEL$TaskDescriptor getTaskDescriptor() {
        return taskDescriptor;
    }

    public String getAuditDetails() {
        return auditDetails;
    }

    @Override
    public String toString() {
        return taskDescriptor.getTaskType() + " " + taskDescriptor.getRestrictToVolumesList()
                + taskDescriptor.getRestrictToDevicesList() + ": " + auditDetails;
    }
}
