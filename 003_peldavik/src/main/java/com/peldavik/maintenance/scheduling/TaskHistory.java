package com.peldavik.maintenance.scheduling;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.foundation.TimeSync;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.util.IsoTimestamp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * The tasks that ended recently, newest first, for the task history page. Entries leave when
 * there are more than the maximum, or once they are older than the audit log keeps its entries.
 */
public class TaskHistory {
    static final IntegerConstant maxEntries = new IntegerConstant("maintenance.taskHistory.maxEntries", 1000);

    private final SystemConfigurationService configuration;
    private final Deque<Entry> entries = new ArrayDeque<>();

    public TaskHistory(SystemConfigurationService configuration) {
        this.configuration = configuration;
    }

    /** Records a task that ended. */
    public synchronized void record(MaintenanceTask task) {
        entries.addFirst(new Entry(TimeSync.getMillis(), task.getKey().toString(), task.getTaskType().toString(),
                task.getTaskState().toString(), MaintenanceTask.describeTarget(task.getProto()),
                task.getTaskProgress().getErrorMessage()));
        while (entries.size() > Math.max(1, maxEntries.get())) {
            entries.removeLast();
        }
        expire(TimeSync.getMillis());
    }

    /** Drops the entries older than the audit log's retention (none if it keeps entries forever). */
    synchronized void expire(long nowMs) {
        long retentionMs = configuration == null ? 0
                : configuration.getAuditLogConfiguration().getPurgeEntriesAfterHours() * 3600_000L;
        if (retentionMs <= 0) {
            return;
        }
        for (Iterator<Entry> it = entries.descendingIterator(); it.hasNext(); ) {
            if (it.next().endedMs + retentionMs >= nowMs) {
                break;
            }
            it.remove();
        }
    }

    public synchronized int size() {
        return entries.size();
    }

    /** One ended task per line, newest first. */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (Entry entry : entries) {
            sb.append(entry).append('\n');
        }
        return sb.toString();
    }

    private static final class Entry {
        final long endedMs;
        final String taskId;
        final String type;
        final String state;
        final String target;
        final String error;

        Entry(long endedMs, String taskId, String type, String state, String target, String error) {
            this.endedMs = endedMs;
            this.taskId = taskId;
            this.type = type;
            this.state = state;
            this.target = target;
            this.error = error;
        }

        @Override
        public String toString() {
            return IsoTimestamp.getIsoTimestamp(endedMs) + " " + taskId + " " + type + " " + state + " " + target
                    + (error == null || error.isEmpty() ? "" : " (" + error + ")");
        }
    }
}
