package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.maintenance.TaskId;

import java.util.List;

/**
 * Every handler qualifier is METRIC_QUALIFIER_PREFIX plus a handler name, e.g.
 * "handler=StopTaskHandler".
 */
interface TaskHandler {
	/** Prefix of the handler specific metric qualifiers. */
	String METRIC_QUALIFIER_PREFIX = "handler=";

	/** @return The metric qualifier for handler specific filtering. */
	String getMetricQualifier();

	/**
	 * @return whether the task can be processed by this handler.
	 * @throws ErrorResponseException when the task's state cannot be read, e.g. the database is
	 *     not available.
	 */
	boolean matches(MaintenanceTask task) throws ErrorResponseException;

	/** Processes a batch of tasks. */
	void handleTasks(List<TaskId> taskBatch) throws ErrorResponseException;
}
