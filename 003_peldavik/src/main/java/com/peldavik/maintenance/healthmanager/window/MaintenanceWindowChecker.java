package com.peldavik.maintenance.healthmanager.window;

import com.peldavik.constants.StringConstant;
import com.peldavik.core.model.TaskEntity;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$MaintenanceWindowState;
import com.peldavik.proto.HEALTHMANAGER$MaintenanceWindowState$Builder;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The maintenance window: the times of day in which the health manager may run the tasks its
 * policies restrict to it (rebalancing, fstrim). The window is a comma-separated list of local
 * time ranges "HH:MM-HH:MM"; a range may wrap past midnight ("22:00-06:00"). Without a window
 * every time is inside it.
 */
public final class MaintenanceWindowChecker {

    private static final StringConstant maintenanceWindow =
            new StringConstant("healthManager.maintenanceWindow", "");

    private MaintenanceWindowChecker() {
    }

    /**
     * Whether a health manager task may run now: tasks of a policy restricted to the maintenance
     * window only inside it, all others always.
     */
    public static boolean isInMaintenanceWindow(TaskEntity task,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        return !isRestricted(task, config) || isInWindow(LocalTime.now(), maintenanceWindow.get());
    }

    /** Whether now lies outside the maintenance window (never, when no window is defined). */
    public static boolean isOutsideMaintenanceWindow(
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        return !isInWindow(LocalTime.now(), maintenanceWindow.get());
    }

    /** Whether now lies in the maintenance window, and when that next changes (unset if it never does). */
    public static HEALTHMANAGER$MaintenanceWindowState getNextMaintenanceWindowState(
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        return windowState(ZonedDateTime.now(), maintenanceWindow.get());
    }

    static HEALTHMANAGER$MaintenanceWindowState windowState(ZonedDateTime now, String window) {
        boolean inside = isInWindow(now.toLocalTime(), window);
        long nextChangeMs = Long.MAX_VALUE;
        // The state can only change at a range boundary: the first one ahead whose state differs.
        for (LocalTime[] range : parse(window)) {
            for (LocalTime boundary : range) {
                ZonedDateTime at = now.with(boundary);
                if (!at.isAfter(now)) {
                    at = at.plusDays(1);
                }
                if (isInWindow(boundary, window) != inside) {
                    nextChangeMs = Math.min(nextChangeMs, at.toInstant().toEpochMilli());
                }
            }
        }
        HEALTHMANAGER$MaintenanceWindowState$Builder state =
                HEALTHMANAGER$MaintenanceWindowState.newBuilder().setInMaintenanceWindow(inside);
        if (nextChangeMs != Long.MAX_VALUE) {
            state.setNextChangeTimestampMs(nextChangeMs);
        }
        return state.build();
    }

    private static boolean isRestricted(TaskEntity task,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        switch (task.getTaskType()) {
            case REBALANCE_DATA_DEVICES:
            case REBALANCE_DATA_DEVICE:
                return config.getRebalanceDataPolicy().getRestrictToMaintenanceWindow();
            case FSTRIM:
            case FSTRIM_DEVICE:
                return config.getFstrimPolicy().getRestrictToMaintenanceWindow();
            default:
                return false;
        }
    }

    /** Whether the time lies in one of the window's ranges; an empty window holds every time. */
    static boolean isInWindow(LocalTime time, String window) {
        List<LocalTime[]> ranges = parse(window);
        if (ranges.isEmpty()) {
            return true;
        }
        for (LocalTime[] range : ranges) {
            LocalTime begin = range[0];
            LocalTime end = range[1];
            boolean inside = begin.isBefore(end)
                    ? !time.isBefore(begin) && time.isBefore(end)
                    // Wraps past midnight, or begin == end: the whole day.
                    : !time.isBefore(begin) || time.isBefore(end);
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /** The ranges of a window text; an unparsable range is an error of the configuration. */
    static List<LocalTime[]> parse(String window) {
        List<LocalTime[]> ranges = new ArrayList<>();
        if (window == null || window.trim().isEmpty()) {
            return ranges;
        }
        for (String range : window.split(",")) {
            String[] bounds = range.trim().split("-");
            if (bounds.length != 2) {
                throw new IllegalArgumentException("Invalid maintenance window range: " + range);
            }
            ranges.add(new LocalTime[] {parseTime(bounds[0]), parseTime(bounds[1])});
        }
        return ranges;
    }

    private static LocalTime parseTime(String text) {
        String t = text.trim();
        // "24:00" ends a range at midnight.
        return "24:00".equals(t) ? LocalTime.MIDNIGHT : LocalTime.parse(t);
    }
}
