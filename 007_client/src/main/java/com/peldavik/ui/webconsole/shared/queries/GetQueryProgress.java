package com.peldavik.ui.webconsole.shared.queries;

import java.io.Serializable;

/**
 * Progress of a running file query, and its report once it is done.
 */
public class GetQueryProgress implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Status {
    RUNNING,
    DONE,
    CANCELLED
  }

  private Status queryStatus;
  private long itemsTotal;
  private long itemsProcessed;
  private long volumesTotal;
  private long volumesDone;
  private String volumeAnalyzeReportHtml;

  @Deprecated
  GetQueryProgress() {
  }

  public GetQueryProgress(Status queryStatus, long itemsTotal, long itemsProcessed,
      long volumesTotal, long volumesDone, String volumeAnalyzeReportHtml) {
    this.queryStatus = queryStatus;
    this.itemsTotal = itemsTotal;
    this.itemsProcessed = itemsProcessed;
    this.volumesTotal = volumesTotal;
    this.volumesDone = volumesDone;
    this.volumeAnalyzeReportHtml = volumeAnalyzeReportHtml;
  }

  public Status getQueryStatus() {
    return queryStatus;
  }

  public long getItemsTotal() {
    return itemsTotal;
  }

  public long getItemsProcessed() {
    return itemsProcessed;
  }

  public long getVolumesTotal() {
    return volumesTotal;
  }

  public long getVolumesDone() {
    return volumesDone;
  }

  /** The report as an HTML page; null or empty until the query is done. */
  public String getVolumeAnalyzeReportHtml() {
    return volumeAnalyzeReportHtml;
  }
}
