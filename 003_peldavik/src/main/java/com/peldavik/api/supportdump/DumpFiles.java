/*
 * Runs at most one support dump at a time on a single daemon worker thread and keeps its state in
 * fields guarded by this object's monitor. generateAsync checks the caller's super-user role, uses
 * the start time as the dump's id and file name, marks it RUNNING and submits the generator; the
 * worker reports back through finished or failed, which ignore any dump that is no longer the
 * current running one. cancel, getSupportDumpFile and resolveSupportDumpFile locate the file from
 * the same id.
 */
package com.peldavik.api.supportdump;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.api.ExportableLabelsFilter;
import com.peldavik.api.ManagementSession;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERMGMTServiceClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The support dump of the system: generates one at a time in the background, keeps its state
 * and hands out its file (named after its start time, which is also its id). Only super users
 * may start, cancel or fetch one.
 */
public class DumpFiles {
  static final String STATUS_NONE = "NONE";
  static final String STATUS_RUNNING = "RUNNING";
  static final String STATUS_FINISHED = "FINISHED";
  static final String STATUS_FAILED = "FAILED";
  static final String STATUS_CANCELLED = "CANCELLED";

  private final SupportDumpDirectory directory;
  /**
   * One worker thread means a submitted dump never runs beside another; daemon threads do not keep
   * the process alive.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
      .setDaemon(true).setNameFormat("support-dump-%d")
      .setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler()).build());

  /**
   * Start time of the latest dump, which also names its file; stays 0 until the first dump is
   * started.
   */
  private long supportDumpId;
  private String status = STATUS_NONE;
  private Integer supportTicketId;
  private Integer s3UploadResponseCode;
  private Future<?> running;

  public DumpFiles(USERMGMTServiceClient userMgmtClient) {
    this.directory = new SupportDumpDirectory(userMgmtClient);
  }

  /** The file of the dump started at startTime. */
  static File getDumpFile(long startTime) {
    // The start time goes through SupportDumpDirectory.formatTimestamp, so the same id always maps
    // to the same zip file in SUPPORT_DIR.
    return new File(SupportDumpDirectory.SUPPORT_DIR,
        "supportdump-" + SupportDumpDirectory.formatTimestamp(startTime) + ".zip");
  }

  /**
   * Starts a dump as the given user; false when one is running already. With a ticket id the
   * dump is uploaded for that support ticket when it is done.
   */
  public synchronized boolean generateAsync(ManagementSession session, RPC$UserCredentials credentials,
      DIRREGISTRYServiceClient registryClient, DIRVOLUMESServiceClient volumesClient,
      HEALTHMANAGERServiceClient healthManagerClient, CONFIGURATIONServiceClient configurationClient,
      AUTOMATIONServiceClient automationClient, CERTIFICATEServiceClient certificateClient,
      MAINTENANCEAPIServiceClient maintenanceClient, ExportableLabelsFilter labelsFilter,
      String clusterUuid, Integer ticketId) throws IOException {
    // The role check comes first, so a caller without the role gets the exception even while a
    // dump is running.
    directory.checkSuperUserRole(credentials);
    if (STATUS_RUNNING.equals(status)) {
      return false;
    }
    // Preparing the directory may throw before any state field changes, leaving the previous
    // dump's status as it was.
    directory.ensureDirectory();
    long startTime = TimeSync.getMillis();
    SupportDumpGenerator generator = new SupportDumpGenerator(session, credentials, registryClient,
        volumesClient, healthManagerClient, configurationClient, automationClient, certificateClient,
        maintenanceClient, labelsFilter, clusterUuid, ticketId, startTime);
    // State is set before the task is submitted, so status reads RUNNING before the worker can
    // report back.
    supportDumpId = startTime;
    supportTicketId = ticketId;
    s3UploadResponseCode = null;
    status = STATUS_RUNNING;
    // Only RuntimeException is turned into a FAILED status; the worker reports through the
    // synchronized callbacks, not by writing the fields itself.
    running = executor.submit(() -> {
      try {
        finished(startTime, generator.generate());
      } catch (RuntimeException e) {
        failed(startTime, e);
      }
    });
    return true;
  }

  private synchronized void finished(long dumpId, Integer uploadResponseCode) {
    // A late report from a dump that was cancelled or replaced is dropped, e.g. after cancel the
    // status is CANCELLED and stays so.
    if (dumpId != supportDumpId || !STATUS_RUNNING.equals(status)) {
      return;
    }
    s3UploadResponseCode = uploadResponseCode;
    // The dump counts as finished only if its file was written, whatever upload code came back.
    status = getDumpFile(dumpId).exists() ? STATUS_FINISHED : STATUS_FAILED;
    Logging.logMessage(Logging.LEVEL_INFO, this, "Support dump %d: %s", dumpId, status);
  }

  private synchronized void failed(long dumpId, RuntimeException e) {
    if (dumpId != supportDumpId || !STATUS_RUNNING.equals(status)) {
      return;
    }
    status = STATUS_FAILED;
    Logging.logMessage(Logging.LEVEL_INFO, this, "Support dump %d: %s (%s)", dumpId, status, e);
  }

  public synchronized long getSupportDumpId() {
    return supportDumpId;
  }

  public synchronized String getStatus() {
    return status;
  }

  public synchronized Integer getSupportTicketId() {
    return supportTicketId;
  }

  public synchronized Integer getS3UploadResponseCode() {
    return s3UploadResponseCode;
  }

  /** Stops a running dump and removes its file. */
  public synchronized void cancel() throws AccessDeniedException {
    // Checks the role of the caller delegated to the current thread.
    directory.checkSuperUserRole(RpcControl.getDelegationForThread());
    if (running != null && STATUS_RUNNING.equals(status)) {
      // Interrupts the worker; the file is then deleted, and the boolean result of the delete is
      // ignored.
      running.cancel(true);
      status = STATUS_CANCELLED;
      getDumpFile(supportDumpId).delete();
    }
  }

  public File getSupportDumpFile(long dumpId) throws AccessDeniedException {
    // Role check happens outside the lock; the lookup itself runs synchronized.
    directory.checkSuperUserRole(RpcControl.getDelegationForThread());
    return resolveSupportDumpFile(dumpId);
  }

  /** The finished dump of that id; null while it runs or when there is none. */
  public synchronized File resolveSupportDumpFile(long dumpId) {
    File file = getDumpFile(dumpId);
    // Only the current dump can be running; an older id, e.g. a dump started earlier that left its
    // file behind, resolves to its file whenever it exists.
    boolean runningNow = dumpId == supportDumpId && STATUS_RUNNING.equals(status);
    return !runningNow && file.isFile() ? file : null;
  }
}
