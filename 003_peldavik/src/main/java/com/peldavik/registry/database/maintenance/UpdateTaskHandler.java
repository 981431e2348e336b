/*
 * Refreshes the registry's copy of running maintenance tasks from the services running them.
 * handleTasks reads the batch from the current system state, keeps the matching tasks of the first
 * service it meets and sends that service one fetchTaskStates call whose callback carries the
 * batch's latency timer. updateTaskState and finishTaskIfOwned each apply a result in their own
 * snapshot transaction after re-checking that the task still runs at the given service; they
 * return false only when the database is unavailable.
 */
package com.peldavik.registry.database.maintenance;

import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.RUNNING;

import com.peldavik.common.database.DatabaseErrors;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.registry.database.maintenance.tasks.client.ServiceClient;
import com.peldavik.registry.database.maintenance.tasks.client.ServiceClientPool;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads back the maintenance task state from a service. */
public class UpdateTaskHandler implements TaskHandler {
	private static final LatencyMetric latencyMetric = new LatencyMetric("/maintenance/update_task/latency",
			"Latency for updating maintenance tasks from a single target.", LatencyMetric.DEFAULT);
	private static final String metricQualifier = TaskHandler.METRIC_QUALIFIER_PREFIX + "UpdateTaskHandler";

	/**
	 * Only RUNNING tasks are polled; matches also needs a running service.
	 */
	private static final Set runningStates = Collections.unmodifiableSet(EnumSet.of(RUNNING));

	private final ServiceClientPool store;

	public UpdateTaskHandler(ServiceClientPool store) {
		this.store = store;
	}

	@Override
	public String getMetricQualifier() {
		return metricQualifier;
	}

	@Override
	public boolean matches(MaintenanceTask task) throws ErrorResponseException {
		return runningStates.contains(task.getTaskState()) && task.hasRunningService();
	}

	@Override
	public void handleTasks(List<TaskId> taskBatch) throws ErrorResponseException {
		// One timer covers the whole batch; it is stopped here when no call is made, and otherwise
		// handed to the callback.
		LatencyTimer metricTimer = latencyMetric.startTimer();
		try {
			SystemState state = SystemStateProvider.getState();
			String serviceUuid = null;

			// Keyed by the id string sent to the service; a repeated id in the batch collapses to
			// one entry.
			Map<String, TaskId> taskIds = new HashMap<>();
			for (TaskId taskId : taskBatch) {
				MaintenanceTask task = state.getTask(taskId);
				if (task == null || !matches(task)) {
					continue;
				}
				// Example: for a batch of tasks at services S1, S2, S1, the first and third are
				// fetched from S1 and the second is skipped.
				if (serviceUuid == null) {
					serviceUuid = task.getRunningAtServiceUuid();
				} else if (!serviceUuid.equals(task.getRunningAtServiceUuid())) {
					// Only tasks of the first service of the batch are handled.
					continue;
				}
				assert !TaskGenerators.isSupported(task.getTaskType()) : "metatasks must not be updated directly "
						+ task;
				assert this.matches(task) : "task cannot be handled by this handler " + task;

				taskIds.put(String.valueOf(taskId), taskId);
			}

			// No task of the batch matched, so no service is called.
			if (serviceUuid == null) {
				metricTimer.stop();
				return;
			}
			ServiceClient service = store.getClient(serviceUuid);
			TaskMetrics.serviceCallCounter.increment();
			service.fetchTaskStates(taskIds.keySet(), createCallback(taskIds, serviceUuid, metricTimer));
		} catch (ErrorResponseException e) {
			// An unavailable database ends the handling; other errors are logged.
			if (DatabaseErrors.isUnavailable(e)) {
				throw e;
			}
			Logging.logMessage(Logging.LEVEL_INFO, this, "Updating maintenance tasks %s failed because %s", taskBatch, e);
			metricTimer.stop();
		}
	}

	private ResultHandler createCallback(Map<String, TaskId> taskIds, String serviceUuid,
			final LatencyTimer metricTimer) {
		return new UpdateTaskCallback(this, taskIds, serviceUuid, metricTimer);
	}

	/**
	 * @return false if the task could not be updated now.
	 */
	boolean updateTaskState(TaskId taskId, MAINTENANCEDATAMODEL$TaskState state, String runningAtServiceUuid) {
		// Returns true both after applying the state and when the update is moot, because the task
		// is gone, no longer running or now at another service. Errors other than an unavailable
		// database are logged and also return true.
		try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
			ManagedTask task = txn.getTask(taskId);
			if (task == null) {
				return true;
			}
			if (!matches(task) || !task.getRunningAtServiceUuid().equals(runningAtServiceUuid)) {
				return true;
			}

			txn.applyChange(task, task.applyState(state));
			txn.commit();
			return true;
		} catch (ErrorResponseException e) {
			if (DatabaseErrors.isUnavailable(e)) {
				// Cannot update the task synchronously now.
				return false;
			}
			Logging.logMessage(Logging.LEVEL_INFO, this, "Updating maintenance task '%s' failed because %s", taskId, e);
		}
		return true;
	}

	/**
	 * @return false if the task could not be updated now.
	 */
	final boolean finishTaskIfOwned(TaskId taskId, String serviceUuid) {
		// Puts a task still running at serviceUuid back to scheduled with resetToScheduled; the
		// same checks and return values as in updateTaskState apply.
		try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
			ManagedTask task = txn.getTask(taskId);
			if (task == null) {
				return true;
			}
			if (!matches(task) || !task.getRunningAtServiceUuid().equals(serviceUuid)) {
				return true;
			}

			txn.applyChange(task, task.resetToScheduled());
			txn.commit();
		} catch (ErrorResponseException e) {
			if (DatabaseErrors.isUnavailable(e)) {
				// Cannot update the task synchronously now.
				return false;
			}
			Logging.logMessage(Logging.LEVEL_INFO, this, "Updating maintenance task '%s' failed because %s", taskId, e);
		}
		return true;
	}
}
