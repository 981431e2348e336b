/*
 * Deletes the records of terminated, detached maintenance tasks that no longer run at any service.
 * handleTasks reads each task of a batch in its own snapshot transaction, re-checks matches, asks
 * isEligibleForGc and deletes and commits only the eligible ones. A running count of the tasks
 * kept so far in the batch switches the age rule once it reaches the retention limit, so a batch
 * that keeps many tasks prunes the rest more readily.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.common.database.DatabaseErrors;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Deletes task tree database entries of tasks that completed longer ago than a threshold defined by {@link #TASK_RETENTION_PERIOD}
 * or the number of root task trees exceeds the {@link #ROOT_TASK_RETENTION_LIMIT}. Note that it removes only terminal tasks.
 **/
public class GarbageCollectTaskHandler implements TaskHandler {
	static final TimeConstant TASK_RETENTION_PERIOD = new TimeConstant("registry.task_retention_period", 28,
			TimeUnit.DAYS);
	private static final IntegerConstant ROOT_TASK_RETENTION_LIMIT = new IntegerConstant(
			"registry.root_task_retention_limit", 1000);
	/**
	 * Used instead of TASK_RETENTION_PERIOD for copy-files tasks once the batch count reaches
	 * ROOT_TASK_RETENTION_LIMIT; these tasks are never deleted for the count alone.
	 */
	private static final TimeConstant COPY_FILES_EXCESS_RETENTION_PERIOD = new TimeConstant(
			"registry.copyFilesTaskExcessRetentionPeriod", 7, TimeUnit.DAYS);

	private static final LatencyMetric latencyMetric = new LatencyMetric("/maintenance/garbage_collect_task/latency",
			"Latency for garbage collecting a maintenance task tree database entry.", LatencyMetric.DEFAULT);
	private static final String metricQualifier = TaskHandler.METRIC_QUALIFIER_PREFIX + "GCTaskHandler";

	@Override
	public String getMetricQualifier() {
		return metricQualifier;
	}

	@Override
	public boolean matches(MaintenanceTask task) throws ErrorResponseException {
		return task.isDetached() && !task.hasRunningService() && task.isTerminated();
	}

	@Override
	public void handleTasks(List<TaskId> taskBatch) throws ErrorResponseException {
		// Counts the batch's tasks that were kept: incremented for every task, decremented after a
		// committed delete. Example with the default limit 1000: if the first 999 tasks are all
		// kept, the 1000th is checked with count 1000, and a task of any other type is deleted
		// however young.
		int count = 0;
		for (TaskId taskId : taskBatch) {
			count++;
			LatencyTimer metricTimer = latencyMetric.startTimer();
			try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
				ManagedTask task = txn.getTask(taskId);
				if (task == null || !matches(task)) {
					continue;
				}
				if (!isEligibleForGc(task, count)) {
					continue;
				}
				txn.delete(task);
				txn.commit();
				count--;
			} catch (ErrorResponseException e) {
				if (DatabaseErrors.isUnavailable(e)) {
					throw e;
				} else if (e.getErrorType() == RPC$ErrorType.CONCURRENT_MODIFICATION) {
					// Concurrent modifications are not logged.
				} else {
					Logging.logMessage(Logging.LEVEL_INFO, this, "Garbage collecting maintenance task '%s' failed because %s",
							taskId, e);
				}
			} finally {
				// Also runs on the continue paths, so each task's latency is recorded once.
				metricTimer.stop();
			}
		}
	}

	/** @return true if the task tree should be deleted. */
	static boolean isEligibleForGc(MaintenanceTask task, int currentRetrievalCount) {
		assert task.isTerminated() : "Running tasks may not be considered for garbage collection.";

		// Tasks without a positive end timestamp are aged from their submission time.
		long referenceTime = (task.getTaskProgress().getEndTimestampMs() > 0 ? task.getTaskProgress()
				.getEndTimestampMs() : task.getSubmissionTimeMs());
		switch (task.getTaskType()) {
		case COPY_FILES:
		case COPY_FILES_BATCH:
			if (referenceTime <= (currentRetrievalCount >= ROOT_TASK_RETENTION_LIMIT.get() ? TimeSync.getMicros()
					- COPY_FILES_EXCESS_RETENTION_PERIOD.getInMs() : TimeSync.getMicros()
							- TASK_RETENTION_PERIOD.getInMs())) {
				return true;
			}
			break;
		default:
			if (referenceTime <= TimeSync.getMicros() - TASK_RETENTION_PERIOD.getInMs()
					|| currentRetrievalCount >= ROOT_TASK_RETENTION_LIMIT.get()) {
				return true;
			}
		}
		return false;
	}
}
