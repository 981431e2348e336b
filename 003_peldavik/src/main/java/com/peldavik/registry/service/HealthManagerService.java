/*
 * Serves the health-manager RPCs by checking the caller's access, asking the HealthManager backend
 * for data or a change, and replying once through the RpcCall with a built response and a null
 * second argument. The status and support-data calls both require HEALTHMANAGER_STATUS_GET. The
 * mount-error and device-group calls accept callers with management access, and otherwise require
 * ServiceAccessControl.allowOnlyServices to pass. Device groups are converted from the backend's
 * placement groups into proto device groups, tag groups and policy rules.
 */
package com.peldavik.registry.service;

import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.maintenance.healthmanager.HealthManager;
import com.peldavik.d.model.PlacementGroup;
import com.peldavik.proto.HEALTHMANAGER$DeviceGroup;
import com.peldavik.proto.HEALTHMANAGER$DeviceGroup$Builder;
import com.peldavik.proto.HEALTHMANAGER$DeviceGroup$TagGroup;
import com.peldavik.proto.HEALTHMANAGER$DeviceGroup$TagGroup$Builder;
import com.peldavik.proto.HEALTHMANAGER$GetDeviceGroupsRequest;
import com.peldavik.proto.HEALTHMANAGER$GetDeviceGroupsResponse;
import com.peldavik.proto.HEALTHMANAGER$GetDeviceGroupsResponse$Builder;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerStatusRequest;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerStatusResponse;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerSupportDataRequest;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerSupportDataResponse;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER$SetDeviceMountErrorRequest;
import com.peldavik.proto.HEALTHMANAGER$SetDeviceMountErrorResponse;
import com.peldavik.proto.HEALTHMANAGERServiceSkeleton;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.List;
import java.util.SortedSet;

public class HealthManagerService extends HEALTHMANAGERServiceSkeleton {

  private final HealthManager backend;
  private final RpcAccessControl accessChecker;

  public HealthManagerService(HealthManager backend, RpcAccessControl accessChecker) {
    this.backend = backend;
    this.accessChecker = accessChecker;
  }

  @Override
  public void getHealthManagerStatus(
      HEALTHMANAGER$GetHealthManagerStatusRequest request, RpcCall e) {
    accessChecker.resolveAccessScope(e).checkPermission(Permission.HEALTHMANAGER_STATUS_GET);

    HEALTHMANAGER$HealthManagerStatus status = backend.getHealthStatus();

    e.sendResponse(
        HEALTHMANAGER$GetHealthManagerStatusResponse.newBuilder()
            .setHealthManagerStatus(status)
            .build(),
        null);
  }

  @Override
  public void getHealthManagerSupportData(
      HEALTHMANAGER$GetHealthManagerSupportDataRequest request, RpcCall e) {
    accessChecker.resolveAccessScope(e).checkPermission(Permission.HEALTHMANAGER_STATUS_GET);

    String supportData = backend.getSupportData();

    e.sendResponse(
        HEALTHMANAGER$GetHealthManagerSupportDataResponse.newBuilder()
            .setSupportData(supportData)
            .build(),
        null);
  }

  @Override
  public void setDeviceMountError(
      HEALTHMANAGER$SetDeviceMountErrorRequest request, RpcCall e) {
    // Callers with management access reach the backend here without any permission check; every
    // other caller must pass the service-only check.
    if (!accessChecker.hasManagementAccess(e)) {
      ServiceAccessControl.allowOnlyServices(e);
    }
    // An empty FS UUID is rejected before the backend is called, so no device is marked for it.
    RpcChecks.checkArgument(!request.getFsUuid().isEmpty(), "No target FS UUID specified");

    // notUpdated is the inverse of the backend's result: a false from markDeviceDefective is
    // reported as notUpdated = true.
    boolean notUpdated =
        !backend.markDeviceDefective(request.getFsUuid(), request.getErrorReportBytes());
    e.sendResponse(
        HEALTHMANAGER$SetDeviceMountErrorResponse.newBuilder().setNotUpdated(notUpdated).build(),
        null);
  }

  @Override
  public void getDeviceGroups(HEALTHMANAGER$GetDeviceGroupsRequest request, RpcCall e) {
    AccessContext accessContext = accessChecker.resolveAccessScope(e);
    // Management callers also need DEVICE_GROUPS_GET, while non-management callers are gated only
    // by the service-only check.
    if (accessChecker.hasManagementAccess(e)) {
      accessContext.checkPermission(Permission.DEVICE_GROUPS_GET);
    } else {
      ServiceAccessControl.allowOnlyServices(e);
    }
    List<PlacementGroup> deviceGroups = backend.getPlacementGroups();

    HEALTHMANAGER$GetDeviceGroupsResponse$Builder responseBuilder =
        HEALTHMANAGER$GetDeviceGroupsResponse.newBuilder();
    for (PlacementGroup placementGroup : deviceGroups) {
      HEALTHMANAGER$DeviceGroup$Builder groupBuilder = HEALTHMANAGER$DeviceGroup.newBuilder();

      // Each tag set becomes one tag group. For example, the set {"ssd", "~slow"} gives required
      // tag "ssd" and forbidden tag "slow".
      for (SortedSet<String> tagSet : placementGroup.getTagSets()) {
        HEALTHMANAGER$DeviceGroup$TagGroup$Builder tagGroupBuilder =
            HEALTHMANAGER$DeviceGroup$TagGroup.newBuilder();
        for (String tag : tagSet) {
          // A leading "~" marks a tag the device must not have.
          if (tag.startsWith("~")) {
            tagGroupBuilder.addForbiddenTag(tag.substring(1));
          } else {
            tagGroupBuilder.addRequiredTag(tag);
          }
        }
        groupBuilder.addTagGroup(tagGroupBuilder);
      }
      // A null or empty rule list adds nothing, so the proto group's policy rules stay empty.
      if (placementGroup.getPolicyRules() != null && !placementGroup.getPolicyRules().isEmpty()) {
        groupBuilder.addAllPolicyRule(placementGroup.getPolicyRules());
      }
      // A placement group with no tag sets is still added, as a device group with no tag groups.
      responseBuilder.addDeviceGroup(groupBuilder);
    }

    e.sendResponse(responseBuilder.build(), null);
  }
}
