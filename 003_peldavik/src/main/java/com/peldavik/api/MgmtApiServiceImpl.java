/*
 * Serves the management API over RPC by handing each procedure's request to one shared
 * ManagementSession and sending back what it returns. Each procedure goes through answer, which
 * runs the session work under the caller's delegation credentials, turns thrown exceptions into
 * ErrorResponseException and only then sends the response. Most procedures pass the request as it
 * is and get the whole response message back. The rest unpack fields, turn unset optional fields
 * into null, and wrap the session's result (a list, an id or nothing) into the response message
 * themselves.
 */
package com.peldavik.api;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.proto.MGMTAPI$AcknowledgeAlertRequest;
import com.peldavik.proto.MGMTAPI$AddCaRequest;
import com.peldavik.proto.MGMTAPI$AddCaResponse;
import com.peldavik.proto.MGMTAPI$AnalyzeVolumesRequest;
import com.peldavik.proto.MGMTAPI$CancelNetworkTestRequest;
import com.peldavik.proto.MGMTAPI$CancelQueryRequest;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityRequest;
import com.peldavik.proto.MGMTAPI$ConfigureRuleRequest;
import com.peldavik.proto.MGMTAPI$CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI$CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$CreateMirroredVolumeRequest;
import com.peldavik.proto.MGMTAPI$CreateMirroredVolumeResponse;
import com.peldavik.proto.MGMTAPI$CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$CreateNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetRequest;
import com.peldavik.proto.MGMTAPI$CreateUserRequest;
import com.peldavik.proto.MGMTAPI$DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI$DeleteAccessKeyCredentialsResponse;
import com.peldavik.proto.MGMTAPI$DeleteNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$DumpEffectivePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$DumpPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$ExportPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$GetAddKeySlotDataRequest;
import com.peldavik.proto.MGMTAPI$GetAnalyzeReportsRequest;
import com.peldavik.proto.MGMTAPI$GetAuditLogRequest;
import com.peldavik.proto.MGMTAPI$GetAuditLogResponse;
import com.peldavik.proto.MGMTAPI$GetClientListRequest;
import com.peldavik.proto.MGMTAPI$GetClientListResponse;
import com.peldavik.proto.MGMTAPI$GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceGroupsRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceListRequest;
import com.peldavik.proto.MGMTAPI$GetFiringRulesRequest;
import com.peldavik.proto.MGMTAPI$GetFiringRulesResponse;
import com.peldavik.proto.MGMTAPI$GetDeviceTagsRequest;
import com.peldavik.proto.MGMTAPI$GetEncryptStatusRequest;
import com.peldavik.proto.MGMTAPI$GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI$GetFileMetadataDumpRequest;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusRequest;
import com.peldavik.proto.MGMTAPI$GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.MGMTAPI$GetLatestEventRequest;
import com.peldavik.proto.MGMTAPI$GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.MGMTAPI$GetNetworkTestResultRequest;
import com.peldavik.proto.MGMTAPI$GetNotificationRulesRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$GetQueryProgressRequest;
import com.peldavik.proto.MGMTAPI$GetRulesRequest;
import com.peldavik.proto.MGMTAPI$GetTopCapacityConsumerRequest;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosResponse;
import com.peldavik.proto.MGMTAPI$ImportAccessKeysRequest;
import com.peldavik.proto.MGMTAPI$ImportAccessKeysResponse;
import com.peldavik.proto.MGMTAPI$ImportPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$MakeDeviceRequest;
import com.peldavik.proto.MGMTAPI$QueryFilesRequest;
import com.peldavik.proto.MGMTAPI$RegenerateDatabaseRequest;
import com.peldavik.proto.MGMTAPI$RegenerateDatabaseResponse;
import com.peldavik.proto.MGMTAPI$RemoveKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$ResolveGlobalFileIdRequest;
import com.peldavik.proto.MGMTAPI$ResolvePolicyRuleNameRequest;
import com.peldavik.proto.MGMTAPI$ResolveTenantNameRequest;
import com.peldavik.proto.MGMTAPI$SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyRequest;
import com.peldavik.proto.MGMTAPI$SetNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$SilenceAlertRequest;
import com.peldavik.proto.MGMTAPI$StartNetworkTestRequest;
import com.peldavik.proto.MGMTAPI$UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$UpdateDeviceRequest;
import com.peldavik.proto.MGMTAPI$UpdateDeviceResponse;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$UpdateUserRequest;
import com.peldavik.proto.MGMTAPI$VerifyLicenseRequest;
import com.peldavik.proto.MGMTAPI$WhoAmIRequest;
import com.peldavik.proto.MGMTAPI$CreateTaskRequest;
import com.peldavik.proto.MGMTAPI$CreateTaskResponse;
import com.peldavik.proto.MGMTAPI$CreateVolumeRequest;
import com.peldavik.proto.MGMTAPI$CreateVolumeResponse;
import com.peldavik.proto.MGMTAPI$DeleteTenantRequest;
import com.peldavik.proto.MGMTAPI$DeleteTenantResponse;
import com.peldavik.proto.MGMTAPI$DeleteVolumeRequest;
import com.peldavik.proto.MGMTAPI$DeleteVolumeResponse;
import com.peldavik.proto.MGMTAPI$GenerateAsyncSupportDumpRequest;
import com.peldavik.proto.MGMTAPI$GenerateAsyncSupportDumpResponse;
import com.peldavik.proto.MGMTAPI$GetConfigurationRequest;
import com.peldavik.proto.MGMTAPI$GetQuotaRequest;
import com.peldavik.proto.MGMTAPI$GetQuotaResponse;
import com.peldavik.proto.MGMTAPI$GetServicesRequest;
import com.peldavik.proto.MGMTAPI$GetServicesResponse;
import com.peldavik.proto.MGMTAPI$GetSupportDumpStatusRequest;
import com.peldavik.proto.MGMTAPI$GetSystemStatisticsRequest;
import com.peldavik.proto.MGMTAPI$GetTaskListRequest;
import com.peldavik.proto.MGMTAPI$GetTaskListResponse;
import com.peldavik.proto.MGMTAPI$GetTenantsRequest;
import com.peldavik.proto.MGMTAPI$GetTenantsResponse;
import com.peldavik.proto.MGMTAPI$GetUsersRequest;
import com.peldavik.proto.MGMTAPI$GetUsersResponse;
import com.peldavik.proto.MGMTAPI$GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeListResponse;
import com.peldavik.proto.MGMTAPI$SetConfigurationRequest;
import com.peldavik.proto.MGMTAPI$SetConfigurationResponse;
import com.peldavik.proto.MGMTAPI$SetQuotaRequest;
import com.peldavik.proto.MGMTAPI$SetQuotaResponse;
import com.peldavik.proto.MGMTAPI$SetTenantRequest;
import com.peldavik.proto.MGMTAPI$SetTenantResponse;
import com.peldavik.proto.MGMTAPI$UpdateVolumeRequest;
import com.peldavik.proto.MGMTAPI$UpdateVolumeResponse;
import com.peldavik.proto.MGMTAPIServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The management API as an RPC service: every procedure runs the session method of the same
 * name with the caller's credentials and answers with its result. Rejected arguments answer
 * INVALID_ARGUMENTS, failures as error responses.
 */
class MgmtApiServiceImpl extends MGMTAPIServiceSkeleton {
  /**
   * The only state of the service; every procedure of every caller goes to this one session.
   */
  private final ManagementSession session;

  MgmtApiServiceImpl(ManagementSession session) {
    this.session = session;
  }

  /** Runs the call as the user of the request and sends its answer. */
  static void answer(RpcCall call, Callable<? extends Message> method)
      throws ErrorResponseException, IOException {
    // Every catch branch below throws, so response is surely assigned when the send is reached.
    Message response;
    // The delegation scope covers only the session work and is closed by try-with-resources
    // whether the call returns or throws, so the send below runs outside it.
    try (RpcControl$Scope scope = RpcControl.withDelegation(call.getDelegationCredentials())) {
      // The response builders inside the lambdas run here too, so an exception while building the
      // message takes the same error mapping as one from the session.
      response = method.call();
    } catch (ErrorResponseException e) {
      // Caught first so an error that already carries its type is passed on as it is and not
      // wrapped again by the generic branch.
      throw e;
    } catch (IllegalArgumentException | IllegalStateException e) {
      // Only these two runtime types count as rejected arguments; any other runtime exception,
      // such as a NullPointerException, falls to the generic branch. The message is passed as the
      // argument to "%s", so a percent sign in it is not taken as part of the pattern.
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "%s", e.getMessage());
    } catch (Exception e) {
      // an error of the session's services keeps its type, a plain IOException is an IO_ERROR
      throw new ErrorResponseException(e);
    }
    // Reached only when the call succeeded; an IOException from sending is not mapped and goes to
    // the caller of answer.
    call.sendResponse(response, null);
  }

  /**
   * From here through whoAmI each procedure passes its whole request to the session and sends back
   * the response message the session builds; answer adds only delegation and error mapping.
   */
  @Override
  public void getDeviceList(MGMTAPI$GetDeviceListRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getDeviceList(request));
  }

  @Override
  public void configureRule(MGMTAPI$ConfigureRuleRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.configureRule(request));
  }

  @Override
  public void getRules(MGMTAPI$GetRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getRules(request));
  }

  @Override
  public void setLicenseKey(MGMTAPI$SetLicenseKeyRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.setLicenseKey(request));
  }

  @Override
  public void getTopConsumer(MGMTAPI$GetTopCapacityConsumerRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getTopConsumer(request));
  }

  @Override
  public void createUser(MGMTAPI$CreateUserRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.createUser(request));
  }

  @Override
  public void updateUser(MGMTAPI$UpdateUserRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.updateUser(request));
  }

  @Override
  public void resolveTenantName(MGMTAPI$ResolveTenantNameRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.resolveTenantName(request));
  }

  /**
   * The session returns the whole response message, as for the procedures above.
   */
  @Override
  public void getLatestEvent(MGMTAPI$GetLatestEventRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getLatestEvent(request));
  }

  @Override
  public void verifyLicense(MGMTAPI$VerifyLicenseRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.verifyLicense(request));
  }

  @Override
  public void makeDevice(MGMTAPI$MakeDeviceRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.makeDevice(request));
  }

  @Override
  public void createAccessKeyCredentials(MGMTAPI$CreateAccessKeyCredentialsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.createAccessKeyCredentials(request));
  }

  @Override
  public void getHealthManagerStatus(MGMTAPI$GetHealthManagerStatusRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getHealthManagerStatus(request));
  }

  @Override
  public void getUnformattedDevices(MGMTAPI$GetUnformattedDevicesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getUnformattedDevices(request));
  }

  @Override
  public void getPolicyRuleSets(MGMTAPI$GetPolicyRuleSetsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getPolicyRuleSets(request));
  }

  @Override
  public void getPolicyRules(MGMTAPI$GetPolicyRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getPolicyRules(request));
  }

  @Override
  public void filterPolicyRules(MGMTAPI$FilterPolicyRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.filterPolicyRules(request));
  }

  @Override
  public void createPolicyRule(MGMTAPI$CreatePolicyRuleRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.createPolicyRule(request));
  }

  @Override
  public void updatePolicyRules(MGMTAPI$UpdatePolicyRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.updatePolicyRules(request));
  }

  @Override
  public void deletePolicyRules(MGMTAPI$DeletePolicyRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.deletePolicyRules(request));
  }

  @Override
  public void createPolicyRuleSet(MGMTAPI$CreatePolicyRuleSetRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.createPolicyRuleSet(request));
  }

  @Override
  public void changePolicyRulePriority(MGMTAPI$ChangePolicyRulePriorityRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.changePolicyRulePriority(request));
  }

  @Override
  public void getPolicyPresets(MGMTAPI$GetPolicyPresetsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getPolicyPresets(request));
  }

  @Override
  public void resolvePolicyRuleName(MGMTAPI$ResolvePolicyRuleNameRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.resolvePolicyRuleName(request));
  }

  @Override
  public void exportPolicyRules(MGMTAPI$ExportPolicyRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.exportPolicyRules(request));
  }

  @Override
  public void importPolicyRules(MGMTAPI$ImportPolicyRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.importPolicyRules(request));
  }

  @Override
  public void dumpPolicyPresets(MGMTAPI$DumpPolicyPresetsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.dumpPolicyPresets(request));
  }

  @Override
  public void dumpEffectivePolicyRules(MGMTAPI$DumpEffectivePolicyRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.dumpEffectivePolicyRules(request));
  }

  @Override
  public void createNotificationRule(MGMTAPI$CreateNotificationRuleRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.createNotificationRule(request));
  }

  @Override
  public void deleteNotificationRule(MGMTAPI$DeleteNotificationRuleRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.deleteNotificationRule(request));
  }

  @Override
  public void getNotificationRules(MGMTAPI$GetNotificationRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getNotificationRules(request));
  }

  @Override
  public void setNotificationRule(MGMTAPI$SetNotificationRuleRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.setNotificationRule(request));
  }

  /**
   * Silencing and acknowledging are separate procedures, each with its own request type, and both
   * pass that request through unchanged.
   */
  @Override
  public void silenceAlert(MGMTAPI$SilenceAlertRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.silenceAlert(request));
  }

  @Override
  public void acknowledgeAlert(MGMTAPI$AcknowledgeAlertRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.acknowledgeAlert(request));
  }

  /**
   * The keystore procedures from here to getEncryptedVolumeKey pass their request through
   * unchanged, and the session returns the whole response.
   */
  @Override
  public void createNewUserKeystoreSlot(MGMTAPI$CreateNewUserKeystoreSlotRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.createNewUserKeystoreSlot(request));
  }

  @Override
  public void removeKeystoreSlot(MGMTAPI$RemoveKeystoreSlotRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.removeKeystoreSlot(request));
  }

  @Override
  public void setEncryptedVolumeKey(MGMTAPI$SetEncryptedVolumeKeyRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.setEncryptedVolumeKey(request));
  }

  @Override
  public void unlockMasterKeystoreSlot(MGMTAPI$UnlockMasterKeystoreSlotRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.unlockMasterKeystoreSlot(request));
  }

  @Override
  public void createMasterKeystoreSlot(MGMTAPI$CreateMasterKeystoreSlotRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.createMasterKeystoreSlot(request));
  }

  @Override
  public void getDefaultKeyStoreSlotParams(MGMTAPI$GetDefaultKeyStoreSlotParamsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getDefaultKeyStoreSlotParams(request));
  }

  @Override
  public void getKeyStoreSlotWithoutHash(MGMTAPI$GetKeyStoreSlotWithoutHashRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getKeyStoreSlotWithoutHash(request));
  }

  @Override
  public void getAddKeySlotData(MGMTAPI$GetAddKeySlotDataRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getAddKeySlotData(request));
  }

  @Override
  public void getEncryptedVolumeKey(MGMTAPI$GetEncryptedVolumeKeyRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getEncryptedVolumeKey(request));
  }

  /**
   * The session method used here is getEncryptStatusRequest; like the others it takes the whole
   * request and returns the response message.
   */
  @Override
  public void getEncryptStatus(MGMTAPI$GetEncryptStatusRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getEncryptStatusRequest(request));
  }

  @Override
  public void getFileMetadataDump(MGMTAPI$GetFileMetadataDumpRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getFileMetadataDump(request));
  }

  @Override
  public void resolveGlobalFileId(MGMTAPI$ResolveGlobalFileIdRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.resolveGlobalFileId(request));
  }

  /**
   * Starting, cancelling and reading a network test are three separate procedures, each passing
   * its request through unchanged.
   */
  @Override
  public void startNetworkTest(MGMTAPI$StartNetworkTestRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.startNetworkTest(request));
  }

  @Override
  public void cancelNetworkTest(MGMTAPI$CancelNetworkTestRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.cancelNetworkTest(request));
  }

  @Override
  public void getNetworkTestResult(MGMTAPI$GetNetworkTestResultRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getNetworkTestResult(request));
  }

  @Override
  public void getDeviceTags(MGMTAPI$GetDeviceTagsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getDeviceTags(request));
  }

  @Override
  public void getMasterKeystoreSlots(MGMTAPI$GetMasterKeystoreSlotsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getMasterKeystoreSlots(request));
  }

  @Override
  public void removeMasterKeystoreSlot(MGMTAPI$RemoveMasterKeystoreSlotRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.removeMasterKeystoreSlot(request));
  }

  /**
   * analyzeVolumes, getQueryProgress, cancelQuery and queryFiles each hand over their request
   * unchanged and send back the session's own response.
   */
  @Override
  public void analyzeVolumes(MGMTAPI$AnalyzeVolumesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.analyzeVolumes(request));
  }

  @Override
  public void getQueryProgress(MGMTAPI$GetQueryProgressRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getQueryProgress(request));
  }

  @Override
  public void cancelQuery(MGMTAPI$CancelQueryRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.cancelQuery(request));
  }

  @Override
  public void queryFiles(MGMTAPI$QueryFilesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.queryFiles(request));
  }

  @Override
  public void getDeviceGroups(MGMTAPI$GetDeviceGroupsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.getDeviceGroups(request));
  }

  @Override
  public void whoAmI(MGMTAPI$WhoAmIRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> session.whoAmI(request));
  }

  /**
   * The session takes the type list and a regex, null when the request has none, and returns the
   * services; the response is assembled here. The has-checks here and below let the session tell
   * an absent optional field from one holding its default value.
   */
  @Override
  public void getServices(MGMTAPI$GetServicesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> MGMTAPI$GetServicesResponse.newBuilder().addAllService(session.getServices(
        request.getServiceTypeList(), request.hasRegexFilter() ? request.getRegexFilter() : null)).build());
  }

  /**
   * The session takes the whole request but returns only the rules, which are wrapped here.
   */
  @Override
  public void getFiringRules(MGMTAPI$GetFiringRulesRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> MGMTAPI$GetFiringRulesResponse.newBuilder().addAllRule(session.getFiringRules(request)).build());
  }

  /**
   * The session returns the volumes as a collection; addAll copies them into the response.
   */
  @Override
  public void getVolumeList(MGMTAPI$GetVolumeListRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> MGMTAPI$GetVolumeListResponse.newBuilder().addAllVolume(session.getVolumeList(request)).build());
  }

  /**
   * The session returns the uuid of the new volume, which is the only content of the response.
   */
  @Override
  public void createVolume(MGMTAPI$CreateVolumeRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> MGMTAPI$CreateVolumeResponse.newBuilder().setVolumeUuid(session.createVolume(request)).build());
  }

  @Override
  public void updateVolume(MGMTAPI$UpdateVolumeRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // A block lambda that returns a message makes this a Callable; the empty default response
    // tells the caller only that the update did not throw.
    answer(call, () -> {
      session.updateVolume(request);
      return MGMTAPI$UpdateVolumeResponse.getDefaultInstance();
    });
  }

  @Override
  public void deleteVolume(MGMTAPI$DeleteVolumeRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> {
      // Only the uuid is taken from the request; any other field is not passed on.
      session.deleteVolume(request.getVolumeUuid());
      return MGMTAPI$DeleteVolumeResponse.getDefaultInstance();
    });
  }

  @Override
  public void getConfigurations(MGMTAPI$GetConfigurationRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // Both filters are optional, and each is passed as null when unset, so the session receives no
    // filter at all rather than an empty one.
    answer(call, () -> session.getConfigurations(request.hasConfigurationType() ? request.getConfigurationType() : null,
        request.hasConfigurationName() ? request.getConfigurationName() : null));
  }

  /**
   * The whole request is passed on, and the reply carries no data beyond success.
   */
  @Override
  public void setConfiguration(MGMTAPI$SetConfigurationRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> {
      session.setConfiguration(request);
      return MGMTAPI$SetConfigurationResponse.getDefaultInstance();
    });
  }

  @Override
  public void getUsers(MGMTAPI$GetUsersRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The repeated id list is passed as the request returns it; an empty list reaches the session
    // as it is.
    answer(call, () -> MGMTAPI$GetUsersResponse.newBuilder()
        .addAllUserConfiguration(session.getUsers(request.getUserIdList())).build());
  }

  @Override
  public void getTenants(MGMTAPI$GetTenantsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The tenant ids are copied into a new ArrayList before the session sees them, unlike
    // getUsers, which passes the request's list directly.
    answer(call, () -> MGMTAPI$GetTenantsResponse.newBuilder()
        .addAllTenant(session.getTenants(new ArrayList<>(request.getTenantIdList()))).build());
  }

  @Override
  public void setTenant(MGMTAPI$SetTenantRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The session gets the tenant and the labels to apply on creation, and returns the tenant id
    // that goes into the response.
    answer(call, () -> MGMTAPI$SetTenantResponse.newBuilder()
        .setTenantId(session.setTenant(request.getTenant(), request.getOnCreateLabelList())).build());
  }

  @Override
  public void deleteTenant(MGMTAPI$DeleteTenantRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // Only the tenant id is passed on, and the empty response means the delete did not throw.
    answer(call, () -> {
      session.deleteTenant(request.getTenantId());
      return MGMTAPI$DeleteTenantResponse.getDefaultInstance();
    });
  }

  @Override
  public void getQuota(MGMTAPI$GetQuotaRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The session receives the whole request and returns the quota entries that the response
    // carries.
    answer(call, () -> MGMTAPI$GetQuotaResponse.newBuilder().addAllQuota(session.getQuota(request)).build());
  }

  @Override
  public void setQuota(MGMTAPI$SetQuotaRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> {
      // Only the quota list is passed on; it may be empty, since repeated fields are never null.
      session.setQuota(request.getQuotaList());
      return MGMTAPI$SetQuotaResponse.getDefaultInstance();
    });
  }

  @Override
  public void getTasks(MGMTAPI$GetTaskListRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The session returns the task list, which is copied into the response.
    answer(call, () -> MGMTAPI$GetTaskListResponse.newBuilder().addAllTask(session.getTasks(request)).build());
  }

  /** Unset settings, comment and priority are passed on as null, as the session's own callers do. */
  @Override
  public void createTask(MGMTAPI$CreateTaskRequest r, RpcCall call) throws ErrorResponseException, IOException {
    // The restriction lists are repeated fields and go to the session as lists, possibly empty,
    // never as null.
    answer(call, () -> MGMTAPI$CreateTaskResponse.newBuilder().setTaskId(session.createTask(r.getTaskType(),
        r.hasRebalanceSettings() ? r.getRebalanceSettings() : null, r.hasScrubSettings() ? r.getScrubSettings() : null,
        r.hasCatchUpSettings() ? r.getCatchUpSettings() : null,
        r.hasMakeDeviceSettings() ? r.getMakeDeviceSettings() : null,
        r.hasCopyFilesSettings() ? r.getCopyFilesSettings() : null,
        r.hasDeleteFilesSettings() ? r.getDeleteFilesSettings() : null,
        r.getRestrictToDevicesList(), r.getRestrictToVolumesList(), r.hasComment() ? r.getComment() : null,
        r.hasTaskPriority() ? r.getTaskPriority() : null)).build());
  }

  @Override
  public void generateAsyncSupportDump(MGMTAPI$GenerateAsyncSupportDumpRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The optional request identifier is passed as null when unset, and the session's result is
    // stored as the started flag of the response.
    answer(call, () -> MGMTAPI$GenerateAsyncSupportDumpResponse.newBuilder().setStarted(session.generateAsyncSupportDump(
        request.hasSupportTicketId() ? request.getSupportTicketId() : null)).build());
  }

  @Override
  public void getSupportDumpStatus(MGMTAPI$GetSupportDumpStatusRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The request has no fields that the session uses; the session builds the status response by
    // itself.
    answer(call, () -> session.getSupportDumpStatus());
  }

  @Override
  public void getSystemStatistics(MGMTAPI$GetSystemStatisticsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // As with the dump status, the request is not read and the session returns the whole
    // statistics response.
    answer(call, () -> session.getSystemStatistics());
  }

  @Override
  public void updateDevice(MGMTAPI$UpdateDeviceRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The session applies the device update from the whole request; the reply is the empty default
    // response.
    answer(call, () -> {
      session.updateDevice(request);
      return MGMTAPI$UpdateDeviceResponse.getDefaultInstance();
    });
  }

  @Override
  public void deleteAccessKeyCredentials(MGMTAPI$DeleteAccessKeyCredentialsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The whole request is passed to the session, and an empty response confirms the delete.
    answer(call, () -> {
      session.deleteAccessKeyCredentials(request);
      return MGMTAPI$DeleteAccessKeyCredentialsResponse.getDefaultInstance();
    });
  }

  @Override
  public void importAccessKeys(MGMTAPI$ImportAccessKeysRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The keys are imported from the request, and the reply carries no data.
    answer(call, () -> {
      session.importAccessKeys(request);
      return MGMTAPI$ImportAccessKeysResponse.getDefaultInstance();
    });
  }

  @Override
  public void getAuditLog(MGMTAPI$GetAuditLogRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The audit events returned by the session are wrapped into the response here.
    answer(call, () -> MGMTAPI$GetAuditLogResponse.newBuilder().addAllAuditEvent(session.getAuditLog(request)).build());
  }

  @Override
  public void getClientList(MGMTAPI$GetClientListRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The session takes the whole request and returns the clients; the response is assembled here.
    answer(call, () -> MGMTAPI$GetClientListResponse.newBuilder().addAllClient(session.getClientList(request)).build());
  }

  @Override
  public void getVolumeMappingInfos(MGMTAPI$GetVolumeMappingInfosRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The mapping infos come back from the session as a collection and are wrapped into the
    // response.
    answer(call, () -> MGMTAPI$GetVolumeMappingInfosResponse.newBuilder()
        .addAllVolumeMappingInfo(session.getVolumeMappingInfos(request)).build());
  }

  @Override
  public void regenerateDatabase(MGMTAPI$RegenerateDatabaseRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The session works from the whole request; an empty response reports that it did not throw.
    answer(call, () -> {
      session.regenerateDatabase(request);
      return MGMTAPI$RegenerateDatabaseResponse.getDefaultInstance();
    });
  }

  @Override
  public void createMirroredVolume(MGMTAPI$CreateMirroredVolumeRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // Like createVolume, the response holds only the uuid the session returns.
    answer(call, () -> MGMTAPI$CreateMirroredVolumeResponse.newBuilder()
        .setVolumeUuid(session.createMirroredVolume(request)).build());
  }

  @Override
  public void getAnalyzeReports(MGMTAPI$GetAnalyzeReportsRequest request, RpcCall call) throws ErrorResponseException, IOException {
    // The request is passed through and the session returns the finished reports response.
    answer(call, () -> session.getAnalyzeReports(request));
  }

  @Override
  public void addCa(MGMTAPI$AddCaRequest request, RpcCall call) throws ErrorResponseException, IOException {
    answer(call, () -> {
      // The name, the certificate and its private key are taken from the nested certificate
      // message and passed as three separate arguments; the reply is empty.
      session.addCa(request.getName(), request.getCertificateAuthority().getCertificate().getCertificate(),
          request.getCertificateAuthority().getCertificate().getPrivateKey());
      return MGMTAPI$AddCaResponse.getDefaultInstance();
    });
  }
}
