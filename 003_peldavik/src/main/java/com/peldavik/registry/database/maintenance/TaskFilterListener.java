/*
 * Adapts a table scan to a TaskFilter: each visited record is cast to a persistent task state,
 * turned into a MaintenanceTask and handed to the filter, whose answer is returned to the scan.
 */
package com.peldavik.registry.database.maintenance;

import com.google.protobuf.Message;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.registry.database.RecordVisitor;

class TaskFilterListener implements RecordVisitor {
	final TaskFilter filter;
	final TaskStore store;

	TaskFilterListener(TaskStore store, TaskFilter filter) {
		this.store = store;
		this.filter = filter;
	}

	public boolean accept(String idString, MAINTENANCEDATAMODEL$PersistentTaskState state) {
		assert idString.equals(state.getTaskDescriptor().getTaskId()) : "Inconsistent id " + state;
		final MaintenanceTask task = MaintenanceTask.fromState(state);
		return filter.accepts(task);
	}

	@Override
	public boolean visit(String idString, Message message) {
		return accept(idString, (MAINTENANCEDATAMODEL$PersistentTaskState) message);
	}
}
