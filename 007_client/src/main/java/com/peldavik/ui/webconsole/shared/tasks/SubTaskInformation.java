package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

/**
 * State of one subtask, and whether it shows problems (an error while not yet failed).
 */
public class SubTaskInformation implements Serializable {
  private static final long serialVersionUID = 1L;

  private String taskId;
  private TaskInfo.TaskState state;
  private boolean problems;

  @Deprecated
  SubTaskInformation() {
  }

  public SubTaskInformation(String taskId, TaskInfo.TaskState state, boolean problems) {
    this.taskId = taskId;
    this.state = state;
    this.problems = problems;
  }

  public String getTaskId() {
    return taskId;
  }

  public TaskInfo.TaskState getState() {
    return state;
  }

  public boolean hasProblems() {
    return problems;
  }
}
