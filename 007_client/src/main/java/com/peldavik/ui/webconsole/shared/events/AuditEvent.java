/*
 * Serializable record of one audit entry that is read only through getters: a millisecond
 * timestamp, the acting user, the kind and id of the affected subject, the action and a free
 * comment. The public constructor fills every field; the package-private no-argument one leaves
 * them unset.
 */
package com.peldavik.ui.webconsole.shared.events;

import java.io.Serializable;

/**
 * One entry of the audit log: who did what to which subject, when.
 */
public class AuditEvent implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Names which kind of object subjectId identifies.
   */
  public enum SubjectType {
    DEVICE,
    VOLUME,
    TASK,
    CONFIGURATION,
    USER,
    VOLUME_CONFIGURATION,
    QUOTA,
    RULE,
    POLICY_RULE,
    KEY_STORE
  }

  private long timestampMs;
  private String username;
  private SubjectType subjectType;
  private String subjectId;
  private String action;
  private String comment;

  @Deprecated
  AuditEvent() {
  }

  /**
   * Stores each argument as given, with no null or range checks.
   */
  public AuditEvent(long timestampMs, String username, SubjectType subjectType, String subjectId,
      String action, String comment) {
    this.timestampMs = timestampMs;
    this.username = username;
    this.subjectType = subjectType;
    this.subjectId = subjectId;
    this.action = action;
    this.comment = comment;
  }

  public long getTimestampMs() {
    return timestampMs;
  }

  public String getUsername() {
    return username;
  }

  public SubjectType getSubjectType() {
    return subjectType;
  }

  public String getSubjectId() {
    return subjectId;
  }

  public String getAction() {
    return action;
  }

  public String getComment() {
    return comment;
  }
}
