/*
 * Holds one maintenance task for display and is serializable. The constructor is private, so only
 * the nested Builder creates instances. Each Builder fills a single TaskInfo, and getters read its
 * fields back. Any field the builder never sets keeps its Java default: null for references and 0
 * for numbers.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A maintenance task as the tasks screen shows it.
 */
public class TaskInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum TaskState {
    SCHEDULED,
    QUEUED,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELING,
    CANCELED
  }

  public enum TaskPriority {
    VERY_LOW,
    LOW,
    NORMAL,
    HIGH,
    VERY_HIGH
  }

  /** Who created the task. */
  public enum OwnerType {
    USER,
    HEALTH_MANAGER
  }

  /** Why the scheduler has not run the task (yet). */
  public enum SchedulingReason {
    ALL_SUBTASKS_TERMINATED,
    NOT_IN_MAINTENANCE_WINDOW,
    HAS_HIGHER_PRIORITY_TASK,
    NUMBER_OF_TASKS_LIMIT,
    NUMBER_OF_INACCESSIBLE_DEVICES_LIMIT,
    PRECONDITION_VIOLATION,
    USER_ACTION
  }

  private String taskId;
  private String superTaskId;
  private String taskType;
  private TaskState taskState;
  private TaskPriority taskPriority;
  private OwnerType ownerType;
  /**
   * Starts as an empty list and has no setter, so it is never null. Reasons keep the order they
   * were added in, and duplicates are kept.
   */
  private List<SchedulingReason> schedulingReasons = new ArrayList<>();
  private String errorMessage;
  private String progressSummary;
  /**
   * Stays 0 unless progress() is called. The value is stored without any range check.
   */
  private float successFraction;
  /**
   * These four values stay 0 unless timestamps() is called. totalRuntimeMs is stored exactly as
   * passed and is not derived from begin and end.
   */
  private long submissionTimestampMs;
  private long beginTimestampMs;
  private long endTimestampMs;
  private long totalRuntimeMs;
  private String volumeUuid;
  private String tenantId;

  public static class Builder {
    /**
     * build() returns this same instance without copying it. Calling a setter after build()
     * therefore changes a task that has already been handed out.
     */
    private final TaskInfo t = new TaskInfo();

    public Builder taskId(String id) { t.taskId = id; return this; }
    public Builder superTaskId(String id) { t.superTaskId = id; return this; }
    public Builder taskType(String type) { t.taskType = type; return this; }
    public Builder taskState(TaskState state) { t.taskState = state; return this; }
    public Builder taskPriority(TaskPriority priority) { t.taskPriority = priority; return this; }
    public Builder ownerType(OwnerType owner) { t.ownerType = owner; return this; }
    /**
     * Appends to the task's list, so calling it twice with the same reason stores that reason
     * twice.
     */
    public Builder addSchedulingReason(SchedulingReason reason) { t.schedulingReasons.add(reason); return this; }
    public Builder errorMessage(String message) { t.errorMessage = message; return this; }
    /**
     * Sets the fraction and the summary together. There is no way to set only one of them.
     */
    public Builder progress(float successFraction, String summary) {
      t.successFraction = successFraction; t.progressSummary = summary; return this;
    }
    public Builder timestamps(long submissionMs, long beginMs, long endMs, long totalRuntimeMs) {
      t.submissionTimestampMs = submissionMs; t.beginTimestampMs = beginMs;
      t.endTimestampMs = endMs; t.totalRuntimeMs = totalRuntimeMs; return this;
    }
    public Builder volumeUuid(String uuid) { t.volumeUuid = uuid; return this; }
    public Builder tenantId(String id) { t.tenantId = id; return this; }

    public TaskInfo build() {
      return t;
    }
  }

  private TaskInfo() {
  }

  public String getTaskId() { return taskId; }
  /** Null for a root task. */
  public String getSuperTaskId() { return superTaskId; }
  public String getTaskType() { return taskType; }
  public TaskState getTaskState() { return taskState; }
  public TaskPriority getTaskPriority() { return taskPriority; }
  public OwnerType getOwnerType() { return ownerType; }
  /**
   * Returns the task's own list, so a caller that modifies it changes this task.
   */
  public List<SchedulingReason> getSchedulingReasons() { return schedulingReasons; }
  public String getErrorMessage() { return errorMessage; }
  public String getProgressSummary() { return progressSummary; }
  public float getSuccessFraction() { return successFraction; }
  public long getSubmissionTimestampMs() { return submissionTimestampMs; }
  public long getBeginTimestampMs() { return beginTimestampMs; }
  public long getEndTimestampMs() { return endTimestampMs; }
  public long getTotalRuntimeMs() { return totalRuntimeMs; }
  public String getVolumeUuid() { return volumeUuid; }
  public String getTenantId() { return tenantId; }

  /** Tasks without an owner were created by a user. */
  public OwnerType getOwnerTypeOrDefault() {
    // Example: a task built without ownerType() reports USER, while one built with HEALTH_MANAGER
    // keeps HEALTH_MANAGER.
    return ownerType == null ? OwnerType.USER : ownerType;
  }
}
