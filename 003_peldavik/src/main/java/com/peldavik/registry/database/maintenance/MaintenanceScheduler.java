/*
 * Runs maintenance passes on a fixed delay while this registry is active and stops them when it is
 * not. Each pass first updates the schedule, then scans every stored task. The scan records newly
 * ended tasks in the history once and sorts task ids into one list per handler. Each handler then
 * gets its list in chunks of at most the batch size.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskId;
import com.peldavik.maintenance.scheduling.TaskHistory;
import com.peldavik.registry.database.DatabaseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the maintenance tasks while this registry is primary: each pass schedules the queued
 * tasks, then hands the stored tasks, in batches, to the handler that matches them (start,
 * update, stop, garbage collection). Tasks that ended are recorded in the task history.
 */
public class MaintenanceScheduler implements DatabaseListener {
    private static final TimeConstant passInterval =
            new TimeConstant("registry.maintenance.schedulerInterval", 5L, TimeUnit.SECONDS);
    private static final IntegerConstant batchSize =
            new IntegerConstant("registry.maintenance.handlerBatchSize", 100);

    private final TaskStore taskStore;
    private final TaskHistory taskHistory;
    private final TaskScheduler scheduler;
    private final List<TaskHandler> handlers = new ArrayList<>();
    private final ScheduledExecutorService executor;
    /** The ended tasks already recorded in the history. */
    private final Set<TaskId> recorded = new HashSet<>();
    /**
     * The scheduled pass job while active, null otherwise. It is only changed inside the
     * synchronized onActiveChanged.
     */
    private ScheduledFuture<?> passes;

    public MaintenanceScheduler(TaskStore taskStore, TaskHistory taskHistory, StartTaskHandler startHandler,
            UpdateTaskHandler updateHandler, StopTaskHandler stopHandler, TaskScheduler scheduler,
            ScheduledExecutorService executor) {
        this.taskStore = taskStore;
        this.taskHistory = taskHistory;
        this.scheduler = scheduler;
        this.executor = executor;
        handlers.add(startHandler);
        handlers.add(updateHandler);
        handlers.add(stopHandler);
        handlers.add(new GarbageCollectTaskHandler());
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public synchronized void onActiveChanged(boolean isActive) {
        if (isActive && passes == null) {
            // A zero initial delay runs the first pass at once. With a fixed delay, the next pass
            // starts one interval after the previous one ends, so passes of this job do not
            // overlap.
            passes = executor.scheduleWithFixedDelay(this::runPass, 0, passInterval.getInMs(),
                    TimeUnit.MILLISECONDS);
        } else if (!isActive && passes != null) {
            // Passing false lets a pass already running finish instead of interrupting it.
            passes.cancel(false);
            passes = null;
        }
    }

    /** One pass over all tasks. Failures are logged; the next pass tries again. */
    void runPass() {
        try {
            scheduler.updateSchedule();
            // The LinkedHashMap keeps the handlers in order: start, update, stop, then garbage
            // collection. Every handler gets a list up front, so the lookup during the scan never
            // finds null.
            Map<TaskHandler, List<TaskId>> batches = new LinkedHashMap<>();
            for (TaskHandler handler : handlers) {
                batches.put(handler, new ArrayList<>());
            }
            taskStore.scanTasks(null, null, task -> {
                // Set.add returns false for a repeat, so each ended task goes into the history
                // once per scheduler instance. This class never removes entries from the set.
                if (task.isTerminated() && recorded.add(task.getKey())) {
                    taskHistory.record(task);
                }
                // One task can match several handlers and go into several batches. A match error
                // skips the task only for the handler that threw.
                for (TaskHandler handler : handlers) {
                    try {
                        if (handler.matches(task)) {
                            batches.get(handler).add(task.getKey());
                        }
                    } catch (ErrorResponseException e) {
                        Logging.logMessage(Logging.LEVEL_INFO, this, "Task %s skipped in this pass: %s", task.getKey(), e);
                    }
                }
                return false;
            });
            for (Map.Entry<TaskHandler, List<TaskId>> batch : batches.entrySet()) {
                List<TaskId> ids = batch.getValue();
                // With 250 ids and a batch size of 100, the handler gets ids 0–99, 100–199 and
                // 200–249.
                for (int i = 0; i < ids.size(); i += batchSize.get()) {
                    batch.getKey().handleTasks(ids.subList(i, Math.min(ids.size(), i + batchSize.get())));
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the periodic job alive, because an exception escaping a
            // fixed-delay task stops all later runs. The rest of a failed pass, including batches
            // not yet handled, is skipped.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Maintenance pass failed: %s", e);
        }
    }
}
