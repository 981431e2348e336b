/*
 * Declares the contract for a management session: the operations a caller can run against a
 * storage system's management interface, with no logic of its own. Most methods take one generated
 * MGMTAPI request message and return its matching response message. Others take plain strings,
 * numeric ids, flags or raw collections and return strings, longs, files or raw lists and maps.
 * Since no state or call order is declared, any sequencing between calls, such as producing and
 * then fetching a support dump, is left to the implementation and its callers.
 */
package com.peldavik.api;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.MGMTAPI$AcceptTermsAndConditionsResponse;
import com.peldavik.proto.MGMTAPI$AcknowledgeAlertRequest;
import com.peldavik.proto.MGMTAPI$AcknowledgeAlertResponse;
import com.peldavik.proto.MGMTAPI$AddCertificateResponse;
import com.peldavik.proto.MGMTAPI$AnalyzeVolumesRequest;
import com.peldavik.proto.MGMTAPI$AnalyzeVolumesResponse;
import com.peldavik.proto.MGMTAPI$CancelNetworkTestRequest;
import com.peldavik.proto.MGMTAPI$CancelNetworkTestResponse;
import com.peldavik.proto.MGMTAPI$CancelQueryRequest;
import com.peldavik.proto.MGMTAPI$CancelQueryResponse;
import com.peldavik.proto.MGMTAPI$CatchUpSettings;
import com.peldavik.proto.MGMTAPI$Certificate;
import com.peldavik.proto.MGMTAPI$CertificateSigningRequest;
import com.peldavik.proto.MGMTAPI$CertificateSubject;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityRequest;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityResponse;
import com.peldavik.proto.MGMTAPI$ConfigurationType;
import com.peldavik.proto.MGMTAPI$ConfigureRuleRequest;
import com.peldavik.proto.MGMTAPI$ConfigureRuleResponse;
import com.peldavik.proto.MGMTAPI$CopyFilesSettings;
import com.peldavik.proto.MGMTAPI$CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI$CreateAccessKeyCredentialsResponse;
import com.peldavik.proto.MGMTAPI$CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$CreateMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$CreateMirroredVolumeRequest;
import com.peldavik.proto.MGMTAPI$CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$CreateNewUserKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$CreateNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$CreateNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleResponse;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetResponse;
import com.peldavik.proto.MGMTAPI$CreateUserRequest;
import com.peldavik.proto.MGMTAPI$CreateVolumeRequest;
import com.peldavik.proto.MGMTAPI$CrlReason;
import com.peldavik.proto.MGMTAPI$DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI$DeleteFilesSettings;
import com.peldavik.proto.MGMTAPI$DeleteNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$DeleteNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$DeviceList;
import com.peldavik.proto.MGMTAPI$DumpEffectivePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$DumpEffectivePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$DumpPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$DumpPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI$ExportPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$ExportPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$GetAddKeySlotDataRequest;
import com.peldavik.proto.MGMTAPI$GetAddKeySlotDataResponse;
import com.peldavik.proto.MGMTAPI$GetAnalyzeReportsRequest;
import com.peldavik.proto.MGMTAPI$GetAnalyzeReportsResponse;
import com.peldavik.proto.MGMTAPI$GetAuditLogRequest;
import com.peldavik.proto.MGMTAPI$GetClientListRequest;
import com.peldavik.proto.MGMTAPI$GetConfigurationResponse;
import com.peldavik.proto.MGMTAPI$GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.MGMTAPI$GetDefaultKeyStoreSlotParamsResponse;
import com.peldavik.proto.MGMTAPI$GetDeviceGroupsRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceGroupsResponse;
import com.peldavik.proto.MGMTAPI$GetDeviceListRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceTagsRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceTagsResponse;
import com.peldavik.proto.MGMTAPI$GetEncryptStatusRequest;
import com.peldavik.proto.MGMTAPI$GetEncryptStatusResponse;
import com.peldavik.proto.MGMTAPI$GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI$GetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI$GetFileMetadataDumpRequest;
import com.peldavik.proto.MGMTAPI$GetFileMetadataDumpResponse;
import com.peldavik.proto.MGMTAPI$GetFiringRulesRequest;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusRequest;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusResponse;
import com.peldavik.proto.MGMTAPI$GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.MGMTAPI$GetKeyStoreSlotWithoutHashResponse;
import com.peldavik.proto.MGMTAPI$GetLatestEventRequest;
import com.peldavik.proto.MGMTAPI$GetLatestEventResponse;
import com.peldavik.proto.MGMTAPI$GetLicenseResponse;
import com.peldavik.proto.MGMTAPI$GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.MGMTAPI$GetMasterKeystoreSlotsResponse;
import com.peldavik.proto.MGMTAPI$GetNetworkTestResultRequest;
import com.peldavik.proto.MGMTAPI$GetNetworkTestResultResponse;
import com.peldavik.proto.MGMTAPI$GetNotificationRulesRequest;
import com.peldavik.proto.MGMTAPI$GetNotificationRulesResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$GetQueryProgressRequest;
import com.peldavik.proto.MGMTAPI$GetQueryProgressResponse;
import com.peldavik.proto.MGMTAPI$GetQuotaRequest;
import com.peldavik.proto.MGMTAPI$GetRulesRequest;
import com.peldavik.proto.MGMTAPI$GetRulesResponse;
import com.peldavik.proto.MGMTAPI$GetServiceDumpResponse;
import com.peldavik.proto.MGMTAPI$GetSupportDumpResponse;
import com.peldavik.proto.MGMTAPI$GetSupportDumpStatusResponse;
import com.peldavik.proto.MGMTAPI$GetSystemStatisticsResponse;
import com.peldavik.proto.MGMTAPI$GetTaskListRequest;
import com.peldavik.proto.MGMTAPI$GetTopCapacityConsumerRequest;
import com.peldavik.proto.MGMTAPI$GetTopCapacityConsumerResponse;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesRequest;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesResponse;
import com.peldavik.proto.MGMTAPI$GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest;
import com.peldavik.proto.MGMTAPI$ImportAccessKeysRequest;
import com.peldavik.proto.MGMTAPI$ImportPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$ImportPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$Label$EntityType;
import com.peldavik.proto.MGMTAPI$Label$Namespace;
import com.peldavik.proto.MGMTAPI$ListSnapshotsResponse;
import com.peldavik.proto.MGMTAPI$MakeDeviceRequest;
import com.peldavik.proto.MGMTAPI$MakeDeviceResponse;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings;
import com.peldavik.proto.MGMTAPI$QueryFilesRequest;
import com.peldavik.proto.MGMTAPI$QueryFilesResponse;
import com.peldavik.proto.MGMTAPI$RebalanceSettings;
import com.peldavik.proto.MGMTAPI$RegenerateDatabaseRequest;
import com.peldavik.proto.MGMTAPI$RemoveKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$RemoveKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$RemoveMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$ResolveGlobalFileIdRequest;
import com.peldavik.proto.MGMTAPI$ResolveGlobalFileIdResponse;
import com.peldavik.proto.MGMTAPI$ResolvePolicyRuleNameRequest;
import com.peldavik.proto.MGMTAPI$ResolvePolicyRuleNameResponse;
import com.peldavik.proto.MGMTAPI$ResolveTenantNameRequest;
import com.peldavik.proto.MGMTAPI$ResolveTenantNameResponse;
import com.peldavik.proto.MGMTAPI$ScrubSettings;
import com.peldavik.proto.MGMTAPI$SetConfigurationRequest;
import com.peldavik.proto.MGMTAPI$SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI$SetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyRequest;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyResponse;
import com.peldavik.proto.MGMTAPI$SetNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$SetNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI$SilenceAlertRequest;
import com.peldavik.proto.MGMTAPI$SilenceAlertResponse;
import com.peldavik.proto.MGMTAPI$StartNetworkTestRequest;
import com.peldavik.proto.MGMTAPI$StartNetworkTestResponse;
import com.peldavik.proto.MGMTAPI$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.MGMTAPI$TaskPriority;
import com.peldavik.proto.MGMTAPI$TaskType;
import com.peldavik.proto.MGMTAPI$TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI$TriggerVolumeCheckpointResponse;
import com.peldavik.proto.MGMTAPI$UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$UnlockMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$UpdateDeviceRequest;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$UpdateUserRequest;
import com.peldavik.proto.MGMTAPI$UpdateVolumeRequest;
import com.peldavik.proto.MGMTAPI$UserConfiguration;
import com.peldavik.proto.MGMTAPI$VerifyLicenseRequest;
import com.peldavik.proto.MGMTAPI$VerifyLicenseResponse;
import com.peldavik.proto.MGMTAPI$VolumeConfiguration;
import com.peldavik.proto.MGMTAPI$WhoAmIRequest;
import com.peldavik.proto.MGMTAPI$WhoAmIResponse;
import com.peldavik.rpc.ChannelFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds only abstract method signatures, with no constants or default methods, so any
 * implementation must supply every method. Members written without the public modifier are still
 * implicitly public, as in any Java interface.
 */
public interface ManagementSession {

    /**
     * Unlike most listing calls here, this one returns a typed DeviceList message instead of a raw
     * List, so no cast is needed on the result.
     */
    public MGMTAPI$DeviceList getDeviceList(MGMTAPI$GetDeviceListRequest request);

    /**
     * The result is a raw List, so the element type is not fixed by the signature and each element
     * has to be cast by the caller; the same applies to every raw List, Map, Collection, Iterable
     * and Optional in this interface.
     */
    public List getDeviceIds(String deviceGroupName);

    /**
     * Takes the device id as a primitive long, so a null id cannot be passed, unlike the String
     * ids used for volumes and tenants.
     */
    public List getDeviceNetworkEndpoints(long deviceId);

    public List getVolumeList(MGMTAPI$GetVolumeListRequest request);

    /**
     * Returns a String built from the request; the signature alone does not fix what the string
     * holds.
     */
    public String createVolume(MGMTAPI$CreateVolumeRequest volumeConfig);

    public void updateVolume(MGMTAPI$UpdateVolumeRequest request);
    
    /**
     * The boolean is passed straight through to the implementation, and this method declares no
     * checked exception.
     */
    public void eraseVolume(String volumeName, boolean force);
    
    /**
     * Takes the same volumeName string form as eraseVolume, not the volumeUuid form used by
     * deleteVolume and the snapshot methods.
     */
    public void cancelVolumeErasure(String volumeName);

    public void deleteVolume(String volumeUuid);

    /**
     * Returns a long. The target volume name and the createTarget flag travel together in one
     * call, so any check that they agree must happen in the implementation.
     */
    public long createSnapshot(String volumeUuid, String snapshotName, String targetVolumeName, boolean createTarget);
    
    /**
     * The snapshot is addressed by the pair of volume UUID and snapshot name, the same pair
     * deleteSnapshot takes.
     */
    public void eraseSnapshot(String volumeUuid, String snapshotName);
    
    public void deleteSnapshot(String volumeUuid, String snapshotName);

    public MGMTAPI$ListSnapshotsResponse listSnapshots(String volumeUuid);

    /**
     * Returns a typed response message where the neighbouring snapshot methods return void or a
     * long.
     */
    MGMTAPI$TriggerVolumeCheckpointResponse triggerVolumeCheckpoint(String volumeUuid);

    /**
     * Takes the TaskType together with one settings message for each of several kinds of work,
     * plus raw collections of device ids and volume UUIDs, a description and a priority, and
     * returns a String. Which of these arguments an implementation reads for a given TaskType is
     * not fixed by the signature.
     */
    public String createTask(MGMTAPI$TaskType taskType, MGMTAPI$RebalanceSettings rebalanceSettings, MGMTAPI$ScrubSettings scrubSettings,
            MGMTAPI$CatchUpSettings catchUpSettings, MGMTAPI$MakeDeviceSettings makeDeviceSettings,
                             MGMTAPI$CopyFilesSettings copyFilesSettings, MGMTAPI$DeleteFilesSettings deleteFilesSettings, Collection deviceIds, Collection volumeUuids, String description, MGMTAPI$TaskPriority priority);
    
    /**
     * Takes a raw Collection of tasks plus two independent boolean flags passed through to the
     * implementation; resumeTask and retryTask take the same raw Collection without flags.
     */
    public void cancelTask(Collection tasks, boolean ignoreClones, boolean ignoreErrors);

    public void resumeTask(Collection tasks);

    public void retryTask(Collection tasks);

    /**
     * Returns a raw Map, so both the key and value types are left to the implementation, and the
     * caller must cast.
     */
    public Map getSystemMetric(String metricName, List dataSourceIdentifiers);

    public String resolveVolume(String tenant, String volumeName);

    public void addRegistryReplica(String address, String cn);

    public void removeRegistryReplica(String address, String cn);

    public List listRegistryReplicas();

    /**
     * Takes a raw List of service types and a String meant for a regular expression; how an empty
     * list or empty pattern is treated is up to the implementation.
     */
    public List getServices(List serviceTypes, String regexFilter);

    /**
     * Takes a boxed Integer, so a null can be passed where an int could not. It declares the
     * checked IOException, so each caller must catch it or declare it in turn, and it returns a
     * boolean.
     */
    boolean generateAsyncSupportDump(Integer numTrace) throws IOException;

    /**
     * Declares AccessDeniedException, as do the other two support-dump methods that follow.
     */
    MGMTAPI$GetSupportDumpStatusResponse getSupportDumpStatus() throws AccessDeniedException;

    void cancelSupportDump() throws AccessDeniedException;

    /**
     * Takes a long dump id and returns a java.io.File, so the result refers to a path on the
     * caller's side rather than to a message.
     */
    File getSupportDumpFile(long dumpId) throws AccessDeniedException;

    /**
     * Unlike the async dump methods above, this returns a dump response message directly and
     * declares no checked exception.
     */
    public MGMTAPI$GetSupportDumpResponse getSupportDump(String serviceNamePattern);

    /**
     * The port is a boxed Integer, so a null may be passed alongside the hostname; how the
     * implementation reads a null port is not shown.
     */
    public MGMTAPI$GetServiceDumpResponse getServiceDump(String hostname, Integer port);

    public void deregisterService(String serviceUuid);

    public List getClientList(MGMTAPI$GetClientListRequest request);

    public List getFiringRules(MGMTAPI$GetFiringRulesRequest request);

    /**
     * Both sides are raw lists here: the request message goes in and a raw List comes back, while
     * setQuota takes a raw List of entities and returns nothing.
     */
    public List getQuota(MGMTAPI$GetQuotaRequest entity);

    public void setQuota(List entities);

    /**
     * Declares ErrorResponseException, shared with unpublishBucketVolume; publishing takes a
     * bucket name and volume string, and unpublishing takes only the bucket name.
     */
    public void publishBucketVolume(String bucketName, String bucketVolume) throws ErrorResponseException;

    public void unpublishBucketVolume(String bucketName) throws ErrorResponseException;

    public MGMTAPI$GetSystemStatisticsResponse getSystemStatistics();

    public MGMTAPI$ConfigureRuleResponse configureRule(MGMTAPI$ConfigureRuleRequest request);

    public MGMTAPI$GetRulesResponse getRules(MGMTAPI$GetRulesRequest getRulesRequest);

    /**
     * Takes both a tenant UUID and a volume UUID and returns one VolumeConfiguration message.
     */
    public MGMTAPI$VolumeConfiguration getEffectiveVolumeConfiguration(String tenantUuid, String volumeUuid);

    /**
     * importConfiguration takes the content as a String, and exportConfiguration returns a String
     * for the same type and name pair, so content moves in and out as plain text.
     */
    public void importConfiguration(MGMTAPI$ConfigurationType type, String name, String content);

    public String exportConfiguration(MGMTAPI$ConfigurationType type, String name);

    public MGMTAPI$GetConfigurationResponse getConfigurations(MGMTAPI$ConfigurationType type, String name);

    /**
     * Of the configuration methods, this is the only one that declares the checked IOException, so
     * callers of it alone must handle that exception.
     */
    public void setConfiguration(MGMTAPI$SetConfigurationRequest setConfigurationRequest) throws IOException;

    public void deleteConfiguration(MGMTAPI$ConfigurationType type, String name);

    public MGMTAPI$SetLicenseKeyResponse setLicenseKey(MGMTAPI$SetLicenseKeyRequest setLicenseKeyRequest);

    public MGMTAPI$GetLicenseResponse getLicense();

    /**
     * Takes the recipients as a raw List, the attachments as a File array, an SMTP server config
     * message and a boolean passed through to the implementation; it returns nothing, so any
     * failure can only reach the caller as an unchecked exception.
     */
    public void sendEmail(List toAddresses, String subject, String content, String copyEmail, String hiddenCopyEmail, String senderName, String contentType, File[] attachments, MGMTAPI$SystemConfiguration$SmtpServerConfig smtpServerConfig, boolean trustAllSslCertificates);

    public String getReleaseVersion();

    public Map getClientsByVolume(List volumeUuids);

    public List getTasks(MGMTAPI$GetTaskListRequest request);

    public void updateDevice(MGMTAPI$UpdateDeviceRequest request);

    public List getAuditLog(MGMTAPI$GetAuditLogRequest request);
    
    public void regenerateDatabase(MGMTAPI$RegenerateDatabaseRequest request);

    /**
     * Both the argument and the result are raw Collections, so neither element type is fixed by
     * the signature.
     */
    public Collection getAccounting(Collection request);

    /**
     * Takes one tenant domain configuration with a raw Collection of user configs and returns a
     * String; deleteTenant later takes a tenant UUID string.
     */
    public String setTenant(MGMTAPI$TenantDomainConfiguration updateTenantRequest, Collection userConfigs);

    public void deleteTenant(String tenantUuid);

    public List getTenants(List entityNames);

    /**
     * Takes the certificate and private key as Strings alongside the CA name; deleteCa takes only
     * the name.
     */
    void addCa(String name, String certificate, String privateKey);

    void deleteCa(String name);

    List listCa();

    /**
     * Returns a long, the same type that deleteCsr and decideCsr take as an id and that
     * addCertificate takes as csrId.
     */
    long addCsr(MGMTAPI$CertificateSigningRequest csr);

    void deleteCsr(long id);

    /**
     * Takes a free-text comment and one boolean selecting accept or reject for the request with
     * that id.
     */
    void decideCsr(long id, String comment, boolean isAccept);

    /**
     * Takes a raw Optional, so the wrapped type is not fixed by the signature; callers can pass
     * Optional.empty() or a value.
     */
    List listCsr(Optional status);

    /**
     * Takes the CA name, a certificate name and the long csrId returned by addCsr, and returns a
     * response message.
     */
    MGMTAPI$AddCertificateResponse addCertificate(String ca, String certificateName, long csrId);

    MGMTAPI$Certificate exportCertificate(String name);

    /**
     * The certificate methods from here on address a certificate by its serial number String,
     * while exportCertificate takes a name instead.
     */
    void deleteCertificate(String serialNumber);

    /**
     * Takes a CrlReason enum value alongside the serial number.
     */
    void revokeCertificate(String serialNumber, MGMTAPI$CrlReason reason);

    List listCertificates();

    void setCertificateSubject(String serialNumber, MGMTAPI$CertificateSubject certificateSubject);

    MGMTAPI$CertificateSubject getCertificateSubject(String serialNumber);

    /**
     * Links the certificate, by serial number, to a tenant UUID string.
     */
    void setCertificateOwner(String serialNumber, String tenantUuid);

    MGMTAPI$GetTopCapacityConsumerResponse getTopConsumer(MGMTAPI$GetTopCapacityConsumerRequest request);

    List getVolumeMappingInfos(MGMTAPI$GetVolumeMappingInfosRequest request);

    /**
     * Returns the UserConfiguration message for both create and update, while deleteUser takes
     * only the user name.
     */
    MGMTAPI$UserConfiguration createUser(MGMTAPI$CreateUserRequest request);

    MGMTAPI$UserConfiguration updateUser(MGMTAPI$UpdateUserRequest request);

    void deleteUser(String userName);

    List getUsers(List entityNames);

    MGMTAPI$ResolveTenantNameResponse resolveTenantName(MGMTAPI$ResolveTenantNameRequest request);

    /**
     * Addresses labels by a namespace enum with its id string and an entity type enum with its id
     * string.
     */
    List getLabels(MGMTAPI$Label$Namespace namespace, String namespaceId, MGMTAPI$Label$EntityType entityType, String entityId);

    /**
     * Both setLabels and deleteLabels take a raw Iterable, so any collection can be passed, and
     * the element type is not fixed by the signature.
     */
    void setLabels(Iterable labels);

    void deleteLabels(Iterable keys);

    MGMTAPI$GetLatestEventResponse getLatestEvent(MGMTAPI$GetLatestEventRequest request);

    MGMTAPI$VerifyLicenseResponse verifyLicense(MGMTAPI$VerifyLicenseRequest request);

    MGMTAPI$MakeDeviceResponse makeDevice(MGMTAPI$MakeDeviceRequest request);

    MGMTAPI$CreateAccessKeyCredentialsResponse createAccessKeyCredentials(MGMTAPI$CreateAccessKeyCredentialsRequest request);

    void deleteAccessKeyCredentials(MGMTAPI$DeleteAccessKeyCredentialsRequest request);

    /**
     * Takes a volume UUID and returns nothing, while createMirroredVolume returns a String from
     * its request message.
     */
    void disconnectMirroredVolume(String volumeUuid);

    String createMirroredVolume(MGMTAPI$CreateMirroredVolumeRequest request);

    /**
     * Takes a raw List as the volume filter and returns a raw List.
     */
    List getRemoteVolumeMappingInfo(List volumeFilter);

    MGMTAPI$GetHealthManagerStatusResponse getHealthManagerStatus(MGMTAPI$GetHealthManagerStatusRequest request);

    MGMTAPI$GetUnformattedDevicesResponse getUnformattedDevices(MGMTAPI$GetUnformattedDevicesRequest request);

    /**
     * Returns a String with no argument and no checked exception.
     */
    String getApiUrl();

    MGMTAPI$GetPolicyRuleSetsResponse getPolicyRuleSets(MGMTAPI$GetPolicyRuleSetsRequest request);

    MGMTAPI$GetPolicyRulesResponse getPolicyRules(MGMTAPI$GetPolicyRulesRequest request);

    /**
     * Declares ErrorResponseException, unlike the other policy rule calls beside it except
     * dumpEffectivePolicyRules.
     */
    MGMTAPI$FilterPolicyRulesResponse filterPolicyRules(MGMTAPI$FilterPolicyRulesRequest request) throws ErrorResponseException;

    MGMTAPI$CreatePolicyRuleResponse createPolicyRule(MGMTAPI$CreatePolicyRuleRequest request);

    MGMTAPI$UpdatePolicyRulesResponse updatePolicyRules(MGMTAPI$UpdatePolicyRulesRequest request);

    MGMTAPI$DeletePolicyRulesResponse deletePolicyRules(MGMTAPI$DeletePolicyRulesRequest request);

    MGMTAPI$CreatePolicyRuleSetResponse createPolicyRuleSet(MGMTAPI$CreatePolicyRuleSetRequest request);

    MGMTAPI$ChangePolicyRulePriorityResponse changePolicyRulePriority(MGMTAPI$ChangePolicyRulePriorityRequest request);

    MGMTAPI$GetPolicyPresetsResponse getPolicyPresets(MGMTAPI$GetPolicyPresetsRequest request);

    MGMTAPI$ResolvePolicyRuleNameResponse resolvePolicyRuleName(MGMTAPI$ResolvePolicyRuleNameRequest request);

    MGMTAPI$ExportPolicyRulesResponse exportPolicyRules(MGMTAPI$ExportPolicyRulesRequest request);

    MGMTAPI$ImportPolicyRulesResponse importPolicyRules(MGMTAPI$ImportPolicyRulesRequest request);

    MGMTAPI$DumpPolicyPresetsResponse dumpPolicyPresets(MGMTAPI$DumpPolicyPresetsRequest request);

    /**
     * Declares ErrorResponseException, as filterPolicyRules does, so callers of these two policy
     * calls must handle it.
     */
    MGMTAPI$DumpEffectivePolicyRulesResponse dumpEffectivePolicyRules(MGMTAPI$DumpEffectivePolicyRulesRequest request) throws ErrorResponseException;

    MGMTAPI$CreateNotificationRuleResponse createNotificationRule(MGMTAPI$CreateNotificationRuleRequest request);

    MGMTAPI$DeleteNotificationRuleResponse deleteNotificationRule(MGMTAPI$DeleteNotificationRuleRequest request);

    MGMTAPI$GetNotificationRulesResponse getNotificationRules(MGMTAPI$GetNotificationRulesRequest request);

    MGMTAPI$SetNotificationRuleResponse setNotificationRule(MGMTAPI$SetNotificationRuleRequest request);

    /**
     * Declares ErrorResponseException, while acknowledgeAlert, which follows, declares none.
     */
    MGMTAPI$SilenceAlertResponse silenceAlert(MGMTAPI$SilenceAlertRequest request)  throws ErrorResponseException;

    MGMTAPI$AcknowledgeAlertResponse acknowledgeAlert(MGMTAPI$AcknowledgeAlertRequest request);

    /**
     * Takes no argument and returns a primitive boolean.
     */
    boolean getPolicyEngineEnabled();

    MGMTAPI$CreateNewUserKeystoreSlotResponse createNewUserKeystoreSlot(MGMTAPI$CreateNewUserKeystoreSlotRequest request);

    MGMTAPI$RemoveKeystoreSlotResponse removeKeystoreSlot(MGMTAPI$RemoveKeystoreSlotRequest request);

    MGMTAPI$SetEncryptedVolumeKeyResponse setEncryptedVolumeKey(MGMTAPI$SetEncryptedVolumeKeyRequest request);

    MGMTAPI$UnlockMasterKeystoreSlotResponse unlockMasterKeystoreSlot(MGMTAPI$UnlockMasterKeystoreSlotRequest request);

    MGMTAPI$CreateMasterKeystoreSlotResponse createMasterKeystoreSlot(MGMTAPI$CreateMasterKeystoreSlotRequest request);

    MGMTAPI$GetDefaultKeyStoreSlotParamsResponse getDefaultKeyStoreSlotParams(MGMTAPI$GetDefaultKeyStoreSlotParamsRequest request);

    MGMTAPI$GetKeyStoreSlotWithoutHashResponse getKeyStoreSlotWithoutHash(MGMTAPI$GetKeyStoreSlotWithoutHashRequest request);

    MGMTAPI$GetAddKeySlotDataResponse getAddKeySlotData(MGMTAPI$GetAddKeySlotDataRequest request);

    MGMTAPI$GetEncryptedVolumeKeyResponse getEncryptedVolumeKey(MGMTAPI$GetEncryptedVolumeKeyRequest request);

    /**
     * Returns a GetEncryptStatusResponse even though the method name ends in Request.
     */
    MGMTAPI$GetEncryptStatusResponse getEncryptStatusRequest(MGMTAPI$GetEncryptStatusRequest request);

    MGMTAPI$GetFileMetadataDumpResponse getFileMetadataDump(MGMTAPI$GetFileMetadataDumpRequest request);

    MGMTAPI$ResolveGlobalFileIdResponse resolveGlobalFileId(MGMTAPI$ResolveGlobalFileIdRequest request);

    MGMTAPI$StartNetworkTestResponse startNetworkTest(MGMTAPI$StartNetworkTestRequest request);

    MGMTAPI$CancelNetworkTestResponse cancelNetworkTest(MGMTAPI$CancelNetworkTestRequest request);

    MGMTAPI$GetNetworkTestResultResponse getNetworkTestResult(MGMTAPI$GetNetworkTestResultRequest request);

    MGMTAPI$GetDeviceTagsResponse getDeviceTags(MGMTAPI$GetDeviceTagsRequest request);

    void importAccessKeys(MGMTAPI$ImportAccessKeysRequest request);

    MGMTAPI$GetMasterKeystoreSlotsResponse getMasterKeystoreSlots(MGMTAPI$GetMasterKeystoreSlotsRequest request);

    MGMTAPI$RemoveMasterKeystoreSlotResponse removeMasterKeystoreSlot(MGMTAPI$RemoveMasterKeystoreSlotRequest request);

    /**
     * Takes a tenant string and a terms id string rather than a request message, and returns a
     * response message.
     */
    MGMTAPI$AcceptTermsAndConditionsResponse acceptTermsAndConditions(String tenant, String termsId);

    /**
     * Declares PBRPCException, as cancelQuery does, and these two are the only methods here that
     * declare it.
     */
    MGMTAPI$AnalyzeVolumesResponse analyzeVolumes(MGMTAPI$AnalyzeVolumesRequest request) throws PBRPCException;

    MGMTAPI$GetQueryProgressResponse getQueryProgress(MGMTAPI$GetQueryProgressRequest request);

    /**
     * Declares PBRPCException, while getQueryProgress, which takes a request of the same family,
     * declares none.
     */
    MGMTAPI$CancelQueryResponse cancelQuery(MGMTAPI$CancelQueryRequest request) throws PBRPCException;

    MGMTAPI$GetAnalyzeReportsResponse getAnalyzeReports(MGMTAPI$GetAnalyzeReportsRequest request);

    MGMTAPI$QueryFilesResponse queryFiles(MGMTAPI$QueryFilesRequest request);

    MGMTAPI$GetDeviceGroupsResponse getDeviceGroups(MGMTAPI$GetDeviceGroupsRequest request);

    /**
     * Declares the checked IOException, so callers must handle it.
     */
    MGMTAPI$WhoAmIResponse whoAmI(MGMTAPI$WhoAmIRequest request) throws IOException;

    /**
     * Returns a ChannelFactory from the rpc package, the only member here whose result is not a
     * message, primitive, String, File or raw collection.
     */
    ChannelFactory getChannelFactory();
}
