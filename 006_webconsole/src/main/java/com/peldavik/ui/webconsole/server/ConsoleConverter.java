/*
 * Converts management API protobuf messages into the web console's shared data classes, one static
 * method per message type. Most enums cross over by constant name, so the console enum's valueOf
 * throws IllegalArgumentException when the API sends a name the console type lacks. Device content
 * types and the task state CANCELLING are mapped explicitly. Query progress and policy conversions
 * also render content: finished query results become an escaped HTML table, and policy messages
 * become protobuf text format.
 */
package com.peldavik.ui.webconsole.server;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.proto.MGMTAPI$AuditEvent;
import com.peldavik.proto.MGMTAPI$Device;
import com.peldavik.proto.MGMTAPI$DeviceContent;
import com.peldavik.proto.MGMTAPI$GetQueryProgressResponse;
import com.peldavik.proto.MGMTAPI$HealthManagerStatus;
import com.peldavik.proto.MGMTAPI$PolicyPreset;
import com.peldavik.proto.MGMTAPI$PolicyRule;
import com.peldavik.proto.MGMTAPI$Resource;
import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MGMTAPI$ServiceDescription$NetworkEndpoint;
import com.peldavik.proto.MGMTAPI$TableResultRow;
import com.peldavik.proto.MGMTAPI$Task;
import com.peldavik.proto.MGMTAPI$Volume;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the management API's messages into the console's data classes.
 */
final class ConsoleConverter {
  private ConsoleConverter() {
  }

  /**
   * Only the IP address of each network endpoint is kept, in the API's order.
   */
  static ServiceDescriptor toServiceDescriptor(MGMTAPI$ServiceDescription service) {
    List<String> addresses = new ArrayList<>();
    for (MGMTAPI$ServiceDescription$NetworkEndpoint endpoint : service.getNetworkAddressesList()) {
      addresses.add(endpoint.getIpAddress());
    }
    // The service type is matched to the console enum by constant name.
    return new ServiceDescriptor(service.getServiceUuid(), service.getServiceName(),
        ServiceDescriptor.ServiceType.valueOf(service.getServiceType().name()),
        service.getIsAvailable(), service.getIsRegistered(), service.getLastSeenTimestampMs(),
        service.getReleaseVersion(), service.hasStatusServer(), addresses);
  }

  static DeviceDescriptor toDeviceDescriptor(MGMTAPI$Device device) {
    // The device id becomes a string. defective holds only when a health record exists and its
    // status is named DEFECTIVE. The third error count adds SMART CRC errors to reported
    // uncorrectable errors, so 2 and 3 give 5. lifeLeftPercent is null when the field is absent.
    DeviceDescriptor.Builder builder = new DeviceDescriptor.Builder()
        .deviceId(String.valueOf(device.getDeviceId()))
        .hostName(device.getHostName())
        .deviceType(DeviceDescriptor.DeviceHardwareType.valueOf(
            device.getDetectedDiskType().name()))
        .status(DeviceDescriptor.DeviceStatus.valueOf(device.getDeviceStatus().name()))
        .tags(device.getDeviceTagsList())
        .primaryDevice(device.getIsPrimary())
        .defective(device.hasDeviceHealth() && device.getDeviceHealth().getHealthStatus().name()
            .equals("DEFECTIVE"))
        .empty(device.getIsEmpty())
        .space(device.getUsedDiskSpaceBytes(), device.getTotalDiskSpaceBytes())
        .fileCount(device.getFileCount())
        .volumeDatabaseCount(device.getVolumeDatabaseCount())
        .registryDatabaseCount(device.getRegistryDatabaseCount())
        .errorCounts(device.getIoErrorCount(), device.getCrcErrorCount(),
            device.getSmartCrcErrorCount() + device.getReportedUncorrect())
        .lifeLeftPercent(device.hasDeviceLifeLeft() ? device.getDeviceLifeLeft() : null)
        .currentUtilization(device.getCurrentUtilization());
    // A device counts as registered only if it has at least one content and none of them has a
    // deregistration time; with no content it is unregistered, and a single content deregistered
    // at any nonzero time makes the whole device unregistered.
    boolean registered = device.getContentCount() > 0;
    for (MGMTAPI$DeviceContent content : device.getContentList()) {
      registered &= content.getDeregisteredAtMs() == 0;
      // Contents are added in API order, and each type goes through toContentType, which throws on
      // a name it does not know.
      builder.addContent(new DeviceContent(toContentType(content.getContentType().name()),
          content.getServiceUuid(), content.getIsAvailable()));
    }
    return builder.registered(registered).build();
  }

  /** The API's DATA, METADATA and REGISTRY contents. */
  static DeviceContent.ContentType toContentType(String apiContentType) {
    switch (apiContentType) {
      case "DATA":
        return DeviceContent.ContentType.DATA_DEVICE;
      case "METADATA":
        return DeviceContent.ContentType.METADATA_DEVICE;
      case "REGISTRY":
        return DeviceContent.ContentType.DIR_DEVICE;
      default:
        // An unknown type throws rather than being filed under one of the three console types.
        throw new IllegalArgumentException("Unknown device content type " + apiContentType);
    }
  }

  static VolumeDescriptor toVolumeDescriptor(MGMTAPI$Volume volume) {
    // A positive erasure request timestamp marks the volume as being erased; bucket names are
    // copied into a new list, and only the number of replica devices is passed on.
    return new VolumeDescriptor(volume.getVolumeUuid(), volume.getName(),
        volume.getTenantDomain(), volume.getCreationTimestampMs(),
        volume.getErasureRequestTimestampMs() > 0, new ArrayList<>(volume.getBucketNameList()),
        volume.getReplicaDeviceIdsCount());
  }

  static TaskInfo toTaskInfo(MGMTAPI$Task task) {
    TaskInfo.Builder builder = new TaskInfo.Builder()
        .taskId(task.getTaskId())
        .superTaskId(task.hasSuperTaskId() ? task.getSuperTaskId() : null)
        .taskType(task.getTaskType().name())
        .taskState(toTaskState(task.getTaskState().name()))
        .errorMessage(task.getBriefErrorMessage())
        .progress(task.getProgressSummary().getSuccessFraction(),
            task.getProgressSummary().getHumanReadableSummary())
        .timestamps(task.getSubmissionTimestampMs(), task.getBeginTimestampMs(),
            task.getEndTimestampMs(), task.getTotalRuntimeMs());
    // Priority is set only when the field is present; otherwise the builder keeps whatever it
    // holds by default.
    if (task.hasTaskPriority()) {
      builder.taskPriority(TaskInfo.TaskPriority.valueOf(task.getTaskPriority().name()));
    }
    // A volume UUID is passed only when the task is restricted to exactly one volume; with none or
    // several, none is set.
    if (task.getRestrictToVolumesCount() == 1) {
      builder.volumeUuid(task.getRestrictToVolumes(0));
    }
    return builder.build();
  }

  /** The API spells CANCELLING with two l. */
  static TaskInfo.TaskState toTaskState(String apiState) {
    // "CANCELLING" maps to CANCELING; any other name must match a TaskState constant exactly, or
    // valueOf throws.
    return "CANCELLING".equals(apiState) ? TaskInfo.TaskState.CANCELING
        : TaskInfo.TaskState.valueOf(apiState);
  }

  static QuotaResource toQuotaResource(MGMTAPI$Resource resource) {
    // The resource value is widened to double.
    return new QuotaResource(QuotaResource.Type.valueOf(resource.getType().name()),
        (double) resource.getValue());
  }

  static AuditEvent toAuditEvent(MGMTAPI$AuditEvent event) {
    // The subject type is null when the event has none, rather than the enum's default.
    return new AuditEvent(event.getTimestampMs(), event.getUsername(),
        event.hasSubjectType() ? AuditEvent.SubjectType.valueOf(event.getSubjectType().name())
            : null,
        event.getSubjectId(), event.getAction(), event.getComment());
  }

  static HealthManagerStatus toHealthStatus(MGMTAPI$HealthManagerStatus status) {
    // The health reasons are copied into a new list.
    return new HealthManagerStatus(
        HealthManagerStatus.SystemHealth.valueOf(status.getSystemHealth().name()),
        new ArrayList<>(status.getSystemHealthReasonList()));
  }

  static PolicyPreset toPolicyPreset(MGMTAPI$PolicyPreset preset) {
    // The preset's policies are passed on as protobuf text format, not as a message.
    return new PolicyPreset(preset.getId(), TextFormat.printer().printToString(
        preset.getPolicies()), preset.getDeprecated());
  }

  /** A global rule has no scope restrictions; else it is restricted to tenants and volumes. */
  static PolicyRule toPolicyRule(MGMTAPI$PolicyRule rule) {
    List<PolicyRule.Scope> scopes = new ArrayList<>();
    // Each non-empty id list becomes one scope, tenants before volumes; when both are empty the
    // scope list stays empty, which makes the rule global.
    if (rule.getScope().getTenantIdCount() > 0) {
      scopes.add(new PolicyRule.Scope(PolicyRule.ScopeType.TENANT,
          rule.getScope().getTenantIdList()));
    }
    if (rule.getScope().getVolumeUuidCount() > 0) {
      scopes.add(new PolicyRule.Scope(PolicyRule.ScopeType.VOLUME,
          rule.getScope().getVolumeUuidList()));
    }
    // enabled is null when the field is absent, which keeps unset apart from false; a present
    // preset is converted through toPolicyPreset, and present policies are rendered as text
    // format.
    return new PolicyRule.Builder()
        .uuid(rule.getUuid())
        .name(rule.getName())
        .description(rule.getDescription())
        .creator(rule.getCreator())
        .enabled(rule.hasEnabled() ? rule.getEnabled() : null)
        .isDefault(rule.getDefault())
        .orderingNumber(rule.getOrderingNumber())
        .scope(scopes)
        .policyPreset(rule.hasPolicyPreset() ? toPolicyPreset(rule.getPolicyPreset()) : null)
        .policies(rule.hasPolicies() ? TextFormat.printer().printToString(rule.getPolicies())
            : null)
        .build();
  }

  static GetQueryProgress toQueryProgress(MGMTAPI$GetQueryProgressResponse progress) {
    String report = null;
    // A report is built only when the status is named DONE; in every other status it stays null.
    if (progress.getQueryStatus().name().equals("DONE")) {
      report = toHtmlReport(progress.getResultRowList());
    }
    return new GetQueryProgress(GetQueryProgress.Status.valueOf(progress.getQueryStatus().name()),
        progress.getItemsTotal(), progress.getItemsProcessed(), progress.getVolumesTotal(),
        progress.getVolumesDone(), report);
  }

  /** The result rows as an HTML page with one table; the first row is the header. */
  static String toHtmlReport(List<MGMTAPI$TableResultRow> rows) {
    // No rows give null, not an empty page, so a DONE query without results also has no report.
    if (rows.isEmpty()) {
      return null;
    }
    StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\">"
        + "<title>Report</title></head><body><table border=\"1\" cellspacing=\"0\">");
    for (int i = 0; i < rows.size(); i++) {
      // Cells of the first row use th, so it renders as the table header; all later rows use td.
      String cell = i == 0 ? "th" : "td";
      html.append("<tr>");
      for (String column : rows.get(i).getColumnList()) {
        // Every cell is HTML-escaped, so a column containing "<b>" shows those characters as text
        // instead of markup.
        html.append('<').append(cell).append('>')
            .append(HtmlEscapers.htmlEscaper().escape(column))
            .append("</").append(cell).append('>');
      }
      html.append("</tr>");
    }
    return html.append("</table></body></html>").toString();
  }

  /** The named field of a message; null when the API's schema has no such field. */
  static Descriptors.FieldDescriptor field(Message.Builder message, String name) {
    // The lookup goes by the field's name in the schema, as in "name".
    return message.getDescriptorForType().findFieldByName(name);
  }
}
