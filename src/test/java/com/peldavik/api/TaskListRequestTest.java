/*
 * Checks ProtoConverter.toMaintenanceGetTaskListRequest, which turns the API's task list filters
 * into a maintenance get-tasks request. The filters covered are root or subtask level, parent or
 * explicit task ids, only-processing state, count limit and start key.
 */
package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.MAINTENANCEAPI$GetTasksRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksRequest$TaskLevel;
import com.peldavik.proto.MAINTENANCEAPI$TaskState;
import com.peldavik.proto.MGMTAPI$GetTaskListRequest;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The API's task list filters reach the maintenance API in the form it filters by. */
class TaskListRequestTest {
  @Test
  void rootTasksWithoutTaskIds() {
    // Root tasks only, oldest first, with a limit of 200.
    MGMTAPI$GetTaskListRequest request = MGMTAPI$GetTaskListRequest.newBuilder().setOnlyRootTasks(true)
        .setTaskCountLimit(200).setOldestTasksFirst(true).build();
    MAINTENANCEAPI$GetTasksRequest tasks = ProtoConverter.toMaintenanceGetTaskListRequest(request);
    assertEquals(0, tasks.getRestrictToTaskIdCount());
    // The root-only flag becomes ROOT_TASKS_ONLY, and with oldest first the count limit of 200
    // passes through as the batch size limit.
    assertEquals(MAINTENANCEAPI$GetTasksRequest$TaskLevel.ROOT_TASKS_ONLY, tasks.getRestrictToTaskLevel());
    assertEquals(200, tasks.getTaskBatchSizeLimit());
    // One explicit task id becomes one task id restriction.
    assertEquals(1, ProtoConverter.toMaintenanceGetTaskListRequest(
        MGMTAPI$GetTaskListRequest.newBuilder().addTaskId("t1").build()).getRestrictToTaskIdCount());
  }

  @Test
  void subtasksRunningOnlyNewestFirst() {
    // Newest first is the default here because oldest-first is not set.
    MAINTENANCEAPI$GetTasksRequest tasks = ProtoConverter.toMaintenanceGetTaskListRequest(
        MGMTAPI$GetTaskListRequest.newBuilder().setByParentTaskId("17").setOnlyProcessing(true)
            .setTaskCountLimit(5).setStartAtKey("17.3").build());
    // A parent task id selects subtasks and becomes the single task id restriction "17".
    assertEquals(MAINTENANCEAPI$GetTasksRequest$TaskLevel.SUB_TASKS_ONLY, tasks.getRestrictToTaskLevel());
    assertEquals(List.of("17"), tasks.getRestrictToTaskIdList());
    // Only-processing narrows the states to RUNNING.
    assertEquals(List.of(MAINTENANCEAPI$TaskState.RUNNING), tasks.getRestrictToTaskStateList());
    // newest first: the maintenance service's oldest-first batch is not cut by limit or cursor
    assertEquals(0, tasks.getTaskBatchSizeLimit());
    // The start key "17.3" is not passed on as the batch cursor.
    assertEquals("", tasks.getTaskBatchCursor());
  }
}
