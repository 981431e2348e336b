package com.peldavik.registry.database.maintenance;


/**
 * Receives each record of a TaskStore scan. Its result is passed back to the scan as the visitor's
 * result.
 */
public interface TaskFilter {
	/** Invoked for each scanned task. */
	boolean accepts(MaintenanceTask task);
}
