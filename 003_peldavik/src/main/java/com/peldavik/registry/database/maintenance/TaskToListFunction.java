/*
 * Maps a persistent task state to a one-element list holding its target description, used as
 * TASK_FROM_STATE_FUNCTION in TaskStore; a null state maps to null.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

class TaskToListFunction implements Function<MAINTENANCEDATAMODEL$PersistentTaskState, List<String>> {
	@Override
	public List<String> apply(MAINTENANCEDATAMODEL$PersistentTaskState task) {
		if (task == null) {
			return null;
		}
		return Collections.singletonList(MaintenanceTask.describeTarget((MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder) task));
	}
}
