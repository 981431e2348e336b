/*
 * Turns a maintenance task into a cancellation audit event that carries one fixed message;
 * TaskScheduler holds one instance per cancel reason.
 */
package com.peldavik.registry.database.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.core.model.TaskEntity;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.registry.service.AuditLogService;

import java.util.function.Function;

class CancelMessageFunction implements Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> {

  final ByteString cancelMessage;

  CancelMessageFunction(ByteString cancelMessage) {
    this.cancelMessage = cancelMessage;
  }

  /**
   * Describes the task as "Canceling <type> (<key>)", uses the string form of the key's proto as
   * the subject id, and attaches the scheduler's name bytes.
   */
  public DIRDATAMODEL$AuditEvent createCancelEvent(TaskEntity task) {
    return AuditLogService.buildAuditEvent(
        "Canceling " + task.getTaskType() + " (" + task.getKey() + ")",
        DIRDATAMODEL$AuditEvent$SubjectType.TASK,
        String.valueOf(task.getKey().getProto()),
        cancelMessage,
        TaskScheduler.SCHEDULER_NAME_BYTES);
  }

  @Override
  public DIRDATAMODEL$AuditEvent apply(MaintenanceTask s) {
    return createCancelEvent(s);
  }
}
