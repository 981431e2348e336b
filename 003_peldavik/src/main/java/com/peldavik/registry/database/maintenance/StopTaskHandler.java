/*
 * Stops maintenance tasks that are canceling, preempting or already terminal yet still linked to a
 * service. For each task of a batch, handleTasks re-reads it in a snapshot; metatasks are settled
 * locally in the registry, while other tasks get an asynchronous stopTask call to the service they
 * run at, with a StopTaskCallback that carries the latency timer. On the reply, applyStopResult
 * re-reads the task in a fresh transaction and uses applyStopState to turn the reported state into
 * a change that unlinks the task from the service.
 */
package com.peldavik.registry.database.maintenance;

import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.CANCELED;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.CANCELING;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.FAILED;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.FINISHED;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.PREEMPTING;
import static com.peldavik.proto.RPC$ErrorType.DEVICE_NOT_AVAILABLE;
import static com.peldavik.proto.RPC$ErrorType.NETWORK_ERROR;
import static com.peldavik.proto.RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST;

import com.peldavik.common.database.DatabaseErrors;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.registry.database.maintenance.tasks.client.ServiceClient;
import com.peldavik.registry.database.maintenance.tasks.client.ServiceClientPool;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Asks the services running the maintenance tasks to stop them. */
public class StopTaskHandler implements TaskHandler {
	private static final LatencyMetric latencyMetric = new LatencyMetric("/maintenance/stop_task/latency",
			"Latency for stopping a maintenance task.", LatencyMetric.DEFAULT);
	private static final String metricQualifier = TaskHandler.METRIC_QUALIFIER_PREFIX + "StopTaskHandler";

	/**
	 * Canceling and preempting tasks plus terminal ones; matches also needs a running service, so
	 * only tasks still linked to a service are stopped.
	 */
	private static final Set stoppableStates = Collections.unmodifiableSet(EnumSet.of(CANCELING, PREEMPTING, CANCELED,
			FINISHED, FAILED));
	/** Errors that indicate that the service is not available. */
	static final Set ignorableErrors = Collections.unmodifiableSet(EnumSet.of(NETWORK_ERROR,
			RPC_TARGET_DOES_NOT_EXIST, DEVICE_NOT_AVAILABLE));

	/**
	 * Supplies the client for the service a task runs at.
	 */
	private final ServiceClientPool store;
	private final TaskStore owner;

	public StopTaskHandler(TaskStore owner, ServiceClientPool store) {
		this.store = store;
		this.owner = owner;
	}

	@Override
	public String getMetricQualifier() {
		return metricQualifier;
	}

	@Override
	public boolean matches(MaintenanceTask task) throws ErrorResponseException {
		return stoppableStates.contains(task.getTaskState()) && task.hasRunningService();
	}

	@Override
	public void handleTasks(List<TaskId> taskBatch) throws ErrorResponseException {
		for (TaskId taskId : taskBatch) {
			// One timer per task; every path stops it explicitly except the remote call, which
			// hands it to the callback.
			LatencyTimer metricTimer = latencyMetric.startTimer();
			try {
				try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
					ManagedTask task = txn.getTask(taskId);
					if (task == null || !matches(task)) {
						metricTimer.stop();
						continue;
					}

					if (TaskGenerators.isSupported(task.getTaskType())) {
						// Metatasks are handled within the registry.
						TaskStateChange change = null;
						// For a terminated metatask, and for a non-terminated one that still has
						// subtasks, change stays null; applyChange is still called and the
						// transaction committed.
						if (task.isTerminated()) {
							task.clearRunningUuidIfScheduled();
						} else if (task.getSubTaskIdList().isEmpty()) {
							// Metatasks without subtasks are terminated directly.
							if (task.isCanceling()) {
								change = task.markCanceled(null);
							} else if (task.isPreempting()) {
								change = task.preempt();
							}
						}
						txn.applyChange(task, change);
						txn.commit();
						metricTimer.stop();
						continue;
					}

					// Commit the transaction before the asynchronous call.
					txn.commit();

					assert task.hasRunningService() : task;

					ServiceClient service = store.getClient(task.getRunningAtServiceUuid());
					TaskMetrics.serviceCallCounter.increment();
					service.stopTask(String.valueOf(taskId), createCallback(taskId, metricTimer));
				}
			} catch (ErrorResponseException e) {
				// An unavailable database ends the whole batch; other errors are logged and the
				// next task is tried.
				if (DatabaseErrors.isUnavailable(e)) {
					throw e;
				}
				Logging.logMessage(Logging.LEVEL_INFO, this, "Stopping maintenance task '%s' failed because %s", taskId, e);
				metricTimer.stop();
			}
		}
	}

	private ResultHandler createCallback(final TaskId taskId, final LatencyTimer metricTimer) {
		return new StopTaskCallback(this, taskId, metricTimer);
	}

	/**
	 * Applies the state the service stopped the task in; null when the service no longer holds
	 * the task or is not available. The task is then no longer linked to the service.
	 */
	void applyStopResult(TaskId taskId, MAINTENANCEDATAMODEL$TaskState stopState) {
		// Uses a fresh transaction because the reply may come after handleTasks has committed, and
		// re-checks matches since the task may have changed meanwhile. Unlike handleTasks, an
		// unavailable database is only logged.
		try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
			ManagedTask task = txn.getTask(taskId);
			if (task == null || !matches(task)) {
				return;
			}
			txn.applyChange(task, applyStopState(task, stopState));
			txn.commit();
		} catch (ErrorResponseException e) {
			Logging.logMessage(Logging.LEVEL_INFO, this, "Stopping maintenance task '%s' failed because %s", taskId, e);
		}
	}

	/**
	 * With no reported state, or on CANCELED, a canceling task is marked canceled and a preempting
	 * one preempted. Otherwise the running uuid is cleared when scheduled and the service's state
	 * is applied, so a FINISHED reply for a canceling task records FINISHED. A null state for a
	 * task in neither stopping state yields only the cleared uuid and a null change.
	 */
	private static TaskStateChange applyStopState(ManagedTask task, MAINTENANCEDATAMODEL$TaskState stopState) {
		if (stopState == null || stopState.getTaskState() == CANCELED) {
			if (task.isCanceling()) {
				return task.markCanceled(null);
			}
			if (task.isPreempting()) {
				return task.preempt();
			}
		}
		assert task.isTerminated() || MaintenanceTask.isTerminalState(stopState.getTaskState()) : task + " < "
				+ stopState;
		task.clearRunningUuidIfScheduled();
		if (stopState == null) {
			return null;
		}
		return task.applyState(stopState);
	}
}
