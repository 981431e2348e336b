/*
 * Carries the status of a support dump to the console, along with the dump id and, where the
 * sender sets them, a progress value and an estimated remaining time in seconds.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

/**
 * State of the support dump the user requested last.
 */
public class GetSupportDumpStatusResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Status {
    NONE,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
  }

  private Status status;
  private String dumpId;
  /**
   * Integer rather than int, so these two can be null when no value is sent.
   */
  private Integer progress;
  private Integer etaSeconds;

  @Deprecated
  GetSupportDumpStatusResponse() {
  }

  public GetSupportDumpStatusResponse(Status status, String dumpId, Integer progress,
      Integer etaSeconds) {
    this.status = status;
    this.dumpId = dumpId;
    this.progress = progress;
    this.etaSeconds = etaSeconds;
  }

  public Status getStatus() {
    return status;
  }

  public String getDumpId() {
    return dumpId;
  }

  public Integer getProgress() {
    return progress;
  }

  public Integer getEtaSeconds() {
    return etaSeconds;
  }
}
