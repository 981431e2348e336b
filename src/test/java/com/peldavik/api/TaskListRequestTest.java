package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.MAINTENANCEAPI$GetTasksRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksRequest$TaskLevel;
import com.peldavik.proto.MGMTAPI$GetTaskListRequest;
import org.junit.jupiter.api.Test;

/** The web console's task list query (root tasks, no task ids) reaches the maintenance API. */
class TaskListRequestTest {
  @Test
  void rootTasksWithoutTaskIds() {
    MGMTAPI$GetTaskListRequest request =
        MGMTAPI$GetTaskListRequest.newBuilder().setOnlyRootTasks(true).setTaskCountLimit(200).build();
    assertEquals(0, request.getTaskIdCount());
    MAINTENANCEAPI$GetTasksRequest tasks = ProtoConverter.toMaintenanceGetTaskListRequest(request);
    assertEquals(0, tasks.getRestrictToTaskIdCount());
    assertEquals(MAINTENANCEAPI$GetTasksRequest$TaskLevel.ROOT_TASKS_ONLY, tasks.getRestrictToTaskLevel());
    assertEquals(200, tasks.getTaskBatchSizeLimit());
    assertEquals(1, ProtoConverter.toMaintenanceGetTaskListRequest(
        MGMTAPI$GetTaskListRequest.newBuilder().addTaskId("t1").build()).getRestrictToTaskIdCount());
  }
}
