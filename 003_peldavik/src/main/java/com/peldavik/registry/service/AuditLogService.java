/*
 * Records audit events in an AuditLogStore, answers queries over it, and runs a periodic purge
 * task only while the database listener reports this node active. Every record overload funnels
 * into buildAuditEvent and then store.append, either inside a caller's DatabaseTransaction or
 * without one. start and shutdown share purgeFuture under the object monitor, so activation
 * toggles at most one scheduled purge. AuditLogPurgeTask reads the store and config fields
 * directly.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$Builder;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogRequest;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogResponse;
import com.peldavik.proto.DIRREGISTRY$GetLatestEventRequest;
import com.peldavik.registry.audit.AuditLogStore;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AuditLogService extends com.peldavik.registry.audit.AuditLog implements DatabaseListener {

  public static final long NEVER = 0L;
  private static final int PURGE_BATCH_SIZE = 500;

  /**
   * Package-private so AuditLogPurgeTask can reach the store and configuration without accessors.
   */
  final AuditLogStore store;
  private final PeriodicScheduler scheduler;
  final SystemConfigurationService config;
  /**
   * The first purge check runs 10 minutes after start, then once an hour.
   */
  private static final TimeConstant purgeCheckInterval = new TimeConstant("auditlog.purgeCheckInterval",
          1, TimeUnit.HOURS);
  private static final TimeConstant purgeCheckFirstDelay = new TimeConstant("auditlog.purgeCheckFirstAfter",
          10, TimeUnit.MINUTES);
  /**
   * Non-null exactly while a purge schedule is live; guarded by the synchronized start and
   * shutdown.
   */
  private ScheduledFuture purgeFuture;

  public AuditLogService(
      AuditLogStore store,
      SystemConfigurationService config,
      PeriodicScheduler scheduler) {
    this.store = store;
    this.scheduler = scheduler;
    this.config = config;
  }

  @Override
  public void onActiveChanged(boolean status) {
    if (status) {
      start();
    } else {
      shutdown();
    }
  }

  public synchronized void start() {
    // Makes start idempotent, so repeated activation never schedules a second purge task.
    if (purgeFuture != null) {
      return;
    }
    try {
      purgeFuture = scheduler.scheduleRepeating(
              new AuditLogPurgeTask(this),
              purgeCheckFirstDelay.getInMs(),
              purgeCheckInterval.getInMs());
    } catch (RejectedExecutionException re) {
      // purgeFuture stays null here, so a later start() can try scheduling again.
      Logging.logMessage(Logging.LEVEL_INFO, this, "Could not schedule audit log purging daemon, likely shutting down");
    }
  }

  public synchronized void shutdown() {
    if (purgeFuture != null) {
      // cancel(true) may interrupt a purge in progress; clearing the field lets a later start()
      // reschedule.
      purgeFuture.cancel(true);
      purgeFuture = null;
    }
  }

  @Override
  public void log(ActingPrincipal principal, String action, DIRDATAMODEL$AuditEvent$SubjectType subjectType,
      String subjectId, ByteString comment) {
    record(principal, action, subjectType, subjectId, comment);
  }

  public void record(
      ActingPrincipal principal,
      String action,
      DIRDATAMODEL$AuditEvent$SubjectType subjectType,
      String subjectId,
      ByteString comment) {
    // The principal is reduced to its short name before the event is built.
    record(principal.getShortPrincipalName(), action, subjectType, subjectId, comment);
  }

  public void record(
      ActingPrincipal principal,
      String action,
      DIRDATAMODEL$AuditEvent$SubjectType subjectType,
      String subjectId,
      ByteString comment,
      DatabaseTransaction tx) {
    record(principal.getShortPrincipalName(), action, subjectType, subjectId, comment, tx);
  }

  public void record(
      ByteString username,
      String action,
      DIRDATAMODEL$AuditEvent$SubjectType subjectType,
      String subjectId,
      ByteString comment) {
    DIRDATAMODEL$AuditEvent event = buildAuditEvent(action, subjectType, subjectId, comment, username);
    record(event);
  }

  public void record(
      ByteString username,
      String action,
      DIRDATAMODEL$AuditEvent$SubjectType subjectType,
      String subjectId,
      ByteString comment,
      DatabaseTransaction tx) {
    DIRDATAMODEL$AuditEvent event = buildAuditEvent(action, subjectType, subjectId, comment, username);
    record(event, tx);
  }

  /**
   * Appends with no transaction from the caller; the tx overload below joins the caller's
   * transaction instead.
   */
  public void record(DIRDATAMODEL$AuditEvent event) {
    store.append(event);
  }

  public void record(DIRDATAMODEL$AuditEvent event, DatabaseTransaction tx) {
    store.append(event, tx);
  }

  public DIRREGISTRY$GetAuditLogResponse getAuditLog(DIRREGISTRY$GetAuditLogRequest request) {
    RpcChecks.checkArgument(request != null, "Undefined request");
    // Unset optional filters are passed as null rather than proto defaults; limit and ordering are
    // passed as read, defaults included.
    return store.query(
            request.hasOnlySubjectType() ? request.getOnlySubjectType() : null,
            request.hasOnlySubjectId() ? request.getOnlySubjectId() : null,
            request.hasOnlyUsername() ? request.getOnlyUsername() : null,
            request.hasStartAtKey() ? request.getStartAtKey() : null,
            request.getLogsLimit(),
            request.getOldestLogFirst());
  }

  public DIRDATAMODEL$AuditEvent getLatestEvent(DIRREGISTRY$GetLatestEventRequest request) {
    // Both subject type and id are required, since the store looks up the latest event for one
    // exact subject.
    RpcChecks.checkArgument(request.hasSubjectType(), "Subject type must be defined for this operation.");
    RpcChecks.checkArgument(request.hasSubjectId(), "Subject id must be defined for this operation.");

    return store.latest(request.getSubjectType(), request.getSubjectId());
  }

  public void purge() {
    store.purge();
  }

  public static DIRDATAMODEL$AuditEvent buildAuditEvent(
      String action,
      DIRDATAMODEL$AuditEvent$SubjectType subjectType,
      String subjectId,
      ByteString comment,
      ByteString username) {
    // The timestamp is taken when the event is built, not when the store appends it.
    DIRDATAMODEL$AuditEvent$Builder builder = DIRDATAMODEL$AuditEvent.newBuilder()
        .setAction(action)
        .setTimestampMs(TimeSync.getMillis())
        .setSubjectType(subjectType)
        .setSubjectId(subjectId);
    // Comment and username are set only when ByteStringUtil reports them non-empty; otherwise
    // those fields stay unset.
    if (!ByteStringUtil.isEmpty(comment)) {
      builder.setCommentBytes(comment);
    }
    if (!ByteStringUtil.isEmpty(username)) {
      builder.setUsernameBytes(username);
    }
    return builder.build();
  }
}
