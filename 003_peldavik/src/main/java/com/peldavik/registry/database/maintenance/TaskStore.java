/*
 * Stores maintenance task records in a table keyed by the task id string, with a key index for
 * prefix lookups and a parent index for subtask listings. Besides loading, saving, deleting and
 * scanning, it allocates new root ids and resolves which service's dispatcher receives a task:
 * from its running uuid or, before placement, from its target in the system state. setDispatchers
 * must be called before any dispatcher lookup, since the pool field starts null.
 */
package com.peldavik.registry.database.maintenance;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.constants.LongConstant;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceContentInfo;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.registry.database.Index;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.Transaction;
import com.peldavik.registry.database.maintenance.scheduling.dispatch.TaskDispatcher;
import com.peldavik.registry.database.maintenance.tasks.client.ServiceClientPool;
import com.peldavik.rpc.ServiceUuids;
import com.peldavik.util.DurationFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

public class TaskStore {
	/**
	 * 1024 * 1024 = 1,048,576 bytes by default; saveTask drops updates whose serialized state is
	 * larger.
	 */
	private static final LongConstant recordSizeLimitBytes = new LongConstant("tasks.recordSizeLimitBytes", 1024 * 1024);

	private static final Counter2 sizeExceededMetric = new Counter2("/maintenance/task_record_size_limit_exceeded",
			Metrics$MetricDescription$Unit.NO_UNIT,
			"Number of times a task update was discarded, "
					+ "because the task record size limit has been exceeded.");

	public static final Function<MAINTENANCEDATAMODEL$PersistentTaskState, List<String>> TASK_FROM_STATE_FUNCTION = new TaskToListFunction();

	/**
	 * Holds the empty uuid; ServiceUuidFunction returns it for a scheduled metatask not yet
	 * placed, as opposed to null for tasks with no responsible component.
	 */
	static final List<String> EMPTY_UUID_LIST = Collections.singletonList("");
	/** Looks up the UUID of the service/component where the task may be processed at the moment. */
	public static final Function<MAINTENANCEDATAMODEL$PersistentTaskState, List<String>> SERVICE_UUID_FUNCTION = new ServiceUuidFunction();

	private final Table database;
	private final Index keyIndex;
	private final Index parentIndex;
	/** The maintenance clients of the services that run the tasks; set once the registry starts. */
	private volatile ServiceClientPool dispatchers;

	public TaskStore(Table database, Index keyIndex, Index parentIndex) {
		this.database = database;
		this.keyIndex = keyIndex;
		this.parentIndex = parentIndex;
	}

	public void setDispatchers(ServiceClientPool dispatchers) {
		this.dispatchers = dispatchers;
	}

	/**
	 * The dispatcher of the service the task runs at. A task not placed yet goes to the service of
	 * its target: the metadata service of its volume, the service holding its device or the service
	 * it names; a "registry:" task to the registry's own.
	 */
	public TaskDispatcher getDispatcher(TaskId taskId) {
		// Read without a transaction. A missing task maps to the empty uuid and a placed task to
		// its running service; only an unplaced task falls through to target resolution.
		MAINTENANCEDATAMODEL$PersistentTaskState state = loadState(taskId, null);
		if (state == null || !state.getRunningAtServiceUuid().isEmpty()) {
			return getDispatcherForService(state == null ? "" : state.getRunningAtServiceUuid());
		}
		return getDispatcherForService(findTargetService(SystemStateProvider.getState(),
				MaintenanceTask.describeTarget(state)));
	}

	/** The service serving the task target; empty for the registry and for a target it does not know. */
	public static String findTargetService(SystemState systemState, String target) {
		// Targets are tried as a service uuid, then a volume endpoint, then a device config. For a
		// volume, the primary device, or else the first replica, is looked up as a metadata
		// device, and its matching content's service uuid is returned.
		ServiceUuid service = ServiceUuid.parse(target);
		if (service != null) {
			return service.getUuid();
		}
		long deviceId;
		DIRTYPES$ServiceOrDeviceType type;
		if (MaintenanceEndpoint.parse(target) != null) {
			Volume volume = systemState.getVolume(ServiceUuids.getIdPart(target));
			// A missing volume or one without replicas has no device to resolve, so the empty uuid
			// is returned.
			if (volume == null || volume.getReplicaDeviceIds().isEmpty()) {
				return "";
			}
			deviceId = volume.hasPrimary() ? volume.getPrimaryDeviceId() : volume.getReplicaDeviceIds().get(0);
			type = DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE;
		} else if (ConfigHelper.parse(target) != null) {
			deviceId = ConfigHelper.parseDeviceId(target);
			type = ConfigHelper.getDeviceType(target);
		} else {
			return "";
		}
		AbstractDevice device = systemState.getDevice(deviceId);
		DeviceContentInfo content = device == null ? null
				: device.getContent(DIRDATAMODEL$DeviceContent$ContentType.valueOf(type.name()));
		return content == null ? "" : content.getServiceUuidOrLast();
	}

	public TaskDispatcher getDispatcherForService(String serviceUuid) {
		// Throws NullPointerException until setDispatchers has been called.
		return dispatchers.getClient(serviceUuid);
	}

	public MAINTENANCEDATAMODEL$PersistentTaskState loadState(TaskId taskId, Transaction txn) {
		return (MAINTENANCEDATAMODEL$PersistentTaskState) database.get(taskId.toString(), txn);
	}

	public void scanAllTasks(RecordVisitor listener) {
		database.scan(null, null, listener, true);
	}

	public void scanTasks(List<?> taskIds, TaskId maxTaskId, TaskFilter filter) {
		scanTasksWithFlag(taskIds, maxTaskId, filter, true);
	}

	public void scanTasksWithFlag(List<?> taskIds, TaskId maxTaskId, TaskFilter filter, boolean parameterizedSql) {
		TaskFilterListener listener = new TaskFilterListener(this, filter);
		if (taskIds == null || taskIds.isEmpty()) {
			// Without explicit ids, scans the key range up to maxTaskId, with an empty bound when
			// none is given; explicit ids are looked up directly and maxTaskId is ignored.
			database.scan(null, (maxTaskId == null) ? "" : maxTaskId.toString(), listener, parameterizedSql);
		} else {
			database.scanKeys(Lists.transform(taskIds, Functions.toStringFunction()), listener);
		}
	}

	public SortedSet<TaskId> getTreeIds(ManagedTask task) {
		assert task.isDetached() : "not a root task id " + task;
		// The TreeSet orders the root and its subtasks by TaskId and drops duplicate ids.
		SortedSet<TaskId> taskIds = new TreeSet<>();
		taskIds.add(task.getKey());
		for (String id : task.getSubTaskIdList()) {
			taskIds.add(new TaskId(id));
		}
		return taskIds;
	}

	public SortedSet<TaskId> getSubTaskIds(TaskId taskId) {
		assert taskId.isSingleComponent() : "not a root task id " + taskId;
		// Unlike getTreeIds, the ids come from the table's child keys rather than from the task's
		// own subtask list.
		Collection<String> subTaskIds = database.getChildKeys(taskId.toString());

		SortedSet<TaskId> taskIds = new TreeSet<>();
		for (String id : subTaskIds) {
			taskIds.add(TaskId.parse(id));
		}
		return taskIds;
	}

	/**
	 * Returns the stored state, or null when nothing was written, either because the task had no
	 * pending changes or because its record exceeded the size limit. Example: a 2 MiB state is
	 * over the 1 MiB default, so it is logged and counted but not written.
	 */
	public MAINTENANCEDATAMODEL$PersistentTaskState saveTask(MaintenanceTask task, Transaction txn) {
		if (!task.hasStateBuilder()) {
			// Not dirty.
			return null;
		}

		MAINTENANCEDATAMODEL$PersistentTaskState state = task.buildState();
		int recordSize = state.getSerializedSize();
		if (recordSize > recordSizeLimitBytes.get()) {
			Logging.logMessage(Logging.LEVEL_WARN, this,
					"Task update discarded for task id %s, because the update record size %s exceeds the limit %s",
					task.getKey(), DurationFormat.formatBytes(recordSize),
					DurationFormat.formatBytes(recordSizeLimitBytes.get()));
			sizeExceededMetric.increment();
			return null;
		}

		database.put(task.getIdString(), state, txn);
		return state;
	}

	public void deleteTask(TaskId taskId, Transaction txn) {
		database.delete(taskId.toString(), txn);
	}

	public List<String> findKeys(String prefix, Transaction txn) {
		return keyIndex.find(prefix, txn);
	}

	/** @return A unique new root task id. */
	public TaskId allocateTaskId(Transaction txn) {
		// The last key is read without the transaction while each candidate is checked against
		// txn, so ids already taken there are skipped by stepping to the next top-level id. When
		// no last key parses, the first id is the single-component id 1.
		TaskId newId = TaskId.parse(database.getLastKey(null));
		do {
			newId = (newId == null) ? new TaskId(new long[] { 1L }) : newId.nextTopLevel();
			assert newId.isSingleComponent() : "Not a root task id " + newId;
		} while (database.contains(newId.toString(), txn));
		return newId;
	}

	/** @return The ids of the subtasks of the task with the key parentKey. */
	List<TaskId> listChildTaskIds(String parentKey) {
		// Keys that do not parse as task ids trip the assertion when assertions are on, and are
		// skipped otherwise.
		List<String> keys = parentIndex.findAll(parentKey, true);
		List<TaskId> taskIds = new ArrayList<>(keys.size());
		for (String key : keys) {
			TaskId taskId = TaskId.parse(key);
			assert taskId != null : "Invalid task primary key " + key;
			if (taskId == null) {
				continue;
			}
			taskIds.add(taskId);
		}
		return taskIds;
	}
}
