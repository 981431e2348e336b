package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The subtasks of a task: the state of each, and the full data of those with problems.
 */
public class SubTasksSummary implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<SubTaskInformation> subTaskInformations = new ArrayList<>();
  private List<TaskInfo> problematicTasks = new ArrayList<>();

  @Deprecated
  SubTasksSummary() {
  }

  public SubTasksSummary(List<SubTaskInformation> subTaskInformations,
      List<TaskInfo> problematicTasks) {
    this.subTaskInformations = subTaskInformations;
    this.problematicTasks = problematicTasks;
  }

  public List<SubTaskInformation> getSubTaskInformations() {
    return subTaskInformations;
  }

  public List<TaskInfo> getProblematicTasks() {
    return problematicTasks;
  }
}
