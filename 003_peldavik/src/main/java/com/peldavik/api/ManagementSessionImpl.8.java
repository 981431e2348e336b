package com.peldavik.api;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.protobuf.ByteString;
import com.peldavik.common.ProtoTextParser;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.NOTIFICATIONS;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.RPC;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import lombok.SneakyThrows;

/**
 * Adapts MGMTAPI requests to the automation, configuration, notifications and keystore service
 * clients. Most methods convert the request, make one client call, and convert the reply back.
 * Where the API response has no payload, an empty default instance is returned and the service
 * reply is discarded.
 */
class ManagementSessionImpl implements ManagementSession {
  private final AUTOMATIONServiceClient automationClient;
  private final CONFIGURATIONServiceClient configurationClient;
  private final NOTIFICATIONSServiceClient notificationsClient;
  private final KEYSTOREServiceClient keystoreClient;

  @Override
  @SneakyThrows
  public MGMTAPI.ImportPolicyRulesResponse importPolicyRules(
      MGMTAPI.ImportPolicyRulesRequest request) {
    MGMTAPI.EditablePolicyRuleSet policySet;
    try {
      var parser =
          new ProtoTextParser<>(MGMTAPI.EditablePolicyRuleSet.getDefaultInstance());
      policySet = parser.parse(request.getProtoDump());
    } catch (IOException e) {
      // A dump that cannot be parsed is reported as a client error, not an I/O failure.
      throw new ErrorResponseException(
          RPC.ErrorType.INVALID_ARGUMENTS, e.getMessage());
    }
    List<MGMTAPI.PolicyRule> toImport = policySet.getPolicyRuleList();

    // Default policy rules must not be imported.
    Collection<MGMTAPI.PolicyRule> disabledRules = Collections2.filter(
        toImport,
        new DefaultRulePredicate(true));
    // The whole import is rejected before anything is written, so a partly default dump changes
    // nothing.
    if (!disabledRules.isEmpty()) {
      throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
          "Must not import default policy rules: " +
              Arrays.toString(disabledRules.toArray()));
    }

    // A single custom rule is updated or created on its own.
    Collection<MGMTAPI.PolicyRule> customRules =
        Collections2.filter(toImport, new DefaultRulePredicate(false));
    // Only exactly one custom rule takes this path. Zero or several rules go through the bulk
    // branch.
    if (customRules.size() == 1) {
      // The creator from the request overrides any creator recorded in the dump.
      MGMTAPI.PolicyRule newRule = customRules.iterator().next().toBuilder()
          .setCreator(request.getCreator())
          .build();
      // A rule carrying a UUID is updated in place. Without one, it is created as new.
      if (newRule.hasUuid()) {
        var updateRequest = MGMTAPI.UpdatePolicyRulesRequest.newBuilder()
            .addPolicyRule(newRule).build();
        updatePolicyRules(updateRequest);
      } else {
        var createRequest = MGMTAPI.CreatePolicyRuleRequest.newBuilder()
            .setPolicyRule(newRule).build();
        createPolicyRule(createRequest);
      }
    } else {
      // Bulk import of multiple rules.
      // The existing default rules are kept alongside the imported ones.
      Iterable<MGMTAPI.PolicyRule> allRules =
          Iterables.concat(customRules,
              Collections2.filter(
                  getPolicyRules(
                      MGMTAPI.GetPolicyRulesRequest.getDefaultInstance())
                      .getPolicyRuleList(),
                  new DefaultRulePredicate(true)));

      // In bulk, the creator is set on the request, not on each rule, so the imported rules keep
      // their own creator field.
      var createRequest =
          MGMTAPI.CreatePolicyRuleSetRequest.newBuilder()
              .setCreator(request.getCreator())
              .addAllPolicyRule(allRules).build();
      createPolicyRuleSet(createRequest);
    }
    return MGMTAPI.ImportPolicyRulesResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.DumpPolicyPresetsResponse dumpPolicyPresets(
      MGMTAPI.DumpPolicyPresetsRequest request) {
    // The incoming request carries nothing used here. All presets are dumped in protobuf text
    // form.
    var request2 = MGMTAPI.GetPolicyPresetsRequest.getDefaultInstance();
    MGMTAPI.GetPolicyPresetsResponse presets = getPolicyPresets(request2);
    return MGMTAPI.DumpPolicyPresetsResponse.newBuilder()
        .setProtoDump(presets.toString())
        .build();
  }

  @Override
  public MGMTAPI.DumpEffectivePolicyRulesResponse dumpEffectivePolicyRules(
      MGMTAPI.DumpEffectivePolicyRulesRequest request)
      throws ErrorResponseException {
    var request2 = MGMTAPI.FilterPolicyRulesRequest.newBuilder()
        .setPolicySubject(request.getPolicySubject()).build();
    MGMTAPI.FilterPolicyRulesResponse response = filterPolicyRules(request2);
    // With policiesOnly, all matching rules are folded into one Policies message. Protobuf merge
    // lets later rules in the list overwrite singular fields and append to repeated ones, so the
    // filter result's order decides which value wins.
    if (request.getPoliciesOnly()) {
      var policies = MGMTAPI.Policies.newBuilder();
      for (MGMTAPI.PolicyRule rule : response.getPolicyRuleList()) {
        // A rule that references a preset contributes the preset's policies instead of its own.
        if (rule.hasPolicyPreset()) {
          policies.mergeFrom(rule.getPolicyPreset().getPolicies());
        } else {
          policies.mergeFrom(rule.getPolicies());
        }
      }
      return MGMTAPI.DumpEffectivePolicyRulesResponse.newBuilder()
          .setProtoDump(policies.toString()).build();
    } else {
      return MGMTAPI.DumpEffectivePolicyRulesResponse.newBuilder()
          .setProtoDump(response.toString()).build();
    }
  }

  @Override
  public boolean getPolicyEngineEnabled() {
    CONFIGURATION.GetPolicyEngineEnabledResponse response =
        configurationClient.getPolicyEngineEnabled(
            CONFIGURATION.GetPolicyEngineEnabledRequest.getDefaultInstance());
    return response.getEnabled();
  }

  @Override
  public MGMTAPI.CreateNotificationRuleResponse createNotificationRule(
      MGMTAPI.CreateNotificationRuleRequest request) {
    NOTIFICATIONSDATAMODEL.NotificationRule rule =
        ProtoConverter.notificationRuleFromApi(request.getRule());
    var apiRequest = NOTIFICATIONS.CreateNotificationRuleRequest.newBuilder()
        .setRuleToCreate(rule)
        .build();
    NOTIFICATIONS.CreateNotificationRuleResponse response =
        notificationsClient.createNotificationRule(apiRequest);
    // The UUID is passed through as raw bytes, avoiding a decode and re-encode of the string.
    ByteString uuid = response.getUuidBytes();
    return MGMTAPI.CreateNotificationRuleResponse.newBuilder()
        .setUuidBytes(uuid)
        .build();
  }

  @Override
  public MGMTAPI.DeleteNotificationRuleResponse deleteNotificationRule(
      MGMTAPI.DeleteNotificationRuleRequest request) {
    var apiRequest = NOTIFICATIONS.DeleteNotificationRuleRequest.newBuilder()
        .setUuidBytes(request.getUuidBytes())
        .build();
    notificationsClient.deleteNotificationRule(apiRequest);
    return MGMTAPI.DeleteNotificationRuleResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.GetNotificationRulesResponse getNotificationRules(
      MGMTAPI.GetNotificationRulesRequest request) {
    var apiRequest =
        NOTIFICATIONS.GetNotificationRulesRequest.getDefaultInstance();
    NOTIFICATIONS.GetNotificationRulesResponse response =
        notificationsClient.getNotificationRules(apiRequest);
    var builder =
        MGMTAPI.GetNotificationRulesResponse.newBuilder();
    for (NOTIFICATIONSDATAMODEL.NotificationRule rule : response.getRuleList()) {
      builder.addRule(ProtoConverter.notificationRuleToApi(rule));
    }
    return builder.build();
  }

  @Override
  public MGMTAPI.SetNotificationRuleResponse setNotificationRule(
      MGMTAPI.SetNotificationRuleRequest request) {
    NOTIFICATIONSDATAMODEL.NotificationRule rule
        = ProtoConverter.notificationRuleFromApi(request.getRule());
    var apiRequest = NOTIFICATIONS.SetNotificationRuleRequest.newBuilder()
        .setRuleToSet(rule).build();
    notificationsClient.setNotificationRule(apiRequest);
    return MGMTAPI.SetNotificationRuleResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.SilenceAlertResponse silenceAlert(
      MGMTAPI.SilenceAlertRequest request) throws ErrorResponseException {
    // An absent duration and a negative one are both rejected. Zero is accepted.
    if(!request.hasSilenceForS() || request.getSilenceForS() < 0) {
      throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
          "Silence duration must be given");
    }
    var builder =
        AUTOMATION.SilenceAlertRequest.newBuilder()
        .setSilenceForS(request.getSilenceForS());
    // Optional fields are copied only when present, so unset values stay unset rather than
    // becoming empty defaults.
    if (request.hasAlertIdentifier()) {
      builder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
    }
    if (request.hasQualifiers()) {
      builder.setEntity(
          ProtoConverter.convertFromApi(request.getQualifiers()));
    }
    AUTOMATION.SilenceAlertRequest apiRequest = builder.build();
    automationClient.silenceAlert(apiRequest);
    return MGMTAPI.SilenceAlertResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.AcknowledgeAlertResponse acknowledgeAlert(
      MGMTAPI.AcknowledgeAlertRequest request) {
    // Acknowledging is sent as a SilenceAlertRequest with no duration set. This is the only
    // difference from silenceAlert.
    var builder =
        AUTOMATION.SilenceAlertRequest.newBuilder();
    if (request.hasAlertIdentifier()) {
      builder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
    }
    if (request.hasQualifiers()) {
      builder.setEntity(
          ProtoConverter.convertFromApi(request.getQualifiers()));
    }
    AUTOMATION.SilenceAlertRequest apiRequest = builder.build();
    automationClient.silenceAlert(apiRequest);
    return MGMTAPI.AcknowledgeAlertResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.CreateNewUserKeystoreSlotResponse createNewUserKeystoreSlot(
      MGMTAPI.CreateNewUserKeystoreSlotRequest request) {
    KEYSTORE.CreateNewUserKeystoreSlotRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    KEYSTORE.CreateNewUserKeystoreSlotResponse response =
        keystoreClient.createNewUserKeystoreSlot(apiRequest);
    return ProtoConverter.convertToApi(response);
  }

  @Override
  public MGMTAPI.RemoveKeystoreSlotResponse removeKeystoreSlot(
      MGMTAPI.RemoveKeystoreSlotRequest request) {
    KEYSTORE.RemoveKeystoreSlotRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    keystoreClient.removeKeystoreSlot(apiRequest);
    return MGMTAPI.RemoveKeystoreSlotResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.SetEncryptedVolumeKeyResponse setEncryptedVolumeKey(
      MGMTAPI.SetEncryptedVolumeKeyRequest request) {
    KEYSTORE.SetEncryptedVolumeKeyRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    keystoreClient.setEncryptedVolumeKey(apiRequest);
    return MGMTAPI.SetEncryptedVolumeKeyResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.UnlockMasterKeystoreSlotResponse unlockMasterKeystoreSlot(
      MGMTAPI.UnlockMasterKeystoreSlotRequest request) {
    KEYSTORE.UnlockMasterKeystoreSlotRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    keystoreClient.unlockMasterKeystoreSlot(apiRequest);
    return MGMTAPI.UnlockMasterKeystoreSlotResponse.getDefaultInstance();
  }

  @Override
  public MGMTAPI.CreateMasterKeystoreSlotResponse createMasterKeystoreSlot(
      MGMTAPI.CreateMasterKeystoreSlotRequest request) {
    KEYSTORE.CreateMasterKeystoreSlotRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    KEYSTORE.CreateMasterKeystoreSlotResponse response =
        keystoreClient.createMasterKeystoreSlot(apiRequest);
    return ProtoConverter.convertToApi(response);
  }

  @Override
  public MGMTAPI.GetDefaultKeyStoreSlotParamsResponse getDefaultKeyStoreSlotParams(
      MGMTAPI.GetDefaultKeyStoreSlotParamsRequest request) {
    KEYSTORE.GetDefaultKeyStoreSlotParamsRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    KEYSTORE.GetDefaultKeyStoreSlotParamsResponse response =
        keystoreClient.getDefaultKeyStoreSlotParams(apiRequest);
    return ProtoConverter.convertToApi(response);
  }

  @Override
  public MGMTAPI.GetKeyStoreSlotWithoutHashResponse getKeyStoreSlotWithoutHash(
      MGMTAPI.GetKeyStoreSlotWithoutHashRequest request) {
    KEYSTORE.GetKeyStoreSlotWithoutHashRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    KEYSTORE.GetKeyStoreSlotWithoutHashResponse response =
        keystoreClient.getKeyStoreSlotWithoutHash(apiRequest);
    return ProtoConverter.convertToApi(response);
  }

  @Override
  public MGMTAPI.GetAddKeySlotDataResponse getAddKeySlotData(
      MGMTAPI.GetAddKeySlotDataRequest request) {
    KEYSTORE.GetAddKeySlotDataRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    KEYSTORE.GetAddKeySlotDataResponse response =
        keystoreClient.getAddKeySlotData(apiRequest);
    return ProtoConverter.convertToApi(response);
  }

  @Override
  public MGMTAPI.GetEncryptedVolumeKeyResponse getEncryptedVolumeKey(
      MGMTAPI.GetEncryptedVolumeKeyRequest request) {
    KEYSTORE.GetEncryptedVolumeKeyRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    // The single-key API method maps to the plural getEncryptedVolumeKeys client call.
    KEYSTORE.GetEncryptedVolumeKeyResponse response =
        keystoreClient.getEncryptedVolumeKeys(apiRequest);
    return ProtoConverter.convertToApi(response);
  }

  @Override
  public MGMTAPI.GetEncryptStatusResponse getEncryptStatusRequest(MGMTAPI.GetEncryptStatusRequest request) {
    KEYSTORE.GetEncryptStatusRequest apiRequest =
        ProtoConverter.convertFromApi(request);
    KEYSTORE.GetEncryptStatusResponse response =
        keystoreClient.getEncryptStatus(apiRequest);
    return ProtoConverter.convertToApi(response);
  }
}
