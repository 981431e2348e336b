package com.peldavik.registry.database.maintenance;

import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.QUEUED;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED;

import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Returns a singleton list of the uuid of the component currently responsible for processing the task. */
class ServiceUuidFunction implements Function<MAINTENANCEDATAMODEL$PersistentTaskState, List<String>> {
	/** @return the service uuid of the task as a singleton list, or null. */
	public List<String> apply(MAINTENANCEDATAMODEL$PersistentTaskState taskState) {
		// Queued tasks and missing states get no service UUID.
		if (taskState == null || taskState.getTaskState() == QUEUED) {
			return null;
		}

		if (TaskGenerators.isSupported(taskState.getTaskDescriptor().getTaskType())) {
			// Metatasks are handled by the registry itself.
			return taskState.getRunningAtServiceUuid().isEmpty() && taskState.getTaskState() == SCHEDULED
					? TaskStore.EMPTY_UUID_LIST
					: null;
		} else if (MaintenanceTask.isTerminalState(taskState.getTaskState())
				&& taskState.getRunningAtServiceUuid().isEmpty()) {
			// Terminal tasks that no service holds any more yield null.
			return null;
		} else {
			return Collections.singletonList(taskState.getRunningAtServiceUuid());
		}
	}
}
