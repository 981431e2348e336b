/*
 * Implements a management session by turning API requests into requests for the registry, volume,
 * maintenance, configuration, quota, accounting, certificate, label, policy, notification,
 * keystore and metrics services, then mapping the replies back. Both constructors build every
 * client up front with interactive retries, so all calls on one session reuse the same clients,
 * caches and query queue. Several methods are built from others: getSystemStatistics, makeDevice
 * and getClusterUuid reuse getUnformattedDevices and getSystemMetric, and filterPolicyRules looks
 * up tenants, volumes, labels and file attributes before it asks the policy service. File and
 * analysis queries go into a process-wide registry and are polled by id until they finish. The
 * only mutable session field is the failure counter used by verifyLicense.
 */
package com.peldavik.api;

import static com.google.protobuf.TextFormat.printToUnicodeString;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logMessage;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.api.supportdump.DumpFiles;
import com.peldavik.api.supportdump.ServiceDumpManager;
import com.peldavik.api.supportdump.ServiceDumpResult;
import com.peldavik.client.VolumeNotFoundException;
import com.peldavik.client.bucket.BucketAlreadyExistsException;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.common.EmailSender;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.ProtoTextParser;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.clients.MaintenanceClientFactory;
import com.peldavik.common.clients.MetadataClientFactory;
import com.peldavik.common.clients.PathInodeLookup;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.clients.VolumeService;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.queryengine.BaseQuery;
import com.peldavik.common.queryengine.FileCubeQuery;
import com.peldavik.common.queryengine.FilesQuery;
import com.peldavik.common.queryengine.QueryQueue;
import com.peldavik.common.queryengine.QueryRegistry;
import com.peldavik.common.queryengine.QueryRun;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.ACCOUNTING$GetAccountingRequest;
import com.peldavik.proto.ACCOUNTING$GetAccountingRequest$Builder;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$EntityUsage;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerRequest;
import com.peldavik.proto.ACCOUNTING$Entity;
import com.peldavik.proto.ACCOUNTING$Entity$Type;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.AUTOMATION$ActionDescriptor$Builder;
import com.peldavik.proto.AUTOMATION$ActiveAlert;
import com.peldavik.proto.AUTOMATION$AlertState;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsResponse;
import com.peldavik.proto.AUTOMATION$IndividualAction;
import com.peldavik.proto.AUTOMATION$IndividualAction$Builder;
import com.peldavik.proto.AUTOMATION$NotifyConfiguration;
import com.peldavik.proto.AUTOMATION$NotifyConfiguration$Builder;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder;
import com.peldavik.proto.AUTOMATION$SignalingEntity;
import com.peldavik.proto.AUTOMATION$GetAlertStatsRequest;
import com.peldavik.proto.AUTOMATION$GetAlertStatsResponse;
import com.peldavik.proto.AUTOMATION$ActionDescriptor;
import com.peldavik.proto.AUTOMATION$ConfigureRuleRequest;
import com.peldavik.proto.AUTOMATION$ConfigureRuleRequest$Builder;
import com.peldavik.proto.AUTOMATION$GetRulesRequest;
import com.peldavik.proto.AUTOMATION$GetRulesResponse;
import com.peldavik.proto.AUTOMATION$SilenceAlertRequest;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATE$AddCaRequest;
import com.peldavik.proto.CERTIFICATE$AddCertificateRequest;
import com.peldavik.proto.CERTIFICATE$AddCertificateRequest$Builder;
import com.peldavik.proto.CERTIFICATE$AddCsrRequest;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$Certificate$Builder;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;
import com.peldavik.proto.CERTIFICATE$CrlReason;
import com.peldavik.proto.CERTIFICATE$CsrState;
import com.peldavik.proto.CERTIFICATE$DecideCsrRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCaRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCertificateRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCsrRequest;
import com.peldavik.proto.CERTIFICATE$ExportCertificateRequest;
import com.peldavik.proto.CERTIFICATE$GetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE$ListCaRequest;
import com.peldavik.proto.CERTIFICATE$ListCertificatesRequest;
import com.peldavik.proto.CERTIFICATE$ListCsrRequest;
import com.peldavik.proto.CERTIFICATE$ListCsrRequest$Builder;
import com.peldavik.proto.CERTIFICATE$ListCsrResponse;
import com.peldavik.proto.CERTIFICATE$RevokeCertificateRequest;
import com.peldavik.proto.CERTIFICATE$SetCertificateOwnerRequest;
import com.peldavik.proto.CERTIFICATE$SetCertificateOwnerRequest$Builder;
import com.peldavik.proto.CERTIFICATE$SetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATION$AcceptTermsAndConditionsRequest;
import com.peldavik.proto.CONFIGURATION$AcceptTermsAndConditionsRequest$Builder;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest$Builder;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsRequest;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsResponse;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest$Builder;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyRequest;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyRequest$Builder;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyResponse;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseRequest;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseRequest$Builder;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseResponse;
import com.peldavik.proto.CONFIGURATION$GetPolicyEngineEnabledRequest;
import com.peldavik.proto.CONFIGURATION$GetPolicyEngineEnabledResponse;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRY$DeregisterServiceRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest$Builder;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRREGISTRY$GetDeviceStatsRequest;
import com.peldavik.proto.DIRREGISTRY$GetDeviceStatsResponse;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.DIRREGISTRY$GetDeviceTagsRequest;
import com.peldavik.proto.DIRREGISTRY$GetDeviceTagsResponse;
import com.peldavik.proto.DIRREGISTRY$UpdateDeviceRequest;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATION$AddDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION$AddDirReplicaRequest$Builder;
import com.peldavik.proto.DIRREPLICATION$ListDirReplicasRequest;
import com.peldavik.proto.DIRREPLICATION$RemoveDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION$RemoveDirReplicaRequest$Builder;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumeMappingInfosResponse;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$RenameVolumeRequest;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameRequest$Builder;
import com.peldavik.proto.DIRVOLUMES$ResolveVolumeNameResponse;
import com.peldavik.proto.DIRVOLUMES$VolumeMappingInfo;
import com.peldavik.proto.DIRVOLUMES$GetVolumeCountResponse;
import com.peldavik.proto.DIRVOLUMES$GetVolumeCountRequest;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerStatusRequest;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.KEYSTORE$CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$CreateMasterKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE$CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$CreateNewUserKeystoreSlotResponse;
import com.peldavik.proto.KEYSTORE$GetAddKeySlotDataRequest;
import com.peldavik.proto.KEYSTORE$GetAddKeySlotDataResponse;
import com.peldavik.proto.KEYSTORE$GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.KEYSTORE$GetDefaultKeyStoreSlotParamsResponse;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptStatusResponse;
import com.peldavik.proto.KEYSTORE$GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$GetEncryptedVolumeKeyResponse;
import com.peldavik.proto.KEYSTORE$GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.KEYSTORE$GetKeyStoreSlotWithoutHashResponse;
import com.peldavik.proto.KEYSTORE$RemoveKeystoreSlotRequest;
import com.peldavik.proto.KEYSTORE$SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.KEYSTORE$UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.LABEL$DeleteLabelsRequest;
import com.peldavik.proto.LABEL$GetLabelsRequest;
import com.peldavik.proto.LABEL$GetLabelsRequest$Builder;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.LABEL$Label$EntityType;
import com.peldavik.proto.LABEL$Label$Namespace;
import com.peldavik.proto.LABEL$SetLabelsRequest;
import com.peldavik.proto.LABEL$SetLabelsRequest$Builder;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPI$GetAnalyzeReportsRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetAnalyzeReportsResponse;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksResponse;
import com.peldavik.proto.MAINTENANCEAPI$ResumeTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$RetryTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest$Builder;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI$StopTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$AcceptTermsAndConditionsResponse;
import com.peldavik.proto.MGMTAPI$AddCertificateResponse;
import com.peldavik.proto.MGMTAPI$CatchUpSettings;
import com.peldavik.proto.MGMTAPI$Certificate;
import com.peldavik.proto.MGMTAPI$CertificateSigningRequest;
import com.peldavik.proto.MGMTAPI$CertificateSubject;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityRequest;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityResponse;
import com.peldavik.proto.MGMTAPI$ConfigurationType;
import com.peldavik.proto.MGMTAPI$ConsumingEntity;
import com.peldavik.proto.MGMTAPI$CopyFilesSettings;
import com.peldavik.proto.MGMTAPI$CreateMirroredVolumeRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleResponse;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetResponse;
import com.peldavik.proto.MGMTAPI$CreateVolumeRequest;
import com.peldavik.proto.MGMTAPI$CrlReason;
import com.peldavik.proto.MGMTAPI$CsrState;
import com.peldavik.proto.MGMTAPI$DeleteFilesSettings;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$Device;
import com.peldavik.proto.MGMTAPI$DeviceContent$ContentType;
import com.peldavik.proto.MGMTAPI$DeviceNetworkEndpoint;
import com.peldavik.proto.MGMTAPI$EditablePolicyRuleSet;
import com.peldavik.proto.MGMTAPI$ExportPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$ExportPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$FailureDomainConfiguration;
import com.peldavik.proto.MGMTAPI$FailureDomainConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesRequest$PolicySubject;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$FiringRule;
import com.peldavik.proto.MGMTAPI$FiringRule$Builder;
import com.peldavik.proto.MGMTAPI$GetAuditLogRequest;
import com.peldavik.proto.MGMTAPI$GetClientListRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceListRequest;
import com.peldavik.proto.MGMTAPI$GetFiringRulesRequest;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusRequest;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusResponse;
import com.peldavik.proto.MGMTAPI$GetLatestEventRequest;
import com.peldavik.proto.MGMTAPI$GetLatestEventResponse;
import com.peldavik.proto.MGMTAPI$GetLicenseResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$Builder;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject$FilePolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject$FilePolicySubject$Builder;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$GetQuotaRequest;
import com.peldavik.proto.MGMTAPI$GetServiceDumpResponse;
import com.peldavik.proto.MGMTAPI$GetServiceDumpResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetSupportDumpResponse;
import com.peldavik.proto.MGMTAPI$GetSupportDumpResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetSupportDumpStatusResponse;
import com.peldavik.proto.MGMTAPI$GetSupportDumpStatusResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetTaskListRequest;
import com.peldavik.proto.MGMTAPI$GetTopCapacityConsumerRequest;
import com.peldavik.proto.MGMTAPI$GetTopCapacityConsumerResponse;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest$Builder;
import com.peldavik.proto.MGMTAPI$HealthManagerStatus;
import com.peldavik.proto.MGMTAPI$Label;
import com.peldavik.proto.MGMTAPI$Label$EntityType;
import com.peldavik.proto.MGMTAPI$Label$Namespace;
import com.peldavik.proto.MGMTAPI$ListSnapshotsResponse;
import com.peldavik.proto.MGMTAPI$ListSnapshotsResponse$Builder;
import com.peldavik.proto.MGMTAPI$MakeDeviceRequest;
import com.peldavik.proto.MGMTAPI$MakeDeviceResponse;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings$Builder;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings$FsType;
import com.peldavik.proto.MGMTAPI$PolicyRule;
import com.peldavik.proto.MGMTAPI$Quota;
import com.peldavik.proto.MGMTAPI$Quota$Builder;
import com.peldavik.proto.MGMTAPI$QuotaPoolConfiguration;
import com.peldavik.proto.MGMTAPI$QuotaPoolConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$RebalanceSettings;
import com.peldavik.proto.MGMTAPI$RegenerateDatabaseRequest;
import com.peldavik.proto.MGMTAPI$ResolvePolicyRuleNameRequest;
import com.peldavik.proto.MGMTAPI$ResolvePolicyRuleNameResponse;
import com.peldavik.proto.MGMTAPI$ResolveTenantNameRequest;
import com.peldavik.proto.MGMTAPI$ResolveTenantNameResponse;
import com.peldavik.proto.MGMTAPI$Resource$LimitType;
import com.peldavik.proto.MGMTAPI$Resource$Type;
import com.peldavik.proto.MGMTAPI$RuleAction;
import com.peldavik.proto.MGMTAPI$RuleConfiguration;
import com.peldavik.proto.MGMTAPI$RuleConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$ScrubSettings;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyRequest;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyResponse;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyResponse$Builder;
import com.peldavik.proto.MGMTAPI$SystemConfiguration;
import com.peldavik.proto.MGMTAPI$SystemConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.MGMTAPI$Task;
import com.peldavik.proto.MGMTAPI$TaskPriority;
import com.peldavik.proto.MGMTAPI$TaskType;
import com.peldavik.proto.MGMTAPI$TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI$TriggerVolumeCheckpointResponse;
import com.peldavik.proto.MGMTAPI$UnformattedDevice;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$UpdateVolumeRequest;
import com.peldavik.proto.MGMTAPI$UserConfiguration;
import com.peldavik.proto.MGMTAPI$UserConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$VerifyLicenseRequest;
import com.peldavik.proto.MGMTAPI$VerifyLicenseResponse;
import com.peldavik.proto.MGMTAPI$VerifyLicenseResponse$Builder;
import com.peldavik.proto.MGMTAPI$VirtualIpGroup;
import com.peldavik.proto.MGMTAPI$VirtualIpGroup$Builder;
import com.peldavik.proto.MGMTAPI$Volume;
import com.peldavik.proto.MGMTAPI$Volume$Builder;
import com.peldavik.proto.MGMTAPI$VolumeMappingInfo;
import com.peldavik.proto.MGMTAPI$VolumeSnapshot;
import com.peldavik.proto.MGMTAPI$VolumeSnapshot$Builder;
import com.peldavik.proto.MGMTAPI$ConfigureRuleRequest;
import com.peldavik.proto.MGMTAPI$ConfigureRuleResponse;
import com.peldavik.proto.MGMTAPI$CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI$CreateAccessKeyCredentialsResponse;
import com.peldavik.proto.MGMTAPI$DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI$GetConfigurationResponse;
import com.peldavik.proto.MGMTAPI$GetRulesRequest;
import com.peldavik.proto.MGMTAPI$GetRulesResponse;
import com.peldavik.proto.MGMTAPI$GetSystemStatisticsResponse;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesResponse;
import com.peldavik.proto.MGMTAPI$SetConfigurationRequest;
import com.peldavik.proto.MGMTAPI$SystemStatistics;
import com.peldavik.proto.MGMTAPI$VolumeConfiguration;
import com.peldavik.proto.MGMTAPI$AcknowledgeAlertRequest;
import com.peldavik.proto.MGMTAPI$AcknowledgeAlertResponse;
import com.peldavik.proto.MGMTAPI$AnalyzeVolumesRequest;
import com.peldavik.proto.MGMTAPI$AnalyzeVolumesResponse;
import com.peldavik.proto.MGMTAPI$AnalyzeVolumesResponse$Builder;
import com.peldavik.proto.MGMTAPI$CancelNetworkTestRequest;
import com.peldavik.proto.MGMTAPI$CancelNetworkTestResponse;
import com.peldavik.proto.MGMTAPI$CancelQueryRequest;
import com.peldavik.proto.MGMTAPI$CancelQueryResponse;
import com.peldavik.proto.MGMTAPI$CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$CreateMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$CreateNewUserKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$CreateNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$CreateNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI$CreateUserRequest;
import com.peldavik.proto.MGMTAPI$DeleteNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$DeleteNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI$Device$Builder;
import com.peldavik.proto.MGMTAPI$DeviceHardwareType;
import com.peldavik.proto.MGMTAPI$DeviceList;
import com.peldavik.proto.MGMTAPI$DeviceList$Builder;
import com.peldavik.proto.MGMTAPI$DumpEffectivePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$DumpEffectivePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$DumpPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$DumpPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI$FailureDomainInfo;
import com.peldavik.proto.MGMTAPI$GetAddKeySlotDataRequest;
import com.peldavik.proto.MGMTAPI$GetAddKeySlotDataResponse;
import com.peldavik.proto.MGMTAPI$GetAnalyzeReportsRequest;
import com.peldavik.proto.MGMTAPI$GetAnalyzeReportsResponse;
import com.peldavik.proto.MGMTAPI$GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.MGMTAPI$GetDefaultKeyStoreSlotParamsResponse;
import com.peldavik.proto.MGMTAPI$GetDeviceGroupsRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceGroupsResponse;
import com.peldavik.proto.MGMTAPI$GetDeviceTagsRequest;
import com.peldavik.proto.MGMTAPI$GetDeviceTagsResponse;
import com.peldavik.proto.MGMTAPI$GetEncryptStatusRequest;
import com.peldavik.proto.MGMTAPI$GetEncryptStatusResponse;
import com.peldavik.proto.MGMTAPI$GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI$GetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI$GetFileMetadataDumpRequest;
import com.peldavik.proto.MGMTAPI$GetFileMetadataDumpResponse;
import com.peldavik.proto.MGMTAPI$GetFileMetadataDumpResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.MGMTAPI$GetKeyStoreSlotWithoutHashResponse;
import com.peldavik.proto.MGMTAPI$GetMasterKeystoreSlotsRequest;
import com.peldavik.proto.MGMTAPI$GetMasterKeystoreSlotsResponse;
import com.peldavik.proto.MGMTAPI$GetNetworkTestResultRequest;
import com.peldavik.proto.MGMTAPI$GetNetworkTestResultResponse;
import com.peldavik.proto.MGMTAPI$GetNotificationRulesRequest;
import com.peldavik.proto.MGMTAPI$GetNotificationRulesResponse;
import com.peldavik.proto.MGMTAPI$GetQueryProgressRequest;
import com.peldavik.proto.MGMTAPI$GetQueryProgressResponse;
import com.peldavik.proto.MGMTAPI$GetQueryProgressResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetQueryProgressResponse$Status;
import com.peldavik.proto.MGMTAPI$GetRulesResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetSystemStatisticsResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesResponse$Builder;
import com.peldavik.proto.MGMTAPI$ImportAccessKeysRequest;
import com.peldavik.proto.MGMTAPI$ImportPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$ImportPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$Policies;
import com.peldavik.proto.MGMTAPI$QueryFilesRequest;
import com.peldavik.proto.MGMTAPI$QueryFilesResponse;
import com.peldavik.proto.MGMTAPI$QueryFilesResponse$Builder;
import com.peldavik.proto.MGMTAPI$RemoveKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$RemoveKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$RemoveMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$RemoveMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$ResolveGlobalFileIdRequest;
import com.peldavik.proto.MGMTAPI$ResolveGlobalFileIdResponse;
import com.peldavik.proto.MGMTAPI$ResolveGlobalFileIdResponse$Builder;
import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MGMTAPI$SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI$SetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI$SetNotificationRuleRequest;
import com.peldavik.proto.MGMTAPI$SetNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI$SilenceAlertRequest;
import com.peldavik.proto.MGMTAPI$SilenceAlertResponse;
import com.peldavik.proto.MGMTAPI$StartNetworkTestRequest;
import com.peldavik.proto.MGMTAPI$StartNetworkTestResponse;
import com.peldavik.proto.MGMTAPI$SystemStatistics$Builder;
import com.peldavik.proto.MGMTAPI$SystemStatistics$TaskCount;
import com.peldavik.proto.MGMTAPI$TableResultRow;
import com.peldavik.proto.MGMTAPI$TableResultRow$Builder;
import com.peldavik.proto.MGMTAPI$UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI$UnlockMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI$UpdateDeviceRequest;
import com.peldavik.proto.MGMTAPI$UpdateUserRequest;
import com.peldavik.proto.MGMTAPI$VolumeMetadataConfiguration;
import com.peldavik.proto.MGMTAPI$WhoAmIRequest;
import com.peldavik.proto.MGMTAPI$WhoAmIResponse;
import com.peldavik.proto.MGMTAPI$WhoAmIResponse$Builder;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENT$FileMetadataDump;
import com.peldavik.proto.MRCMANAGEMENT$GetFileMetadataDumpRequest;
import com.peldavik.proto.MRCMANAGEMENT$GetFileMetadataDumpRequest$Builder;
import com.peldavik.proto.MRCMANAGEMENT$ResolveFilePathRequest;
import com.peldavik.proto.MRCMANAGEMENT$ResolveFilePathResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$ValueSample;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.MetricsDataSource;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSource$PollRequest$Builder;
import com.peldavik.proto.MetricsDataSource$PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMT$CancelNetworkTestRequest;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultRequest;
import com.peldavik.proto.NETWORKTESTMGMT$StartNetworkTestRequest;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NOTIFICATIONS;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL$NotificationRule;
import com.peldavik.proto.NOTIFICATIONS$CreateNotificationRuleRequest;
import com.peldavik.proto.NOTIFICATIONS$CreateNotificationRuleResponse;
import com.peldavik.proto.NOTIFICATIONS$DeleteNotificationRuleRequest;
import com.peldavik.proto.NOTIFICATIONS$GetNotificationRulesRequest;
import com.peldavik.proto.NOTIFICATIONS$GetNotificationRulesResponse;
import com.peldavik.proto.NOTIFICATIONS$SetNotificationRuleRequest;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.QUOTA$GetQuotaPoolsRequest;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest$Builder;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageResponse;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$Resource;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$ResolveTargetRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT$GetStripeMetadataDumpRequest;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT$GetStripeMetadataDumpRequest$Builder;
import com.peldavik.proto.TENANT$DeleteTenantRequest;
import com.peldavik.proto.TENANT$GetTenantsRequest;
import com.peldavik.proto.TENANT$GetTenantsResponse;
import com.peldavik.proto.TENANT$ResolveTenantNameRequest;
import com.peldavik.proto.TENANT$ResolveTenantNameRequest$Builder;
import com.peldavik.proto.TENANT$ResolveTenantNameResponse;
import com.peldavik.proto.TENANT$SetTenantRequest;
import com.peldavik.proto.TENANT$SetTenantRequest$Builder;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMT$GetUsersRequest;
import com.peldavik.proto.USERMGMT$GetUsersRequest$Builder;
import com.peldavik.proto.USERMGMT$GetUsersResponse;
import com.peldavik.proto.USERMGMT$CreateAccessKeyCredentialsResponse;
import com.peldavik.proto.USERMGMT$CreateUserResponse;
import com.peldavik.proto.USERMGMT$DeleteUserRequest;
import com.peldavik.proto.USERMGMT$UpdateUserResponse;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.util.ByteStringUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import lombok.SneakyThrows;

/**
 * Serves management calls by forwarding them to per-service clients that are all created once in
 * the constructor. It translates between MGMTAPI messages and each service's own messages through
 * ProtoConverter. Policy subjects are assembled here from tenant, volume, label and file metadata
 * lookups. Where the API response has no payload, an empty default instance is returned and the
 * service reply is discarded.
 */
class ManagementSessionImpl implements ManagementSession {
    /**
     * Byte limit on the stripe dump data collected per call. The default is 10 * 1024 * 1024 =
     * 10,485,760 bytes (10 MiB); it can be overridden through the named configuration key.
     */
    private static final LongConstant segmentDumpSizeLimit = new LongConstant(
            "api.fileMetadataDump.segmentDumpSizeLimit", 10 * 1024 * 1024);

    /**
     * Host name shown for a device in getDeviceList when none of its contents reports a non-empty
     * host name.
     */
    private static final String NOT_REGISTERED_HOSTNAME = "not registered";

    /**
     * Map key that toMetricMap uses for a sample when qualifier binning does not apply, so all
     * unbinned samples of a metric share this one key.
     */
    private static final String DEFAULT_QUALIFIER = "default";

    /**
     * Prefixed to a volume UUID to form the address at which getFileMetadataDump opens the
     * volume's management client.
     */
    private static final String RECOVERY_SCOPE_PREFIX = "volume:";

    private static final int DEFAULT_TIMEOUT = 504;
    /**
     * Retry behavior given to every client built in the constructor; the per-call clients in
     * getFileStat and resolveGlobalFileId choose ONCE_PER_TARGET instead.
     */
    private static final RetryOptions$RetryBehavior INTERACTIVE_RETRY_BEHAVIOR = RetryOptions$RetryBehavior.INTERACTIVE;
    /**
     * Stateless converter from API labels to label-service labels, shared by the tenant and volume
     * policy subject builders.
     */
    private static final Function<MGMTAPI$Label, LABEL$Label> RESPONSE_CONVERTER = new PlainLabelConverter();


    /**
     * Handed to every query built in analyzeVolumes and queryFiles and returned by
     * getChannelFactory; the storage, management and maintenance client factories are also built
     * on it.
     */
    private final ChannelFactory channelFactory;
    /**
     * Used only by getRemoteVolumeMappingInfo, which derives from it a channel to registry targets
     * named by the caller instead of the local registry.
     */
    private final RpcClient requestContext;

    /**
     * Counts consecutive verifications the configuration service reported as not valid. A valid
     * result resets it to zero, so only an unbroken run of failures triggers the delay in
     * verifyLicense.
     */
    private int pendingCount;

    /**
     * Creates management clients by target address; getFileMetadataDump and resolveGlobalFileId
     * call it directly, and VolumeService and MetadataClientFactory are built on it.
     */
    private final ClientFactory channelStore;
    /**
     * Creates storage management clients by device id, used to pull the stripe metadata dump from
     * each device that holds a stripe replica.
     */
    private final StorageClientFactory clientCache;
    private final DIRREGISTRYServiceClient registryClient;
    private final HEALTHMANAGERServiceClient healthManagerClient;
    /**
     * One queue per session, handed to every FileCubeQuery and FilesQuery this session starts.
     */
    private final QueryQueue queryQueue;
    private final MAINTENANCEAPIServiceClient maintenanceApiClient;

    private final DIRVOLUMESServiceClient dirVolumesClient;


    private final REGISTRYRESOLVERServiceClient registryResolverClient;
    private final DIRREPLICATIONServiceClient dirReplicationClient;

    private final MetricsDataSourceServiceClient metricsClient;
    private final AUTOMATIONServiceClient automationClient;

    private final CONFIGURATIONServiceClient configurationClient;
    private final QUOTAServiceClient quotaClient;
    private final ACCOUNTINGServiceClient accountingClient;
    private final TENANTServiceClient tenantClient;

    private final CERTIFICATEServiceClient certificateClient;

    private final USERMGMTServiceClient userManagementClient;

    private final LABELServiceClient labelClient;

    private final ExportableLabelsFilter exportableLabelsFilter;
    private final POLICIESServiceClient policiesClient;

    private final NOTIFICATIONSServiceClient notificationsClient;

    private final KEYSTOREServiceClient keystoreClient;

    private final NETWORKTESTMGMTServiceClient networkTestClient;

    /**
     * Polls metric bundles from the metrics service; getSystemMetric and getUnformattedDevices
     * both read through it.
     */
    private final SystemMetricsCache systemMetricsCache;
    /**
     * Answers client lists, client counts and per-volume client metrics, drawing on the registry
     * and metrics clients it was built with.
     */
    private final ClientListCache clientListCache;
    /**
     * Holds the asynchronous support dump of this session: starting it, its status, cancelling it
     * and the resulting files.
     */
    private final DumpFiles sessionListener;
    private final ServiceDumpManager serviceDumpManager;
    /**
     * Gives a low-level metadata client for a volume UUID, used by getFileStat to resolve paths
     * and read attributes.
     */
    private final MetadataClientFactory deviceCache;
    /**
     * Carries out volume, replica, mirror and snapshot operations on top of the volume service
     * client.
     */
    private final VolumeService dirVolumesCache;
    /**
     * Publishes and unpublishes volumes as buckets, resolving volumes through dirVolumesCache.
     */
    private final BucketManager bucketService;

    /**
     * Delegates to the full constructor with a registry client factory built on the same channel
     * factory, so every service client shares its channels.
     */
    ManagementSessionImpl(RpcClient requestContext, ChannelFactory channelFactory,
                          DumpFiles sessionListener, ServiceDumpManager
                                  serviceDumpManager) {
        this(requestContext, channelFactory, sessionListener,
                serviceDumpManager, new RegistryClientFactory(channelFactory));
    }

    /**
     * Builds every service client once; later calls on the session reuse them instead of opening
     * new ones per request. The registry client factory parameter decides where the registry-based
     * clients are created, while the storage, management and maintenance factories always use
     * channelFactory.
     */
    ManagementSessionImpl(RpcClient requestContext, ChannelFactory channelFactory,
                          DumpFiles sessionListener, ServiceDumpManager
                                  serviceDumpManager, RegistryClientFactory
            registryClientFactory) {
        this.channelFactory = channelFactory;
        this.requestContext = requestContext;
        this.channelStore = new ClientFactory(channelFactory);
        this.clientCache = new StorageClientFactory(channelFactory);
        this.maintenanceApiClient = new MaintenanceClientFactory(channelFactory)
                .createApiClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.registryClient = registryClientFactory
                .newDirRegistryClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.healthManagerClient = registryClientFactory
                .newHealthManagerClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.dirVolumesClient = registryClientFactory
                .newDirVolumesClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.registryResolverClient = registryClientFactory
                .newRegistryResolverClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.dirReplicationClient =
                registryClientFactory.newDirReplicationClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.metricsClient = registryClientFactory.newMetricsDataSourceClient
                (INTERACTIVE_RETRY_BEHAVIOR);

        this.automationClient = registryClientFactory.newAutomationClient
                (INTERACTIVE_RETRY_BEHAVIOR);

        this.configurationClient = registryClientFactory
                .newConfigurationClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.quotaClient = registryClientFactory.newQuotaClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.accountingClient = registryClientFactory.newAccountingClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.tenantClient = registryClientFactory.newTenantClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.certificateClient = registryClientFactory.newCertificateClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.labelClient = registryClientFactory.newLabelClient(INTERACTIVE_RETRY_BEHAVIOR);
        // Built on labelClient, so it must come after that assignment.
        this.exportableLabelsFilter = new ExportableLabelsFilter(labelClient);

        this.policiesClient = registryClientFactory.newPoliciesClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.notificationsClient = registryClientFactory.newNotificationsClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.keystoreClient =  registryClientFactory.keystoreClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.networkTestClient = registryClientFactory.newNetworkTestMgmtClient(INTERACTIVE_RETRY_BEHAVIOR);

        // Must follow the assignments of dirVolumesClient and channelStore, which it reads.
        // bucketService in turn needs dirVolumesCache.
        this.dirVolumesCache = new VolumeService(this.dirVolumesClient, this.channelStore,
                INTERACTIVE_RETRY_BEHAVIOR);
        this.bucketService = new BucketManager(registryClientFactory
                .newDirBucketsClient(INTERACTIVE_RETRY_BEHAVIOR), dirVolumesCache);

        this.userManagementClient = registryClientFactory
                .newUserMgmtClient(INTERACTIVE_RETRY_BEHAVIOR);

        // Built on channelStore, which must already be assigned at this point.
        this.deviceCache = new MetadataClientFactory(channelStore);

        // Both caches read through metricsClient and clientListCache also through registryClient,
        // so they come after those assignments.
        this.systemMetricsCache = new SystemMetricsCache(metricsClient);
        this.clientListCache = new ClientListCache(registryClient, metricsClient);
        this.sessionListener = sessionListener;
        this.serviceDumpManager = serviceDumpManager;
        this.queryQueue = new QueryQueue();
    }

    /**
     * The service clients throw RPC failures without declaring them: returns such a failure and
     * rethrows anything else.
     */
    private static PBRPCException rpcFailure(Exception e) {
        if (e instanceof PBRPCException) {
            return (PBRPCException) e;
        }
        throw lombok.Lombok.sneakyThrow(e);
    }

    /**
     * Returns a fixed string literal held in this class; no service is contacted.
     */
    @Override
    public String getReleaseVersion() {
        return "3.25 (4fbbd59204)";
    }


    /**
     * Finds the metric bundle that lists metricName, polls that bundle through the cache and
     * converts the matching stream into a map keyed by qualifier. Returns null when no bundle
     * lists the name, when client details per qualifier are asked for without qualifiers, or when
     * the poll yields no streams. A null or empty name throws IllegalArgumentException before any
     * poll.
     */
    @Override
    public Map<String, SystemMetric> getSystemMetric(String metricName, List qualifiers) {
        if (Strings.isNullOrEmpty(metricName)) {
            throw new IllegalArgumentException("Metric name is not specified. Cannot get metric.");
        }

        // Bundles are tried in enum order and the first one that lists the name wins, so a name
        // listed in two bundles is served from the earlier one.
        UIMetrics.MetricBundle metricBundle = null;
        for (UIMetrics.MetricBundle bundle : UIMetrics.MetricBundle.values()) {
            final List<String> metricNamesForMetricBundle = SystemMetricsCache
                    .getMetricNamesForMetricBundle(bundle);
            if (metricNamesForMetricBundle != null && metricNamesForMetricBundle.contains(metricName)) {
                metricBundle = bundle;
                break;
            }
        }
        if (metricBundle == null) {
            // unsupported metric
            return null;
        }

        // Client details per qualifier need qualifiers to poll for; with none, nothing is fetched
        // and null comes back.
        if (metricBundle == UIMetrics.MetricBundle.CLIENT_DETAILS_BY_QUALIFIER && qualifiers == null) {
            return null;
        }

        // An empty qualifier list is treated like null, so binning is off and every sample lands
        // under the default key.
        Set<String> binnedQualifiers = null;
        if (qualifiers != null && !qualifiers.isEmpty()) {
            binnedQualifiers = new HashSet<>(qualifiers);
        }

        final MetricsDataSource$PollResponse response = systemMetricsCache.getSystemMetricsForBundle(
                metricBundle, binnedQualifiers);

        if (response == null || response.getStreamCount() <= 0) {
            return null;
        }

        return toMetricMap(metricName, binnedQualifiers, response);
    }

    /**
     * Picks the stream named metricName and turns each of its samples into map entries through
     * addSampleToMap. With binning on, a sample is stored under each of its qualifiers found in
     * binnedQualifiers; otherwise it goes under the default key. For example, with
     * binnedQualifiers {a, b} a sample qualified [b, c] is stored once under b, and a sample with
     * no qualifiers is stored under default.
     */
    static Map<String, SystemMetric> toMetricMap(final String metricName, final Set<String> binnedQualifiers,
            final MetricsDataSource$PollResponse response) {
        Map<String, SystemMetric> result = Maps.newHashMap();
        // ensure that there is at least one sample in the response
        Metrics$MetricStream selectedResponseMetric = null;
        for (Metrics$MetricStream metric : response.getStreamList()) {
            if (metric.getName().equals(metricName)) {
                selectedResponseMetric = metric;
                break;
            }
        }

        // A missing stream, or one with no samples, gives a single entry under the null key that
        // holds an empty value list, so callers still get the metric name back.
        if (selectedResponseMetric == null || selectedResponseMetric.getSampleList().isEmpty()) {
            result.put(null, SystemMetric.createWithDoubleValues(metricName, 0, Lists.<Double>newArrayList()));
            return result;
        }

        for (Metrics$ValueSample valueSample : selectedResponseMetric.getSampleList()) {
            String qualifier = DEFAULT_QUALIFIER;
            final List<String> qualifiersList = valueSample.getQualifierList();
            // Binning also needs the sample's first qualifier to be non-empty; a sample whose
            // first qualifier is empty is filed under the default key even if a later qualifier
            // would match.
            boolean shouldHaveQualifierValues = binnedQualifiers != null
                    && !binnedQualifiers.isEmpty() && !qualifiersList.isEmpty()
                    && !valueSample.getQualifier(0).isEmpty();
            if (shouldHaveQualifierValues) {
                for (String qualifierCandidate : qualifiersList) {
                    if (binnedQualifiers.contains(qualifierCandidate)) {
                        addSampleToMap(metricName, qualifierCandidate, valueSample, result);
                    }
                }
            } else {
                addSampleToMap(metricName, qualifier, valueSample, result);
            }
        }

        return result;
    }

    /**
     * For metrics listed in UIMetrics.metricsWithQualifiersValues, non-negative double samples
     * that have qualifiers build up one SystemMetric per key, each sample adding one (qualifiers,
     * value) pair. Every other sample replaces whatever is stored under the key with a metric
     * built from the first value kind present, tried in the order double, time series, counter
     * map, text. A sample with none of these leaves the map as it was.
     */
    static void addSampleToMap(final String metricName, final String qualifier,
            final Metrics$ValueSample valueSample, Map<String, SystemMetric> result) {
        List<String> qualifiersList = valueSample.getQualifierList();
        // A negative double, or a sample with no qualifiers, skips the aggregation and falls
        // through to the replacing branch below, even when the metric is listed.
        if (UIMetrics.metricsWithQualifiersValues().contains(metricName)
                && !qualifiersList.isEmpty() && valueSample.hasDoubleValue()
                && valueSample.getDoubleValue() >= 0) {
            // Example: two samples qualified [dev=1] and [dev=2] under key default give one metric
            // holding two qualifier-value pairs, instead of the second replacing the first.
            SystemMetric systemMetric = result.get(qualifier);
            if (systemMetric == null) {
                // new system metric
                systemMetric = SystemMetric.createWithQualifiersValues(metricName, 0,
                        Lists.newArrayList(
                                new SystemMetric.QualifiersValue(qualifiersList, valueSample.getDoubleValue())));
                result.put(qualifier, systemMetric);
            } else {
                // add qualifiersValue to existing system metric
                systemMetric.qualifiersValues.add(
                        new SystemMetric.QualifiersValue(qualifiersList, valueSample.getDoubleValue()));
            }
            return;
        }

        // put replaces, so when several non-aggregated samples map to one key, only the last one
        // read remains.
        if (valueSample.hasDoubleValue()) {
            result.put(qualifier, SystemMetric.createWithDoubleValues(metricName,
                    0 /* no interval */, Lists.<Double>newArrayList(valueSample.getDoubleValue())));
        } else if (valueSample.hasTimeSeries()) {
            // A time series keeps its interval in milliseconds; single values, counter maps and
            // text use interval 0.
            result.put(qualifier, SystemMetric.createWithDoubleValues(metricName,
                    valueSample.getTimeSeries().getIntervalMs(), valueSample.getTimeSeries().getValueList()));
        } else if (valueSample.hasCounterMap()) {
            result.put(qualifier, SystemMetric
                    .createWithCounterMapValues(metricName, 0, valueSample.getCounterMap()));
        } else if (valueSample.hasTextValue()) {
            result.put(qualifier, SystemMetric.createWithStringValues(metricName, 0,
                    Lists.<String>newArrayList(valueSample.getTextValue())));
        }
    }

    /**
     * Reads the unformatted-device metric, whose text samples each describe one device, and keeps
     * the devices that belong to a known, available service. Returns an empty response when the
     * metric, its stream or its samples are missing.
     */
    @Override
    public MGMTAPI$GetUnformattedDevicesResponse getUnformattedDevices(MGMTAPI$GetUnformattedDevicesRequest request) {
        MGMTAPI$GetUnformattedDevicesResponse$Builder responseBuilder = MGMTAPI$GetUnformattedDevicesResponse.newBuilder();
        final List<MGMTAPI$UnformattedDevice> devices = Lists.newArrayList();
        String metricWithQualifiersValuesName = UIMetrics.DeviceMetricSingleCall.UNFORMATTED_DEVICES.getValue();
        MetricsDataSource$PollResponse response = systemMetricsCache.getSystemMetricsForBundle(
                UIMetrics.MetricBundle.UNFORMATTED_DEVICE, null);

        if (response == null || response.getStreamCount() <= 0) {
            return responseBuilder.build();
        }

        Metrics$MetricStream selectedResponseMetric = null;
        for (Metrics$MetricStream metric : response.getStreamList()) {
            if (metric.getName().equals(metricWithQualifiersValuesName)) {
                selectedResponseMetric = metric;
                break;
            }
        }
        if (selectedResponseMetric == null || selectedResponseMetric.getSampleList().isEmpty()) {
            return responseBuilder.build();
        }

        for (Metrics$ValueSample valueSample : selectedResponseMetric.getSampleList()) {
            final List<String> valueQualifiers = valueSample.getQualifierList();
            if (valueQualifiers == null || valueQualifiers.isEmpty()) {
                continue;
            }

            // The owning service comes from the first qualifier that contains service-uuid, with
            // the service-uuid= prefix removed and the rest trimmed; for example service-uuid=abc
            // gives abc. Samples without such a qualifier are skipped.
            String serviceUuid = null;
            for (String qualifierCandidate : valueQualifiers) {
                if (qualifierCandidate.contains("service-uuid")) {
                    serviceUuid = qualifierCandidate.replace("service-uuid=", "").trim();
                    break;
                }
            }

            if (Strings.isNullOrEmpty(serviceUuid)) {
                continue;
            }

            // When the request names a service UUID, devices of any other service are dropped.
            if (request.hasServiceUuid() &&
                    !serviceUuid.equals(request.getServiceUuid())) {
                continue;
            }

            if (!valueSample.hasTextValue()) {
                continue;
            }

            // Samples whose text cannot be turned into a device give null and are dropped without
            // an error.
            MGMTAPI$UnformattedDevice unformattedDevice = UnformattedDeviceUtility.convertJsonToUnformattedDevice(
                    serviceUuid, valueSample.getTextValue());

            if (unformattedDevice == null) {
                continue;
            }

            // Costs one registry lookup per remaining sample; devices of an unknown service, or of
            // one whose first listed description is unavailable, are left out.
            List<MGMTAPI$ServiceDescription> services = getServices(null, serviceUuid);
            if (services.isEmpty() || !services.get(0).getIsAvailable()) {
                continue;
            }

            devices.add(unformattedDevice);
        }

        return responseBuilder.addAllUnformattedDevice(devices).build();
    }

    /**
     * Converts the request into its registry form and sends it; nothing from the registry reply
     * reaches the caller.
     */
    @Override
    public void updateDevice(MGMTAPI$UpdateDeviceRequest updateDeviceRequest) {
        DIRREGISTRY$UpdateDeviceRequest registryRequest = ProtoConverter.toRegistryUpdateDeviceRequest(updateDeviceRequest);
        registryClient.updateDevice(registryRequest);
    }

    /**
     * Lists registry devices, including unavailable ones, optionally only the requested ids, and
     * builds one API device per entry. Dynamic figures are copied only when present, so unset
     * registry fields stay unset instead of becoming zero. When device types are requested, each
     * device keeps only its matching contents and devices left with none are dropped.
     */
    @Override
    public MGMTAPI$DeviceList getDeviceList(MGMTAPI$GetDeviceListRequest request) {
        DIRREGISTRY$GetStorageDevicesRequest$Builder builder = DIRREGISTRY$GetStorageDevicesRequest.newBuilder()
                .setOnlyAvailable(false)
                .addAllDeviceId(request.getDeviceIdList());
        DIRREGISTRY$GetStorageDevicesResponse devices = registryClient.getStorageDevices(
                builder.build());
        // Looked up once per call; it may be null or empty, and then no device is marked primary.
        String primaryDbDevice = getPrimaryDbDevice();

        MGMTAPI$DeviceList$Builder deviceListBuilder = MGMTAPI$DeviceList.newBuilder();
        for (DIRREGISTRY$StorageDeviceState device : devices.getDeviceList()) {
            // Several contents may report a host name; the last non-empty one wins, otherwise the
            // placeholder stays.
            String hostName = NOT_REGISTERED_HOSTNAME;

            for (DIRREGISTRY$StorageDeviceState$Content content : device.getContentList()) {
                if (content.hasHostname() && !content.getHostname().isEmpty()) {
                    hostName = content.getHostname();
                }
            }

            MGMTAPI$Device$Builder deviceBuilder = MGMTAPI$Device.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setDeviceStatus(ProtoConverter.toApiDeviceStatus(device.getStatus()))
                    .setLedStatus(ProtoConverter.toApiLedStatus(device.getLedStatus()))
                    .setHostName(hostName)
                    .setDeviceLabel(device.getLabel())
                    .setDeviceModel(device.getDeviceModel())
                    .setDeviceSerialNumber(device.getDeviceSerialNumber())
                    .setDetectedDiskType(MGMTAPI$DeviceHardwareType.valueOf(device.getDetectedDiskType().name()))
                    .addAllDeviceTags(device.getTags().getTagsList());

            // Null entries are skipped before conversion.
            List<MGMTAPI$FailureDomainInfo> failureDomainInfos = Lists.newArrayList();
            for (DIRREGISTRY$FailureDomainInfo info : device.getFailureDomainInfosList()) {
                if (info != null) {
                    failureDomainInfos.add(ProtoConverter.toApiFailureDomainInfo(info));
                }
            }
            deviceBuilder.addAllFailureDomainInfos(failureDomainInfos);

            if (device.getDynamicInformation().hasCapacityBytes()) {
                deviceBuilder.setTotalDiskSpaceBytes(device.getDynamicInformation()
                        .getCapacityBytes());
            }

            if (device.getDynamicInformation().hasUsedBytes()) {
                deviceBuilder.setUsedDiskSpaceBytes(device.getDynamicInformation().getUsedBytes());
            }

            if (device.getDynamicInformation().hasObjectLoaderFetchingBytes()) {
                deviceBuilder.setObjectLoaderFetchingBytes(device.getDynamicInformation().getObjectLoaderFetchingBytes());
            }

            if (device.getDynamicInformation().hasIsEmpty()) {
                deviceBuilder.setIsEmpty(device.getDynamicInformation().getIsEmpty());
            }

            if (device.getDynamicInformation().hasFileCount()) {
                deviceBuilder.setFileCount(device.getDynamicInformation().getFileCount());
            }

            if (device.getDynamicInformation().hasErrorFileCount()) {
                deviceBuilder.setFileWithErrorCount(device.getDynamicInformation().getErrorFileCount());
            }

            if (device.getDynamicInformation().hasVolumeDatabaseCount()) {
                deviceBuilder.setVolumeDatabaseCount(device.getDynamicInformation().getVolumeDatabaseCount());
            }

            if (device.getDynamicInformation().hasRegistryDatabaseCount()) {
                deviceBuilder.setRegistryDatabaseCount(device.getDynamicInformation().getRegistryDatabaseCount());
            }

            if (device.getDynamicInformation().hasCurrentMountPath()) {
                deviceBuilder.setCurrentMountPath(device.getDynamicInformation().getCurrentMountPath());
            }

            if (device.getDynamicInformation().hasIoErrorCount()) {
                deviceBuilder.setIoErrorCount(device.getDynamicInformation().getIoErrorCount());
            }

            if (device.getDynamicInformation().hasCrcErrorCount()) {
                deviceBuilder.setCrcErrorCount(device.getDynamicInformation().getCrcErrorCount());
            }

            if (device.getDynamicInformation().hasCurrentUtilization()) {
                deviceBuilder.setCurrentUtilization(device.getDynamicInformation().getCurrentUtilization());
            }

            if (device.getDynamicInformation().hasReallocatedSectorCt()) {
                deviceBuilder.setReallocatedSectorCt(device.getDynamicInformation().getReallocatedSectorCt());
            }

            if (device.getDynamicInformation().hasReportedUncorrect()) {
                deviceBuilder.setReportedUncorrect(device.getDynamicInformation().getReportedUncorrect());
            }

            if (device.getDynamicInformation().hasCommandTimeout()) {
                deviceBuilder.setCommandTimeout(device.getDynamicInformation().getCommandTimeout());
            }

            if (device.getDynamicInformation().hasCurrentPendingSector()) {
                deviceBuilder.setCurrentPendingSector(device.getDynamicInformation().getCurrentPendingSector());
            }

            if (device.getDynamicInformation().hasOfflineUncorrectable()) {
                deviceBuilder.setOfflineUncorrectable(device.getDynamicInformation().getOfflineUncorrectable());
            }

            if (device.getDynamicInformation().hasPowerOnHours()) {
                deviceBuilder.setPowerOnHours(device.getDynamicInformation().getPowerOnHours());
            }

            if (device.getDynamicInformation().hasTotalBytesWritten()) {
                deviceBuilder.setTotalBytesWritten(device.getDynamicInformation().getTotalBytesWritten());
            }

            if (device.getDynamicInformation().hasTotalBytesRead()) {
                deviceBuilder.setTotalBytesRead(device.getDynamicInformation().getTotalBytesRead());
            }

            if (device.getDynamicInformation().hasDeviceLifeLeft()) {
                deviceBuilder.setDeviceLifeLeft(device.getDynamicInformation().getDeviceLifeLeft());
            }

            if (device.getDynamicInformation().hasSmartCrcErrorCount()) {
                deviceBuilder.setSmartCrcErrorCount(device.getDynamicInformation().getSmartCrcErrorCount());
            }

            if (device.getDynamicInformation().hasDeviceTemperatureInC()) {
                deviceBuilder.setDeviceTemperatureInC(device.getDynamicInformation().getDeviceTemperatureInC());
            }

            if (device.getDynamicInformation().hasFirmwareVersion()) {
                deviceBuilder.setFirmwareVersionBytes(device.getDynamicInformation().getFirmwareVersionBytes());
            }

            if (device.getDynamicInformation().hasAvailableSpare()) {
                deviceBuilder.setAvailableSpare(device.getDynamicInformation().getAvailableSpare());
            }

            if (device.getDynamicInformation().hasPercentageUsed()) {
                deviceBuilder.setPercentageUsed(device.getDynamicInformation().getPercentageUsed());
            }

            if (device.getDynamicInformation().hasUnsafeShutdowns()) {
                deviceBuilder.setUnsafeShutdowns(device.getDynamicInformation().getUnsafeShutdowns());
            }

            if (device.getDynamicInformation().hasMediaErrors()) {
                deviceBuilder.setMediaErrors(device.getDynamicInformation().getMediaErrors());
            }

            if (device.getDynamicInformation().hasCriticalWarningIndicator()) {
                deviceBuilder.setCriticalWarningIndicator(device.getDynamicInformation().getCriticalWarningIndicator());
            }

            // These three timestamps are copied without a presence check, so an unset value shows
            // up as 0.
            deviceBuilder.setLastCleanupMs(device.getLastCleanupMs());

            deviceBuilder.setLastFstrimMs(device.getLastFstrimMs());

            deviceBuilder.setLastDeviceAvailableMs(device.getLastDeviceAvailableMs());

            // The device id is compared as a decimal string with the text value of the primary
            // database device metric; for example id 17 matches "17".
            deviceBuilder.setIsPrimary(String.valueOf(device.getDeviceId()).equals(primaryDbDevice));

            for (DIRREGISTRY$StorageDeviceState$Content content : device.getContentList()) {
                if (!matchesDeviceType(request, content)) {
                    continue;
                }

                deviceBuilder.addContent(ProtoConverter.toApiContent(content));
            }

            // A device none of whose contents matched the type filter is left out entirely;
            // without a filter every device is kept, even one with no contents.
            if (request.getDeviceTypeCount() > 0 && deviceBuilder.getContentCount() == 0) {
                continue;
            }

            // Health, filesystem check, mount state and trim method are optional messages and are
            // converted only when the registry supplied them.
            if (device.hasDeviceHealth()) {
                deviceBuilder.setDeviceHealth(ProtoConverter.convertToApi(device.getDeviceHealth()));
            }

            if (device.hasFilesystemCheckBeforeMount()) {
                deviceBuilder.setFilesystemCheckBeforeMount(
                        ProtoConverter.convertToApi(device.getFilesystemCheckBeforeMount()));
            }

            if (device.hasMountState()) {
                deviceBuilder.setMountState(ProtoConverter.convertToApi(device.getMountState()));
            }

            if (device.hasTrimDeviceMethod()) {
                deviceBuilder.setTrimDeviceMethod(ProtoConverter.convertToApi(device.getTrimDeviceMethod()));
            }

            deviceListBuilder.addDevices(deviceBuilder.build());
        }

        return deviceListBuilder.build();
    }

    /**
     * True when the request has no type filter, or when the content type matches any requested
     * type. DATA pairs with DATA_DEVICE, REGISTRY with DIR_DEVICE and METADATA with
     * METADATA_DEVICE; any other requested type never matches.
     */
    private boolean matchesDeviceType(MGMTAPI$GetDeviceListRequest request, DIRREGISTRY$StorageDeviceState$Content content) {
        if (request.getDeviceTypeCount() > 0) {
            for (MGMTAPI$DeviceContent$ContentType ct : request.getDeviceTypeList()) {
                if ((ct == MGMTAPI$DeviceContent$ContentType.DATA &&
                        content.getContentType() == DIRTYPES$ServiceOrDeviceType.DATA_DEVICE) ||
                        (ct == MGMTAPI$DeviceContent$ContentType.REGISTRY &&
                                content.getContentType() == DIRTYPES$ServiceOrDeviceType.DIR_DEVICE) ||
                        (ct == MGMTAPI$DeviceContent$ContentType.METADATA &&
                                content.getContentType() == DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Resolves a device's network endpoints for each of its three roles, data, metadata and
     * registry, or those of every registered device when deviceId is 0 or negative. A role that
     * cannot be resolved with a dispatcher error contributes nothing. Duplicates are removed by
     * message equality, keeping the order in which they were first seen.
     */
    @Override
    public java.util.List getDeviceNetworkEndpoints(long deviceId) {
        List<MGMTAPI$DeviceNetworkEndpoint> endpoints = Lists.newArrayList();

        if (deviceId > 0) {
            addNetworkEndpoints(new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE), endpoints);
            addNetworkEndpoints(new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), endpoints);
            addNetworkEndpoints(new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.DIR_DEVICE), endpoints);
        } else {
            // Uses a full device list request, which also costs the primary-device metric poll,
            // only to read each device id.
            for (MGMTAPI$Device device : getDeviceList(MGMTAPI$GetDeviceListRequest.getDefaultInstance()).getDevicesList()) {
                addNetworkEndpoints(new ConfigHelper(device.getDeviceId(), DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                                    endpoints);
                addNetworkEndpoints(new ConfigHelper(device.getDeviceId(), DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE),
                                    endpoints);
                addNetworkEndpoints(new ConfigHelper(device.getDeviceId(), DIRTYPES$ServiceOrDeviceType.DIR_DEVICE),
                                    endpoints);
            }
        }

        // distinct relies on protobuf message equality, so two endpoints with the same host, port
        // and type count as one.
        return endpoints.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Resolves one target through the resolver service and adds an endpoint for each returned
     * address, labelled with the target's device type. Dispatcher errors are swallowed; other RPC
     * failures and every non-RPC exception propagate to the caller.
     */
    private void addNetworkEndpoints(ConfigHelper config, List<MGMTAPI$DeviceNetworkEndpoint> endpoints) {
        try {
            RESOLVER$ResolveTargetResponse resolveResponse = registryResolverClient.resolveTarget(RESOLVER$ResolveTargetRequest
                                                                                                          .newBuilder()
                                                                                                          .setTarget(config.toTarget())
                                                                                                          .build());

            for (RESOLVER$NetworkEndpoint endpoint : resolveResponse.getAddressList()) {
                // The API host name field is filled with the resolved IP address, not a host name.
                MGMTAPI$DeviceNetworkEndpoint mgmtDeviceNetworkEndpoint = MGMTAPI$DeviceNetworkEndpoint.newBuilder()
                        .setHostname(endpoint.getIp())
                        .setPort(endpoint.getPort())
                        .setDeviceType(ProtoConverter.toApiDeviceType(config.getType()))
                        .build();
                endpoints.add(mgmtDeviceNetworkEndpoint);
            }
        } catch (Exception e) {
            // targets that cannot be resolved are skipped
            if (!(rpcFailure(e) instanceof DispatcherException)) {
                throw lombok.Lombok.sneakyThrow(e);
            }
        }
    }

    /**
     * A new supplier is built on each call, so nothing is cached here between calls; both
     * arguments pass through as given, and getUnformattedDevices passes null categories.
     */
    @Override
    public java.util.List getServices(List serviceTypeCategories,
                                String stageName) {
        ServiceListSupplier serviceListSupplier = new ServiceListSupplier(registryClient, metricsClient);
        return serviceListSupplier.getServicesFromRegistry(serviceTypeCategories, stageName);
    }

    /**
     * A null or empty UUID is rejected with IllegalArgumentException before the volume service is
     * contacted.
     */
    @Override
    public void disconnectMirroredVolume(String localVolumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(localVolumeUuid), "No volume UUID given");

        dirVolumesCache.disconnectMirroredVolume(localVolumeUuid);
    }

    /**
     * Forwards the five request fields, including the deprecated remote registry target list, and
     * returns what VolumeService returns for the new local volume.
     */
    @Override
    public String createMirroredVolume(MGMTAPI$CreateMirroredVolumeRequest request) {
        return dirVolumesCache.createMirroredVolume(request.getLocalVolumeName(),
                                 request.getLocalConfigurationName(),
                                 request.getLocalTenantId(),
                                 request.getRemoteVolumeUuid(),
                                 request.getOBSOLETERemoteRegistryTargetList());
    }

    /**
     * Opens a volume client on the given registry targets for this call only and lists their
     * volume mappings, leaving out mirrored ones. Any failure, RPC errors included, is wrapped in
     * an IOException and thrown undeclared through SneakyThrows.
     */
    @Override
    @SneakyThrows
    public java.util.List getRemoteVolumeMappingInfo(List registryTargets) {
        List<MGMTAPI$VolumeMappingInfo> infos = Lists.newArrayList();

        try {
            // The client is built per call from the supplied targets, not taken from the session's
            // own clients.
            DIRVOLUMESServiceClient dirVolumesClient = new RegistryClientFactory(requestContext.forRegistryTargets(registryTargets))
                    .newDirVolumesClient(RetryOptions$RetryBehavior.INTERACTIVE);

            DIRVOLUMES$GetVolumeMappingInfosResponse response = dirVolumesClient.getVolumeMappingInfos(
                    DIRVOLUMES$GetVolumeMappingInfosRequest.newBuilder()
                            .setIncludeMirrored(false)
                            .build());
            for (DIRVOLUMES$VolumeMappingInfo info : response.getVolumeMappingInfoList()) {
                infos.add(ProtoConverter.convertToApi(info));
            }
            return infos;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Lists volumes from the volume service and attaches each volume's physical disk space quota
     * limit. Volumes are keyed by a consuming entity built from their UUID and tenant, so usage
     * entries can be matched back through equal entity messages. Volumes that received a quota
     * come first, in quota-response order, and the rest follow in hash map order, so callers must
     * not rely on ordering.
     */
    @Override
    public java.util.List getVolumeList(MGMTAPI$GetVolumeListRequest request) {
        DIRVOLUMES$GetVolumesRequest dirvRequest = ProtoConverter.toGetVolumesRequest(request);
        DIRVOLUMES$GetVolumesResponse dirvResponse = dirVolumesClient.getVolumes(dirvRequest);

        Map<QUOTADATAMODEL$ConsumingEntity, MGMTAPI$Volume$Builder> consumingEntityToVolumeBuilder = Maps.newHashMap();
        for (DIRVOLUMES$RegisteredVolume rv : dirvResponse.getVolumeList()) {
            // Only volumes not marked deleted are expected from the service; the assertion checks
            // that when assertions are enabled.
            assert !rv.hasDeleted() || !rv.getDeleted();
            MGMTAPI$Volume$Builder vb = ProtoConverter.toApiVolumeBuilder(rv);
            QUOTADATAMODEL$ConsumingEntity consumingEntity = QUOTADATAMODEL$ConsumingEntity.newBuilder()
                    .setType(QUOTADATAMODEL$ConsumingEntity$Type.VOLUME)
                    .setIdentifierBytes(rv.getUuidBytes())
                    .setTenantIdBytes(rv.getTenantDomainBytes())
                    .build();
            consumingEntityToVolumeBuilder.put(consumingEntity, vb);
        }

        List<MGMTAPI$Volume> result = Lists.newArrayList();
        // The quota call is skipped when no volumes came back.
        if (!consumingEntityToVolumeBuilder.isEmpty()) {
            QUOTA$GetQuotaResourceUsageRequest quotaRequest;
            quotaRequest = QUOTA$GetQuotaResourceUsageRequest.newBuilder()
                    .addOnlyResourceUnit(QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE)
                    .addAllOnlyEntity(consumingEntityToVolumeBuilder.keySet())
                    .build();
            QUOTA$GetQuotaResourceUsageResponse quotaResponse = quotaClient.getQuotaResourceUsage(quotaRequest);

            for (QUOTADATAMODEL$QuotaResourceUsage ru : quotaResponse.getQuotaResourceUsageList()) {
                // remove makes each volume appear at most once even if an entity repeats, and
                // leaves only the volumes without a quota for the final loop.
                MGMTAPI$Volume$Builder vb = consumingEntityToVolumeBuilder.remove(ru.getConsumingEntity());
                if (vb != null) {
                    result.add(vb.setQuotaDiskSpaceBytes(ru.getLimit().getValue()).build());
                }
            }
        }
        // These volumes had no matching usage entry and are returned without a quota limit.
        for (MGMTAPI$Volume$Builder vb : consumingEntityToVolumeBuilder.values()) {
            result.add(vb.build());
        }
        return result;
    }

    /**
     * Converts the request, lists the mappings from the volume service and converts each one in
     * service order.
     */
    @Override
    public java.util.List getVolumeMappingInfos(MGMTAPI$GetVolumeMappingInfosRequest request) {
        DIRVOLUMES$GetVolumeMappingInfosRequest dirvRequest = ProtoConverter.convertFromApi(request);
        DIRVOLUMES$GetVolumeMappingInfosResponse dirvResponse = dirVolumesClient.getVolumeMappingInfos(dirvRequest);
        List<MGMTAPI$VolumeMappingInfo> ret = Lists.newArrayList();

        for (DIRVOLUMES$VolumeMappingInfo info : dirvResponse.getVolumeMappingInfoList()) {
            ret.add(ProtoConverter.convertToApi(info));
        }

        return ret;
    }

    /**
     * The access mode is given as decimal digits that are read as octal: 755 becomes octal 0755,
     * which is 493. Without a mode the root gets 0770; a digit 8 or 9 makes parseInt throw
     * NumberFormatException. Labels are converted lazily through a Collections2 view with
     * ApiLabelConverter.
     */
    @Override
    public String createVolume(MGMTAPI$CreateVolumeRequest request) {
        return dirVolumesCache.createVolume(request.getName(),
                                 ProtoConverter.toVolumeConfiguration(request),
                                 request.getRootUserId(),
                                 request.getRootGroupId(),
                                 request.hasAccessMode()
                                         ? Integer.parseInt(Integer.toString(request.getAccessMode()), 8)
                                         : 0770,
                                 request.hasRootAcl()
                                         ? ProtoConverter.convertFromApi(request.getRootAcl())
                                         : null,
                                 request.getReplicaDeviceIdsList(),
                                 Collections2.transform(request.getLabelList(), new ApiLabelConverter(this)));
    }

    /**
     * Applies each requested change as its own service call in a fixed order: replica add or
     * remove, preferred primary, bucket publishing, renaming, then remote registry targets.
     * Nothing is rolled back, so if a later step fails the earlier ones stay applied. A request
     * that both adds and removes a replica is rejected before any change.
     */
    @Override
    public void updateVolume(MGMTAPI$UpdateVolumeRequest request) {
        Preconditions.checkArgument(request.hasVolumeUuid());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getVolumeUuid()));

        if (request.hasAddReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasRemoveReplicaDeviceId());
            dirVolumesCache.addReplicaDevice(request.getVolumeUuid(), request.getAddReplicaDeviceId());
        }
        if (request.hasRemoveReplicaDeviceId()) {
            Preconditions.checkArgument(!request.hasAddReplicaDeviceId());
            dirVolumesCache.removeReplicaDevice(request.getVolumeUuid(), request.getRemoveReplicaDeviceId());
        }
        // Removing the preferred primary takes precedence; a preferred device id in the same
        // request is then ignored.
        if (request.getRemovePreferredPrimaryReplicaDevice()) {
            dirVolumesCache.removePreferredPrimaryReplicaDevice(request.getVolumeUuid());
        } else if (request.hasPreferredPrimaryReplicaDeviceId()) {
            dirVolumesCache.setPreferredPrimaryReplicaDevice(request.getVolumeUuid(), request.getPreferredPrimaryReplicaDeviceId());
        }
        // A non-empty deprecated bucket name publishes the volume as a bucket of that name.
        if (!request.getOBSOLETEBucketNameBytes().isEmpty()) {
            try {
                bucketService.publishBucket(request.getVolumeUuid(), request.getOBSOLETEBucketName());
            } catch (IOException e) {
                // passed on undeclared, as the other service failures of this method
                throw lombok.Lombok.sneakyThrow(e);
            }
        }
        // A present but empty new name is rejected, after the earlier steps have already been
        // applied.
        if (request.hasName()) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(request.getName()));

            dirVolumesClient.renameVolume(DIRVOLUMES$RenameVolumeRequest.newBuilder()
                                                  .setUuid(request.getVolumeUuid())
                                                  .setNewName(request.getName())
                                                  .build()
            );
        }
        // Remote registry targets are replaced only when at least one is given.
        if (request.getOBSOLETERemoteRegistryTargetCount() > 0) {
            dirVolumesCache.setRemoteRegistryTargets(request.getVolumeUuid(), request.getOBSOLETERemoteRegistryTargetList());
        }
    }

    /**
     * The force flag is passed to VolumeService unchanged.
     */
    @Override
    public void eraseVolume(String localVolumeUuid, boolean force) {
        dirVolumesCache.eraseVolume(localVolumeUuid, force);
    }

    @Override
    public void cancelVolumeErasure(String localVolumeUuid) {
        dirVolumesCache.cancelVolumeErasure(localVolumeUuid);
    }

    @Override
    public void deleteVolume(String localVolumeUuid) {
        dirVolumesCache.deleteVolume(localVolumeUuid);
    }

    /**
     * Returns what VolumeService returns for the new snapshot; a null or empty volume UUID or name
     * throws IllegalArgumentException first.
     */
    @Override
    public long createSnapshot(String volumeUuid, String name, String comment, boolean pinned) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        return dirVolumesCache.createSnapshot(volumeUuid, name, comment, pinned);
    }

    /**
     * Both arguments must be non-empty; the message names whichever is missing.
     */
    @Override
    public void deleteSnapshot(String localVolumeUuid, String snapshotName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(localVolumeUuid), "No volume UUID given.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(snapshotName), "No snapshot name given.");

        dirVolumesCache.deleteSnapshot(localVolumeUuid, snapshotName);
    }

    /**
     * Deletes the snapshot first, then starts an ERASE_SNAPSHOTS maintenance task on the volume;
     * if deletion fails, no task is started. The audit comment names the delegated user and the
     * snapshot, and the new task id is discarded.
     */
    @Override
    public void eraseSnapshot(String localVolumeUuid,
                              String snapshotName) {
        deleteSnapshot(localVolumeUuid, snapshotName);

        MAINTENANCEAPI$StartTaskRequest$Builder request = MAINTENANCEAPI$StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.toMaintenanceTaskType(MGMTAPI$TaskType.ERASE_SNAPSHOTS))
                .addTargetVolume(localVolumeUuid)
                .setAuditComment("Triggered by " + RpcControl.getDelegationForThread().getUsername() + " for snapshot: " + snapshotName);

        maintenanceApiClient.startTask(request.build()).getTaskId();
    }

    /**
     * Copies six fields of each snapshot into the API message, keeping the order VolumeService
     * returns.
     */
    @Override
    public MGMTAPI$ListSnapshotsResponse listSnapshots(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));

        List<MRCMANAGEMENT$VolumeSnapshot> snapshots = dirVolumesCache.listSnapshots(volumeUuid);
        MGMTAPI$ListSnapshotsResponse$Builder response = MGMTAPI$ListSnapshotsResponse.newBuilder();
        for (int i = 0; i < snapshots.size(); i++) {
            MRCMANAGEMENT$VolumeSnapshot s = snapshots.get(i);

            MGMTAPI$VolumeSnapshot$Builder snapshot = MGMTAPI$VolumeSnapshot.newBuilder();
            snapshot.setVolumeUuid(s.getVolumeUuid());
            snapshot.setVersion(s.getVersion());
            snapshot.setTimestamp(s.getTimestamp());
            snapshot.setComment(s.getComment());
            snapshot.setName(s.getName());
            snapshot.setPinned(s.getPinned());

            response.addSnapshot(snapshot);
        }

        return response.build();
    }

    /**
     * The response carries no data; success is signalled by not throwing.
     */
    @Override
    public MGMTAPI$TriggerVolumeCheckpointResponse triggerVolumeCheckpoint(String volumeUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid));

        dirVolumesCache.triggerVolumeCheckpoint(volumeUuid);

        return MGMTAPI$TriggerVolumeCheckpointResponse.newBuilder().build();
    }

    /**
     * Maps bucket failures onto API errors: an existing bucket or denied access becomes
     * IllegalArgumentException, a missing volume ENTITY_NOT_FOUND, and any other IOException an
     * IO_ERROR that names the bucket.
     */
    @Override
    public void publishBucketVolume(String volumeUuid,
                                    String bucketName) throws ErrorResponseException {
        try {
            bucketService.publishBucket(volumeUuid, bucketName);
        } catch (BucketAlreadyExistsException e) {
            throw new IllegalArgumentException("Bucket already exists.");
        } catch (VolumeNotFoundException e) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume not found.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "Publishing bucket " + bucketName + " failed: " + e.getMessage());
        }
    }

    /**
     * Same mapping as publishBucketVolume, except that a missing volume here is reported as a
     * bucket that does not exist.
     */
    @Override
    public void unpublishBucketVolume(String bucketName) throws ErrorResponseException {
        try {
            bucketService.unpublishBucket(bucketName);
        } catch (VolumeNotFoundException e) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Bucket does not exist.");
        } catch (AccessDeniedException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "Unpublishing bucket " + bucketName + " failed: " + e.getMessage());
        }
    }

    /**
     * Resolves a name or UUID to a volume UUID, limited to a tenant when one is given. The
     * volume_uuid field is preferred; otherwise the first entry of the deprecated volume list is
     * used.
     */
    @Override
    public String resolveVolume(String volumeNameOrUuid, String tenantDomain) {
        DIRVOLUMES$ResolveVolumeNameRequest$Builder request = DIRVOLUMES$ResolveVolumeNameRequest.newBuilder()
                .setName(volumeNameOrUuid);

        if (!Strings.isNullOrEmpty(tenantDomain)) {
            request.setTenantDomain(tenantDomain);
        }

        DIRVOLUMES$ResolveVolumeNameResponse response = dirVolumesClient.resolveVolumeName(request.build());
        if (response.hasVolumeUuid()) {
            return response.getVolumeUuid();
        }

        // An empty deprecated list makes get(0) throw IndexOutOfBoundsException.
        List<String> volUuids = Lists.newArrayList();
        for (DIRVOLUMES$RegisteredVolume vi : response.getOBSOLETEVolumeList()) {
            volUuids.add(vi.getUuid());
        }

        return volUuids.get(0);
    }

    /**
     * Builds one maintenance StartTask request; each settings object, the priority and a non-empty
     * cause are added only when given, so null arguments leave those fields unset. Target
     * collections go in through addAll, which does not accept null. Returns the task id assigned
     * by the maintenance service.
     */
    @Override
    public String createTask(MGMTAPI$TaskType type,
                             MGMTAPI$RebalanceSettings rebalanceSettings,
                             MGMTAPI$ScrubSettings scrubSettings,
                             MGMTAPI$CatchUpSettings catchUpSettings,
                             MGMTAPI$MakeDeviceSettings makeDeviceSettings,
                             MGMTAPI$CopyFilesSettings copyFilesSettings,
                             MGMTAPI$DeleteFilesSettings deleteFilesSettings,
                             Collection targetDevices,
                             Collection targetVolumes,
                             String cause,
                             MGMTAPI$TaskPriority priority) {

        MAINTENANCEAPI$StartTaskRequest$Builder startTaskRequest = MAINTENANCEAPI$StartTaskRequest.newBuilder()
                .setTaskType(ProtoConverter.toMaintenanceTaskType(type))
                .addAllTargetDevice(targetDevices)
                .addAllTargetVolume(targetVolumes);

        if (rebalanceSettings != null) {
            startTaskRequest.setRebalanceSettings(ProtoConverter.toMaintenanceRebalanceSettings(rebalanceSettings));
        }

        if (scrubSettings != null) {
            startTaskRequest.setScrubSettings(ProtoConverter.toMaintenanceScrubSettings(scrubSettings));
        }

        if (catchUpSettings != null) {
            startTaskRequest.setCatchUpSettings(ProtoConverter.toMaintenanceCatchUpSettings(catchUpSettings));
        }

        if (makeDeviceSettings != null) {
            startTaskRequest.setMakeDeviceSettings(ProtoConverter.toMaintenanceMakeDeviceSettings(makeDeviceSettings));
        }

        if (copyFilesSettings != null) {
            startTaskRequest.setCopyFilesSettings(ProtoConverter.toMaintenanceCopyFilesSettings(copyFilesSettings));
        }

        if (deleteFilesSettings != null) {
            startTaskRequest.setDeleteFilesSettings(ProtoConverter.convertFromApi(deleteFilesSettings));
        }

        // A null or empty cause leaves the audit comment unset.
        if (!Strings.isNullOrEmpty(cause)) {
            startTaskRequest.setAuditComment(cause);
        }

        if (priority != null) {
            startTaskRequest.setTaskPriority(ProtoConverter.toMaintenanceTaskPriority(priority));
        }

        MAINTENANCEAPI$StartTaskResponse response = maintenanceApiClient.startTask(startTaskRequest.build());
        return response.getTaskId();
    }

    /**
     * Converts the request for the maintenance service and maps each returned task. For
     * oldest-first order the list is returned as received; otherwise it is reversed, trimmed at
     * the start key and limited here.
     */
    @Override
    public java.util.List getTasks(MGMTAPI$GetTaskListRequest request) {
        MAINTENANCEAPI$GetTasksRequest taskListRequest = ProtoConverter.toMaintenanceGetTaskListRequest(request);
        MAINTENANCEAPI$GetTasksResponse taskListResponse = maintenanceApiClient.getTasks(taskListRequest);
        List<MGMTAPI$Task> tasks = Lists.newArrayList();
        for (MAINTENANCEAPI$TaskInfo t : taskListResponse.getTaskList()) {
            assert (!Strings.isNullOrEmpty(t.getTaskId()));
            tasks.add(ProtoConverter.toApiTask(t));
        }
        if (!request.getOldestTasksFirst()) {
            // The maintenance service lists oldest first and, for this order, whole: newest first
            // from start_at_key on, at most task_count_limit of them.
            Collections.reverse(tasks);
            TaskId start = request.hasStartAtKey() ? TaskId.parse(request.getStartAtKey()) : null;
            if (start != null) {
                // Drops tasks whose id sorts after the start key, so the list begins at the start
                // key or at the newest task before it. Example: ids 1 to 5 with start key 3 give
                // [3, 2, 1] after reversing and filtering.
                tasks.removeIf(task -> TaskId.parse(task.getTaskId()).compareComponents(start) > 0);
            }
            // A limit of 0 means no limit; subList returns a view of the filtered list.
            if (request.getTaskCountLimit() > 0 && tasks.size() > request.getTaskCountLimit()) {
                tasks = tasks.subList(0, request.getTaskCountLimit());
            }
        }
        return tasks;
    }

    /**
     * Stops the given tasks, optionally forcing and deleting them, in one request. A failure is
     * logged as a warning unless the service rejected the arguments, and is then rethrown
     * undeclared; non-RPC exceptions leave through rpcFailure unchanged.
     */
    @Override
    @SneakyThrows
    public void cancelTask(Collection taskIds,
                           boolean force,
                           boolean delete) {
        try {
            maintenanceApiClient.stopTask(MAINTENANCEAPI$StopTaskRequest.newBuilder()
                                                  .addAllTaskId(taskIds)
                                                  .setForce(force)
                                                  .setDelete(delete)
                                                  .build());
        } catch (Exception failure) {
            IOException ex = rpcFailure(failure);
            if (!(ex instanceof PBRPCException) ||
                    ((PBRPCException) ex).getErrorType() != RPC$ErrorType.INVALID_ARGUMENTS) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "cancel task failed at the registry service %s", ex);
            }

            throw ex;
        }
    }

    /**
     * All ids go in one resume request.
     */
    @Override
    public void resumeTask(Collection taskIds) {
        maintenanceApiClient.resumeTask(MAINTENANCEAPI$ResumeTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }

    /**
     * All ids go in one retry request.
     */
    @Override
    public void retryTask(Collection taskIds) {
        maintenanceApiClient.retryTask(MAINTENANCEAPI$RetryTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }

    /**
     * The device id must be one or more decimal digits, so "12" passes while "dev12" or an empty
     * id fail with IllegalArgumentException; a null id throws NullPointerException from matches. A
     * null or empty comment is left out of the request.
     */
    @Override
    public void addRegistryReplica(String deviceId, String comment) {
        Preconditions.checkArgument(deviceId.matches("\\d+"),
            "Malformed device ID: %s", deviceId);
        DIRREPLICATION$AddDirReplicaRequest$Builder request =
            DIRREPLICATION$AddDirReplicaRequest.newBuilder().setDeviceId(deviceId);
        if (!Strings.isNullOrEmpty(comment)) {
            request.setComment(comment);
        }
        dirReplicationClient.addDirReplica(request.build());
    }

    /**
     * The id is passed on as given; only a null or empty comment is left out.
     */
    @Override
    public void removeRegistryReplica(String deviceId, String comment) {
        DIRREPLICATION$RemoveDirReplicaRequest$Builder request =
            DIRREPLICATION$RemoveDirReplicaRequest.newBuilder().setDeviceId(deviceId);
        if (!Strings.isNullOrEmpty(comment)) {
            request.setComment(comment);
        }
        dirReplicationClient.removeDirReplica(request.build());
    }

    /**
     * Returns the device ids, as strings, that the replication service lists as registry replicas.
     */
    @Override
    public List<String> listRegistryReplicas() {
        return dirReplicationClient.listDirReplicas(DIRREPLICATION$ListDirReplicasRequest.newBuilder().build())
            .getDeviceIdsList();
    }

    /**
     * Expands each active alert into one FiringRule per signaling entity, copying the alert-level
     * fields onto each. Only FIRING and SILENCED alerts are kept, and an alert with no entities
     * yields nothing. Optional entity fields are copied as raw bytes only when set, so unset
     * qualifiers stay absent from the result.
     */
    @Override
    public List<MGMTAPI$FiringRule>
    getFiringRules(MGMTAPI$GetFiringRulesRequest request) {
        AUTOMATION$GetActiveAlertsResponse response = this.automationClient.getActiveAlerts(
            ProtoConverter.convertFromApi(request));
        List<MGMTAPI$FiringRule> result = Lists.newArrayList();
        for (AUTOMATION$ActiveAlert alert : response.getRuleList()) {
            for (AUTOMATION$SignalingEntity entity : alert.getEntityList()) {
                // The state belongs to the alert but is checked inside the entity loop, so it is
                // checked once per entity.
                if (alert.getAlertState() != AUTOMATION$AlertState.FIRING &&
                    alert.getAlertState() != AUTOMATION$AlertState.SILENCED) {
                    continue;
                }
                MGMTAPI$FiringRule$Builder builder =
                    MGMTAPI$FiringRule.newBuilder().setRuleIdentifier(alert.getRuleIdentifier())
                        .setAlertIdentifier(alert.getAlertIdentifier())
                        .setSeverity(ProtoConverter.toApiSeverity(alert.getSeverity()))
                        .setAlertState(ProtoConverter.toApiAlertState(alert.getAlertState()))
                        .setFiringSinceTimestampS(alert.getFiringSinceTimestampS())
                        .setUserMessage(entity.getUserMessage())
                        .setUserSuggestedAction(entity.getUserSuggestedAction());
                // A silence end time appears only on entities that report one.
                if (entity.hasSilencedUntilTimestampS()) {
                    builder.setSilencedUntilTimestampS(entity.getSilencedUntilTimestampS());
                }
                if (entity.hasDb()) {
                    builder.setDbBytes(entity.getDbBytes());
                }
                if (entity.hasConfig()) {
                    builder.setConfigBytes(entity.getConfigBytes());
                }
                if (entity.hasDeviceId()) {
                    builder.setDeviceIdBytes(entity.getDeviceIdBytes());
                }
                if (entity.hasVolumeUuid()) {
                    builder.setVolumeUuidBytes(entity.getVolumeUuidBytes());
                }
                if (entity.hasServiceUuid()) {
                    builder.setServiceUuidBytes(entity.getServiceUuidBytes());
                }
                if (entity.hasClientUuid()) {
                    builder.setClientUuidBytes(entity.getClientUuidBytes());
                }
                if (entity.hasTenantId()) {
                    builder.setTenantIdBytes(entity.getTenantIdBytes());
                }
                if (entity.hasUserAtTenant()) {
                    builder.setUserAtTenantBytes(entity.getUserAtTenantBytes());
                }
                if (entity.hasGroupAtTenant()) {
                    builder.setGroupAtTenantBytes(entity.getGroupAtTenantBytes());
                }
                if (entity.hasHostname()) {
                    builder.setHostnameBytes(entity.getHostnameBytes());
                }
                if (entity.hasTaskId()) {
                    builder.setTaskIdBytes(entity.getTaskIdBytes());
                }
                result.add(builder.build());
            }
        }
        return result;
    }

    /**
     * Hands the dump job this session, the caller's delegation and the clients it needs. The
     * cluster UUID is read through the metrics service before the job starts and may be null.
     * Returns what DumpFiles.generateAsync reports.
     */
    @Override
    public boolean generateAsyncSupportDump(Integer ticketId) throws IOException {
        return sessionListener.generateAsync(this,
            RpcControl.getDelegationForThread(),
            registryClient, dirVolumesClient, healthManagerClient,
            configurationClient, automationClient, certificateClient, maintenanceApiClient,
            exportableLabelsFilter, getClusterUuid(), ticketId);
    }

    /**
     * The ticket id and upload response code are optional and set only when DumpFiles has them;
     * the dump id is sent as a decimal string.
     */
    @Override
    public MGMTAPI$GetSupportDumpStatusResponse getSupportDumpStatus()
            throws AccessDeniedException {
        MGMTAPI$GetSupportDumpStatusResponse$Builder builder =
            MGMTAPI$GetSupportDumpStatusResponse.newBuilder()
                .setSupportDumpId(Long.toString(sessionListener.getSupportDumpId()))
                .setStatus(sessionListener.getStatus());

        final Integer supportTicketId = sessionListener.getSupportTicketId();
        if (supportTicketId != null) {
            builder.setSupportTicketId(supportTicketId);
        }

        final Integer s3UploadResponseCode = sessionListener.getS3UploadResponseCode();
        if (s3UploadResponseCode != null) {
            builder.setS3UploadResponseCode(s3UploadResponseCode);
        }

        return builder.build();
    }

    /**
     * Delegates to DumpFiles, which may throw AccessDeniedException.
     */
    @Override
    public void cancelSupportDump() throws AccessDeniedException {
        sessionListener.cancel();
    }

    /**
     * Returns the file DumpFiles holds for the id, without reading it.
     */
    @Override
    public File getSupportDumpFile(long supportDumpId) throws AccessDeniedException {
        return sessionListener.getSupportDumpFile(supportDumpId);
    }

    /**
     * Parses the id as a long, asks DumpFiles for the file and returns its whole content in
     * memory. A non-numeric id yields an invalid-argument error, and a missing file yields an
     * empty response instead of an error. Every exception, checked or not, leaves undeclared.
     */
    @Override
    public MGMTAPI$GetSupportDumpResponse getSupportDump(String supportDumpId) {
        try {
            final File dumpFile;
            try {
                dumpFile = sessionListener.resolveSupportDumpFile(Long.parseLong(supportDumpId));
            } catch (NumberFormatException e) {
                throw new ErrorResponseException(
                    RpcChecks.invalidArgument("Invalid support dump Id: " + supportDumpId));
            }
            MGMTAPI$GetSupportDumpResponse$Builder builder = MGMTAPI$GetSupportDumpResponse.newBuilder();
            // The stream is closed by try-with-resources even when reading fails.
            if (dumpFile != null && dumpFile.exists()) {
                try (FileInputStream fis = new FileInputStream(dumpFile)) {
                    builder.setBytes(ByteString.readFrom(fis));
                }
            }
            return builder.build();
        } catch (Throwable thrown) {
            throw lombok.Lombok.sneakyThrow(thrown);
        }
    }

    /**
     * Resolves the service by UUID, which must match exactly one registered service, and has the
     * dump manager create a dump of it for the caller. The file's bytes are returned in memory and
     * the file is then deleted, so each call creates a fresh dump. The upload response code is set
     * from the result in every case.
     */
    @Override
    public MGMTAPI$GetServiceDumpResponse getServiceDump(String serviceUuid, Integer ticketId) {
        try {
            final DIRREGISTRY$GetServicesResponse resolvedService =
                registryClient.getServices(DIRREGISTRY$GetServicesRequest.newBuilder()
                    .setServiceUuid(serviceUuid)
                    .build());
            // An unknown UUID (0 matches) and an ambiguous one both fail here, with the count in
            // the message.
            RpcChecks.checkArgument(resolvedService.getServiceCount() == 1,
                String.format("Could not resolve service %s (resolved=%s)",
                    serviceUuid, resolvedService.getServiceCount()));
            final DIRREGISTRY$ServiceDescription serviceDescription = resolvedService.getService(0);
            final ServiceDumpResult result = serviceDumpManager
                .createServiceDump(RpcControl.getDelegationForThread(), serviceDescription, getClusterUuid(), ticketId);

            final File dumpFile = result.getDumpFile();
            final int s3UploadResponseCode = result.getS3UploadResponseCode();

            MGMTAPI$GetServiceDumpResponse$Builder builder =
                MGMTAPI$GetServiceDumpResponse.newBuilder();
            if (dumpFile != null && dumpFile.exists()) {
                try (FileInputStream fis = new FileInputStream(dumpFile)) {
                    builder.setBytes(ByteString.readFrom(fis));
                }
            }
            // The file is deleted once read, whether or not it existed.
            if (dumpFile != null) {
                dumpFile.delete();
            }
            return builder
                .setS3UploadResponseCode(s3UploadResponseCode)
                .build();
        } catch (Throwable thrown) {
            throw lombok.Lombok.sneakyThrow(thrown);
        }
    }

    /**
     * Removes the registration by UUID; the registry reply is not read.
     */
    @Override
    public void deregisterService(String serviceUuid) {
        registryClient.deregisterService(DIRREGISTRY$DeregisterServiceRequest.newBuilder()
            .setServiceUuid(serviceUuid)
            .build());
    }

    /**
     * With a tenant given, collects the UUIDs of that tenant's volumes, mirrored ones included,
     * and restricts the client list to them. A tenant with no volumes gives an empty filter set,
     * not null. Without a tenant the filter stays null.
     */
    @Override
    public List getClientList(MGMTAPI$GetClientListRequest request) {
        MGMTAPI$GetVolumeMappingInfosRequest$Builder mappingRequestBuilder =
            MGMTAPI$GetVolumeMappingInfosRequest.newBuilder()
                .setIncludeMirrored(true);

        Set<String> volumeUuidFilter = null;
        if (!request.getTenantDomainBytes().isEmpty()) {
            volumeUuidFilter = new HashSet<>();
            mappingRequestBuilder.setTenantDomainBytes(request.getTenantDomainBytes());
            final List<MGMTAPI$VolumeMappingInfo> volumes = getVolumeMappingInfos(mappingRequestBuilder.build());
            for (MGMTAPI$VolumeMappingInfo volumeMappingInfo : volumes) {
                volumeUuidFilter.add(volumeMappingInfo.getVolumeUuid());
            }
        }

        return clientListCache.getClientList(volumeUuidFilter);
    }

    /**
     * Copies the list into a set, so duplicate UUIDs are asked for once; a null list throws
     * NullPointerException.
     */
    @Override
    public Map getClientsByVolume(List volumeUuids) {
        return clientListCache.getClientMetricsForVolume(new HashSet<>(volumeUuids));
    }

    /**
     * Gathers dashboard figures from seven independent sources, each in its own try block, so a
     * failing source leaves its fields unset while the others still fill in. Access denials are
     * dropped silently, other RPC failures are logged at info level, and non-RPC exceptions escape
     * through rpcFailure.
     */
    @Override
    public MGMTAPI$GetSystemStatisticsResponse getSystemStatistics() {
        MGMTAPI$GetSystemStatisticsResponse$Builder result = MGMTAPI$GetSystemStatisticsResponse.newBuilder();
        MGMTAPI$SystemStatistics$Builder systemStatisticsBuilder = MGMTAPI$SystemStatistics.newBuilder();

        try {
            final DIRREGISTRY$GetDeviceStatsResponse deviceStats =
                 registryClient.getDeviceStats(
                    DIRREGISTRY$GetDeviceStatsRequest.getDefaultInstance());
            systemStatisticsBuilder.setUnassociatedDeviceCount(deviceStats.getUnassociatedDeviceCount());
            systemStatisticsBuilder.setUnavailableDeviceCount(deviceStats.getUnavailableDeviceCount());
            systemStatisticsBuilder.setRegisteredDeviceCount(deviceStats.getRegisteredDeviceCount());
            systemStatisticsBuilder.setDecommissionedDevice(deviceStats.getDecommissionedDevice());
            systemStatisticsBuilder.setDefectiveDeviceCount(deviceStats.getDefectiveDeviceCount());
            systemStatisticsBuilder.setUnmountedAvailableDeviceCount(deviceStats.getUnmountedAvailableDeviceCount());
            systemStatisticsBuilder.setNotOnlineEmptyUndefectiveDeviceCount(deviceStats.getNotOnlineEmptyUndefectiveDeviceCount());
            systemStatisticsBuilder.setOfflineUndefectiveDeviceCount(deviceStats.getOfflineUndefectiveDeviceCount());
            systemStatisticsBuilder.setOnlineUnavailableUndefectiveDeviceCount(deviceStats.getOnlineUnavailableUndefectiveDeviceCount());

            // Reuses getUnformattedDevices, which also does one registry lookup per unformatted
            // device sample.
            final MGMTAPI$GetUnformattedDevicesResponse unformattedDevices = getUnformattedDevices(MGMTAPI$GetUnformattedDevicesRequest.getDefaultInstance());
            systemStatisticsBuilder.setUnformattedDeviceCount(unformattedDevices.getUnformattedDeviceCount());
        } catch (Exception failure) {
            // Access denial, as AccessDeniedException or as ACCESS_DENIED, is ignored.
            PBRPCException e = rpcFailure(failure);
            if (!(e instanceof AccessDeniedException) && e.getErrorType() != RPC$ErrorType.ACCESS_DENIED) {
                logMessage(LEVEL_INFO, this, "getDeviceStats failed: %s", e.getMessage());
            }
        }

        try {
            final Map<String, SystemMetric> capacityMetrics =
                getSystemMetric(UIMetrics.DashboardMetric.DATA_DEVICE_CAPACITY.getValue(),
                    null);

            final Map<String, SystemMetric> usageMetrics =
                getSystemMetric(UIMetrics.DashboardMetric.DATA_DEVICE_USAGE.getValue(),
                    null);

            if (capacityMetrics !=null && !capacityMetrics.isEmpty()) {
                // With null qualifiers every sample falls under one key, so the map has a single
                // entry and its first value is taken.
                final SystemMetric capacity = capacityMetrics.values().iterator().next();
                if (capacity !=null && capacity.values != null && !capacity.values.isEmpty()) {
                    systemStatisticsBuilder.setTotalPhysicalCapacity(capacity.values.get(0).longValue());
                    // Total capacity and usage are set both on the outer response and on the
                    // statistics message.
                    result.setTotalPhysicalCapacity(capacity.values.get(0).longValue());
                }
            }

            if (usageMetrics !=null && !usageMetrics.isEmpty()) {
                final SystemMetric usage = usageMetrics.values().iterator().next();
                if (usage !=null && usage.values != null && !usage.values.isEmpty()) {
                    systemStatisticsBuilder.setTotalPhysicalUsage(usage.values.get(0).longValue());
                    result.setTotalPhysicalUsage(usage.values.get(0).longValue());
                }
            }

            final ACCOUNTING$GetAccountingResponse accountingResponse =
                 accountingClient.getAccounting(
                    ACCOUNTING$GetAccountingRequest.newBuilder().addEntityScope(
                        ACCOUNTING$Entity.newBuilder().setType(ACCOUNTING$Entity$Type.SYSTEM)).build());
            // Logical usage is the sum of HDD, SSD and NVMe allocated bytes of the first entity
            // usage in the reply, the system entity asked for above.
            systemStatisticsBuilder.setTotalLogicalUsage(
                accountingResponse.getEntityUsage(0).getUsage().getHddAllocatedBytes() +
                    accountingResponse.getEntityUsage(0).getUsage().getSsdAllocatedBytes() +
                    accountingResponse.getEntityUsage(0).getUsage().getNvmeAllocatedBytes());

            // Logical capacity is estimated as a third of physical capacity; if that is not above
            // logical usage, physical capacity is used instead. Example: 300 TB physical gives 100
            // TB, but with 120 TB already used it becomes 300 TB. Unset capacity stays 0 either
            // way.
            systemStatisticsBuilder.setTotalLogicalCapacity(systemStatisticsBuilder.getTotalPhysicalCapacity() / 3);
            if (systemStatisticsBuilder.getTotalLogicalCapacity() <= systemStatisticsBuilder.getTotalLogicalUsage()) {
              systemStatisticsBuilder.setTotalLogicalCapacity(systemStatisticsBuilder.getTotalPhysicalCapacity());
            }
        } catch (Exception failure) {
            // Access denial, as AccessDeniedException or as ACCESS_DENIED, is ignored.
            PBRPCException e = rpcFailure(failure);
            if (!(e instanceof AccessDeniedException) && e.getErrorType() != RPC$ErrorType.ACCESS_DENIED) {
                logMessage(LEVEL_INFO, this, "get system capacity and usage data failed, because %s", e.getMessage());
            }
        }

        try {
            // tasks
            final MAINTENANCEAPI$GetTaskCountResponse taskCount =
                maintenanceApiClient.getTaskCount(
                    MAINTENANCEAPI$GetTaskCountRequest.getDefaultInstance());
            // One count per task state, converted to API states, with the flag telling whether any
            // task in that state has errors.
            for (MAINTENANCEAPI$GetTaskCountResponse$TaskCount count : taskCount.getTaskCountList()) {
                systemStatisticsBuilder.addTaskCounts(MGMTAPI$SystemStatistics$TaskCount.newBuilder()
                    .setTaskCount(count.getTaskCount())
                    .setTaskState(ProtoConverter.taskStateToApi(count.getTaskState()))
                    .setHasErrors(count.getHasErrors()));
            }

        } catch (Exception failure) {
            // Access denial, as AccessDeniedException or as ACCESS_DENIED, is ignored.
            PBRPCException e = rpcFailure(failure);
            if (!(e instanceof AccessDeniedException) && e.getErrorType() != RPC$ErrorType.ACCESS_DENIED) {
                logMessage(LEVEL_INFO, this, "get task count failed, because %s", e.getMessage());
            }
        }

        // volumes
        try {
            final DIRVOLUMES$GetVolumeCountResponse volumeCount =
                 dirVolumesClient.getVolumeCount(DIRVOLUMES$GetVolumeCountRequest.getDefaultInstance());
            systemStatisticsBuilder.setVolumeCount(volumeCount.getVolumeCount());
        } catch (Exception failure) {
            // Access denial, as AccessDeniedException or as ACCESS_DENIED, is ignored.
            PBRPCException e = rpcFailure(failure);
            if (!(e instanceof AccessDeniedException) && e.getErrorType() != RPC$ErrorType.ACCESS_DENIED) {
                logMessage(LEVEL_INFO, this, "get volume count failed, because %s", e.getMessage());
            }
        }

        // alerts
        try {
            final AUTOMATION$GetAlertStatsResponse alertsResponse =
                 automationClient.getAlertStats(AUTOMATION$GetAlertStatsRequest.getDefaultInstance());
            systemStatisticsBuilder.setAcknowledgedAlertCount(alertsResponse.getAcknowledgedAlertCount());
            systemStatisticsBuilder.setSilencedAlertCount(alertsResponse.getSilencedAlertCount());
            systemStatisticsBuilder.setActiveInfoAlertCount(alertsResponse.getActiveInfoAlertCount());
            systemStatisticsBuilder.setActiveWarnAlertCount(alertsResponse.getActiveWarnAlertCount());
            systemStatisticsBuilder.setActiveErrorAlertCount(alertsResponse.getActiveErrorAlertCount());
        } catch (Exception failure) {
            // Access denial, as AccessDeniedException or as ACCESS_DENIED, is ignored.
            PBRPCException e = rpcFailure(failure);
            if (!(e instanceof AccessDeniedException) && e.getErrorType() != RPC$ErrorType.ACCESS_DENIED) {
                logMessage(LEVEL_INFO, this, "get alert statistics failed, because %s", e.getMessage());
            }
        }

            // clients
        try {
            // The client count comes from the client list cache, not from the registry directly.
            systemStatisticsBuilder.setClientCount(clientListCache.getClientCount());
        } catch (Exception failure) {
            // Access denial, as AccessDeniedException or as ACCESS_DENIED, is ignored.
            PBRPCException e = rpcFailure(failure);
            if (!(e instanceof AccessDeniedException) && e.getErrorType() != RPC$ErrorType.ACCESS_DENIED) {
                logMessage(LEVEL_INFO, this, "get client count failed, because %s", e.getMessage());
            }
        }

        // registered services
        try {
            final List<DIRREGISTRY$ServiceDescription> serviceList =
                 registryClient.getServices(DIRREGISTRY$GetServicesRequest.newBuilder().build()).getServiceList();

            int availableServiceCount = 0;
            int unavailableServiceCount = 0;
            for (DIRREGISTRY$ServiceDescription s :serviceList) {
                // Client registrations are left out of both counts; every other service counts as
                // available or unavailable according to its flag.
                if (s.getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT) {
                    continue;
                }
                if (s.getIsAvailable())
                    availableServiceCount++;
                else
                    unavailableServiceCount++;
            }
            systemStatisticsBuilder.setAvailableServiceCount(availableServiceCount);
            systemStatisticsBuilder.setUnavailableServiceCount(unavailableServiceCount);

        } catch (Exception failure) {
            // Access denial, as AccessDeniedException or as ACCESS_DENIED, is ignored.
            PBRPCException e = rpcFailure(failure);
            if (!(e instanceof AccessDeniedException) && e.getErrorType() != RPC$ErrorType.ACCESS_DENIED) {
                logMessage(LEVEL_INFO, this, "get service count failed, because %s", e.getMessage());
            }
        }

        result.setStatistics(systemStatisticsBuilder);
        return result.build();
    }

    /**
     * Copies only the fields the request sets onto an automation ConfigureRule request, so unset
     * fields are absent from the service request. Deprecated actions are rebuilt into one action
     * descriptor, with a notify configuration only for actions that list e-mail addresses. Returns
     * an empty response.
     */
    @Override
    public MGMTAPI$ConfigureRuleResponse configureRule(MGMTAPI$ConfigureRuleRequest configureRuleRequest) {
        AUTOMATION$ConfigureRuleRequest$Builder cfgRequestBuilder = AUTOMATION$ConfigureRuleRequest.newBuilder();
        cfgRequestBuilder.setRuleIdentifier(configureRuleRequest.getRuleIdentifier());
        if (configureRuleRequest.hasSetAlertConfiguration()) {
            cfgRequestBuilder.setSetAlertConfig(ProtoConverter.alertConfigurationFromApi(configureRuleRequest.getSetAlertConfiguration()));
        }
        if (configureRuleRequest.hasSetSensorIdentifier()) {
            cfgRequestBuilder.setSetSensorIdentifier(configureRuleRequest.getSetSensorIdentifier());
        }
        if (configureRuleRequest.getSetSensorParametersCount() > 0) {
            cfgRequestBuilder.addAllSetSensorParameters(configureRuleRequest.getSetSensorParametersList());
        }
        // The action descriptor is sent only when at least one deprecated action is given.
        if (configureRuleRequest.getObsoleteSetActionsCount() > 0) {
            AUTOMATION$ActionDescriptor$Builder actionDescriptorBuilder = AUTOMATION$ActionDescriptor.newBuilder();
            for (MGMTAPI$RuleAction ra : configureRuleRequest.getObsoleteSetActionsList()) {
                final AUTOMATION$IndividualAction$Builder individualActionBuilder =
                    AUTOMATION$IndividualAction.newBuilder()
                    .setActionType(ProtoConverter.actionTypeFromApi(ra.getActionType()));
                if (ra.getNotifyEmailAddressCount() > 0) {
                    individualActionBuilder.setNotifyConfig(
                        AUTOMATION$NotifyConfiguration.newBuilder().addAllAlertEmailAddress(ra.getNotifyEmailAddressList()));
                }
                actionDescriptorBuilder.addObsoleteAction(individualActionBuilder.build());
            }
            cfgRequestBuilder.setObsoleteSetActions(actionDescriptorBuilder);
        }
        automationClient.configureRule(cfgRequestBuilder.build());
        return MGMTAPI$ConfigureRuleResponse.newBuilder().build();
    }

    /**
     * No request field is forwarded; all rules are fetched and converted in service order.
     */
    @Override
    public MGMTAPI$GetRulesResponse getRules(MGMTAPI$GetRulesRequest getRulesRequest) {
        final AUTOMATION$GetRulesResponse rules =
             automationClient.getRules(AUTOMATION$GetRulesRequest.getDefaultInstance());
        MGMTAPI$GetRulesResponse$Builder builder = MGMTAPI$GetRulesResponse.newBuilder();
        for (AUTOMATION$RuleDescriptor rd: rules.getRuleList()) {
            builder.addRule(ProtoConverter.ruleToApi(rd));
        }
        return builder.build();
    }

    /**
     * Returns a fixed configuration with replication factor 1; neither argument is read.
     */
    @Override
    public MGMTAPI$VolumeConfiguration getEffectiveVolumeConfiguration(String volumeIdentifier, String userId) {
        return MGMTAPI$VolumeConfiguration.newBuilder().
            setVolumeMetadataConfiguration(MGMTAPI$VolumeMetadataConfiguration.newBuilder()
                .setReplicationFactor(1))
            .build();
    }

    /**
     * Returns the first configuration of @type in text format, optionally
     * restricted to the configuration @key.
     */
    @Override
    public String exportConfiguration(MGMTAPI$ConfigurationType type, String key) {
        CONFIGURATION$GetGlobalConfigurationRequest$Builder requestBuilder =
            CONFIGURATION$GetGlobalConfigurationRequest.newBuilder();
        requestBuilder.setConfiguration(ProtoConverter.convertFromApi(type));
        if (!Strings.isNullOrEmpty(key)) {
            requestBuilder.setKey(key);
        }

        CONFIGURATION$GetGlobalConfigurationResponse response =
            configurationClient.getGlobalConfiguration(requestBuilder.build());
        // Response fields are checked in a fixed order and only the first one present is printed;
        // an empty string means none was present.
        if (response.hasSystemConfiguration()) {
            return printToUnicodeString(ProtoConverter.systemConfigurationToApi(response.getSystemConfiguration()));
        }
        if (response.hasFailureDomains()) {
            return printToUnicodeString(ProtoConverter.failureDomainsToApi(response.getFailureDomains()));
        }
        if (response.getUserConfigurationCount() > 0) {
            return printToUnicodeString(ProtoConverter.userConfigurationToApi(response.getUserConfiguration(0)));
        }
        if (response.getQuotaPoolCount() > 0) {
            return printToUnicodeString(ProtoConverter.quotaPoolToApi(response.getQuotaPool(0)));
        }
        if (response.getRuleDescriptorCount() > 0) {
            return printToUnicodeString(ProtoConverter.ruleToApi(response.getRuleDescriptor(0)));
        }
        if (response.getVirtualIpsCount() > 0) {
            return printToUnicodeString(ProtoConverter.convertToApi(response.getVirtualIps(0)));
        }

        return "";
    }

    /**
     * A null type or key is left out of the request instead of being sent empty; the whole
     * response is converted.
     */
    @Override
    public MGMTAPI$GetConfigurationResponse getConfigurations(MGMTAPI$ConfigurationType type, String key) {
        CONFIGURATION$GetGlobalConfigurationRequest$Builder requestBuilder =
            CONFIGURATION$GetGlobalConfigurationRequest.newBuilder();
        if (type !=null) {
            requestBuilder.setConfiguration(ProtoConverter.convertFromApi(type));
        }
        if (key !=null) {
            requestBuilder.setKey(key);
        }

        CONFIGURATION$GetGlobalConfigurationResponse protoConfiguration =
            configurationClient.getGlobalConfiguration(requestBuilder.build());

        return ProtoConverter.configurationResponseToApi(protoConfiguration);

    }

    /**
     * Builds one SetGlobalConfiguration request keyed by the configuration name, with the payload
     * matching the type. A rule configuration is merged into the stored rule, which must already
     * exist, because getRule throws IOException otherwise. Types without a case here, QUOTA_POOL
     * among them, throw IllegalArgumentException before anything is sent.
     */
    @Override
    public void setConfiguration(MGMTAPI$SetConfigurationRequest peldavikConfiguration)
        throws IOException {
        final MGMTAPI$ConfigurationType configurationType = peldavikConfiguration.getConfigurationType();
        final String configurationName = peldavikConfiguration.getConfigurationName();

        CONFIGURATION$SetGlobalConfigurationRequest$Builder requestBuilder =
            CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                                         .setConfiguration(
                                             ProtoConverter.convertFromApi(configurationType))
                                         .setKey(configurationName);
        switch(configurationType) {
            case RULE_CONFIGURATION:
                // Fetches the stored rule first so that fields the update does not carry survive.
                AUTOMATION$RuleDescriptor rd = getRule(
                            peldavikConfiguration.getRuleConfiguration().getRuleIdentifier());
                rd = applyRuleConfiguration(rd, peldavikConfiguration.getRuleConfiguration());
                requestBuilder.setRuleDescriptor(rd);
                break;
            case USER:
                requestBuilder
                    .setUserConfiguration(
                        ProtoConverter.userConfigurationFromApi(peldavikConfiguration.getUserConfiguration()));
                break;
            case VIRTUAL_IP:
                requestBuilder.setVirtualIps(
                    ProtoConverter.convertFromApi(peldavikConfiguration.getVirtualIps()));
                break;
            case FAILURE_DOMAINS:
                requestBuilder.setFailureDomains(
                    ProtoConverter.failureDomainsFromApi(peldavikConfiguration.getFailureDomainConfiguration()));
                break;
            case SYSTEM_CONFIGURATION:
                requestBuilder.setSystemConfiguration(
                    ProtoConverter.systemConfigurationFromApi(peldavikConfiguration.getSystemConfiguration()));
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + configurationType.toString());
        }
        configurationClient.setGlobalConfiguration(requestBuilder.build());
    }

    /**
     * Sends a set request with type and key but no payload; setQuota uses the same form to drop an
     * entry.
     */
    @Override
    public void deleteConfiguration(MGMTAPI$ConfigurationType type, String key) {
        CONFIGURATION$SetGlobalConfigurationRequest$Builder requestBuilder =
            CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(type))
                .setKey(key);
        configurationClient.setGlobalConfiguration(requestBuilder.build());
    }

    /**
     * Returns the user configuration from the service reply, converted back to API form.
     */
    @Override
    public MGMTAPI$UserConfiguration createUser(MGMTAPI$CreateUserRequest createUserRequest) {
        USERMGMT$CreateUserResponse response = userManagementClient.createUser(ProtoConverter.convertFromApi(createUserRequest));
        return ProtoConverter.userConfigurationToApi(response.getUserConfiguration());
    }

    /**
     * Converts the request and the user service reply in both directions without changes.
     */
    @Override
    public MGMTAPI$CreateAccessKeyCredentialsResponse createAccessKeyCredentials(MGMTAPI$CreateAccessKeyCredentialsRequest request) {
        USERMGMT$CreateAccessKeyCredentialsResponse response =
            userManagementClient.createAccessKeyCredentials(ProtoConverter.convertFromApi(request));
        return ProtoConverter.convertToApi(response);
    }

    @Override
    public void deleteAccessKeyCredentials(MGMTAPI$DeleteAccessKeyCredentialsRequest request) {
        userManagementClient.deleteAccessKeyCredentials(ProtoConverter.convertFromApi(request));
    }

    /**
     * Returns the user configuration as the service reports it after the update.
     */
    @Override
    public MGMTAPI$UserConfiguration updateUser(MGMTAPI$UpdateUserRequest updateUserRequest) {
        USERMGMT$UpdateUserResponse userResponse = userManagementClient.updateUser(ProtoConverter.convertFromApi(updateUserRequest));
        return ProtoConverter.userConfigurationToApi(userResponse.getUserConfiguration());
    }

    /**
     * A null or empty user id is rejected with an invalid-argument error before the request is
     * sent.
     */
    @Override
    public void deleteUser(String userId) {
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(userId), "The user ID must not be empty for delete operation.");
        userManagementClient.deleteUser(USERMGMT$DeleteUserRequest.newBuilder()
            .setUserName(userId).build());
    }

    /**
     * A null list leaves the id list of the request empty; each returned configuration is
     * converted in service order.
     */
    @Override
    public List getUsers(List userIds) {
        USERMGMT$GetUsersRequest$Builder reqBuilder = USERMGMT$GetUsersRequest.newBuilder();
        if (userIds != null) {
            reqBuilder.addAllUserId(userIds);
        }
        USERMGMT$GetUsersResponse userConfigurations =
                userManagementClient.getUsers(reqBuilder.build());
        List apiUserConfigurations = Lists.newArrayList();
        for (USERDATAMODEL$UserConfiguration proto :
                userConfigurations.getUserConfigurationList()) {
            apiUserConfigurations.add(ProtoConverter.convertToApi(proto));
        }
        return apiUserConfigurations;
    }

    /**
     * The name is set on both the authority and the request; a null certificate or key is left out
     * of the certificate message.
     */
    @Override
    public void addCa(String name, String certificate, String privateKey) {

        CERTIFICATE$Certificate$Builder certificateProto =
                CERTIFICATE$Certificate.newBuilder();
        if (certificate != null) {
            certificateProto.setCertificate(certificate);
        }
        if (privateKey != null) {
            certificateProto.setPrivateKey(privateKey);
        }
        certificateClient.addCa(
                CERTIFICATE$AddCaRequest.newBuilder()
                        .setCertificateAuthority(
                                CERTIFICATE$CertificateAuthority.newBuilder()
                                        .setName(name)
                                        .setCertificate(certificateProto.build())
                                        .build())
                        .setName(name)
                        .build());
    }

    /**
     * Removes the authority by name; the reply is not read.
     */
    @Override
    public void deleteCa(String name) {
        certificateClient.deleteCa(
                CERTIFICATE$DeleteCaRequest.newBuilder()
                        .setName(name)
                        .build());
    }

    /**
     * Converts each authority in service order.
     */
    @Override
    public List listCa() {
        List ca =
                certificateClient.listCa(CERTIFICATE$ListCaRequest.getDefaultInstance()).getCaList();
        List list = Lists.newArrayList();
        if (ca != null) {
            for (CERTIFICATE$CertificateAuthority toAdd : (List<CERTIFICATE$CertificateAuthority>) ca) {
                list.add(ProtoConverter.convertToApi(toAdd));
            }
        }

        return list;
    }

    /**
     * Only the description is sent; returns the id the certificate service assigns.
     */
    @Override
    public long addCsr(MGMTAPI$CertificateSigningRequest csr) {
        Preconditions.checkArgument(csr.hasCsrDescription(), "No CSR description");
        return certificateClient.addCsr(
                CERTIFICATE$AddCsrRequest.newBuilder()
                        .setCsr(
                                CERTIFICATE$CertificateSigningRequest.newBuilder()
                                        .setCsrDescription(csr.getCsrDescription()))
                        .build())
                .getCsrId();
    }

    /**
     * Removes the signing request by id; the reply is not read.
     */
    @Override
    public void deleteCsr(long csrId) {
        certificateClient.deleteCsr(
                CERTIFICATE$DeleteCsrRequest.newBuilder()
                        .setCsrId(csrId)
                        .build());
    }

    /**
     * The effective subject is sent for approval and rejection alike.
     */
    @Override
    public void decideCsr(long csrId, String effectiveSubjectDn, boolean approve) {
        certificateClient.decideCsr(
                CERTIFICATE$DecideCsrRequest.newBuilder()
                        .setCsrId(csrId)
                        .setEffectiveSubject(effectiveSubjectDn)
                        .setApprove(approve)
                        .build());
    }

    /**
     * A null or empty Optional lists every request; otherwise the API state is mapped to the
     * certificate state by enum number, so both enums must keep matching numbers. An unknown
     * number gives null from forNumber, and setState then throws NullPointerException.
     */
    @Override
    public List listCsr(Optional optionalState) {
        CERTIFICATE$ListCsrRequest$Builder listRequest =
                CERTIFICATE$ListCsrRequest.newBuilder();
        if (optionalState != null && optionalState.isPresent()) {
            listRequest.setState(
                    CERTIFICATE$CsrState.forNumber(
                            ((MGMTAPI$CsrState) optionalState.get()).getNumber()));
        }
        CERTIFICATE$ListCsrResponse listResponse =
                certificateClient.listCsr(listRequest.build());
        List<MGMTAPI$CertificateSigningRequest> result =
                new ArrayList<>(listResponse.getCsrCount());
        for (CERTIFICATE$CertificateSigningRequest csrProto : listResponse.getCsrList()) {
            MGMTAPI$CertificateSigningRequest csr =
                    MGMTAPI$CertificateSigningRequest.newBuilder()
                            .setCsrDescription(csrProto.getCsrDescription())
                            .setCsrId(csrProto.getCsrId())
                            .setSubject(csrProto.getSubject())
                            .setCertificateFingerprint(csrProto.getCertificateFingerprint())
                            .setState(ProtoConverter.convertToApi(csrProto.getState()))
                            .build();
            result.add(csr);
        }
        return result;
    }

    /**
     * A null certificate or key is left out, and a csrId of 0 or less is not sent.
     */
    @Override
    public MGMTAPI$AddCertificateResponse addCertificate(
            String certificate, String privateKey, long csrId) {
        CERTIFICATE$Certificate$Builder certificateProto =
                CERTIFICATE$Certificate.newBuilder();
        CERTIFICATE$AddCertificateRequest$Builder addRequest =
                CERTIFICATE$AddCertificateRequest.newBuilder();
        if (certificate != null) {
            certificateProto.setCertificate(certificate);
        }
        if (privateKey != null) {
            certificateProto.setPrivateKey(privateKey);
        }
        if (csrId > 0) {
            addRequest.setCsrId(csrId);
        }
        addRequest.setCertificate(certificateProto);
        return ProtoConverter.convertToApi(certificateClient.addCertificate(addRequest.build()));
    }

    /**
     * Exports by fingerprint and converts only the certificate part of the reply.
     */
    @Override
    public MGMTAPI$Certificate exportCertificate(String fingerprint) {
        return ProtoConverter.convertToApi(
                certificateClient.exportCertificate(
                        CERTIFICATE$ExportCertificateRequest.newBuilder()
                                .setFingerprint(fingerprint)
                                .build())
                        .getCertificate());
    }

    /**
     * Deletes by fingerprint; the reply is not read.
     */
    @Override
    public void deleteCertificate(String fingerprint) {
        certificateClient.deleteCertificate(
                CERTIFICATE$DeleteCertificateRequest.newBuilder()
                        .setFingerprint(fingerprint)
                        .build());
    }

    /**
     * The CRL reason is mapped by enum number, as in listCsr.
     */
    @Override
    public void revokeCertificate(String fingerprint, MGMTAPI$CrlReason crlReason) {
        certificateClient.revokeCertificate(
                CERTIFICATE$RevokeCertificateRequest.newBuilder()
                        .setFingerprint(fingerprint)
                        .setCrlReason(CERTIFICATE$CrlReason.forNumber(crlReason.getNumber()))
                        .build());
    }

    /**
     * Converts each certificate record in service order.
     */
    @Override
    public List listCertificates() {
        List list = Lists.newArrayList();
        List certificates =
                certificateClient.listCertificates(CERTIFICATE$ListCertificatesRequest.getDefaultInstance())
                        .getCertificateList();
        if (certificates != null) {
            for (CERTIFICATE$CertificateRecord toAdd : (List<CERTIFICATE$CertificateRecord>) certificates) {
                list.add(ProtoConverter.convertToApi(toAdd));
            }
        }

        return list;
    }

    /**
     * Converts the subject into its certificate form before sending.
     */
    @Override
    public void setCertificateSubject(String fingerprint, MGMTAPI$CertificateSubject subject) {
        certificateClient.setCertificateSubject(
                CERTIFICATE$SetCertificateSubjectRequest.newBuilder()
                        .setFingerprint(fingerprint)
                        .setSubject(ProtoConverter.convertFromApi(subject))
                        .build());
    }

    /**
     * Returns only the subject part of the reply, converted to API form.
     */
    @Override
    public MGMTAPI$CertificateSubject getCertificateSubject(String fingerprint) {
        return ProtoConverter.convertToApi(
                certificateClient.getCertificateSubject(
                        CERTIFICATE$GetCertificateSubjectRequest.newBuilder()
                                .setFingerprint(fingerprint)
                                .build())
                        .getSubject());
    }

    /**
     * Assigns the tenant as owner of the certificate with this fingerprint.
     */
    @Override
    public void setCertificateOwner(String fingerprint, String ownerTenantId) {
        CERTIFICATE$SetCertificateOwnerRequest$Builder builder =
                CERTIFICATE$SetCertificateOwnerRequest.newBuilder()
                        .setFingerprint(fingerprint)
                        .setTenantId(ownerTenantId);
        certificateClient.setCertificateOwner(builder.build());
    }

    /**
     * Parses text-format input into the API message for the type, converts it and stores it under
     * id. Every exception during parsing or conversion, including the unknown-type error and a
     * missing rule in getRule, is rethrown as IllegalArgumentException saying the dump could not
     * be parsed. The store call happens only after a successful parse.
     */
    @Override
    public void importConfiguration(MGMTAPI$ConfigurationType configuration, String id, String text) {
        CONFIGURATION$SetGlobalConfigurationRequest$Builder builder =
                CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                        .setConfiguration(ProtoConverter.convertFromApi(configuration))
                        .setKey(id);

        try {
            switch (configuration) {
                case FAILURE_DOMAINS:
                    {
                        MGMTAPI$FailureDomainConfiguration$Builder domainsBuilder =
                                MGMTAPI$FailureDomainConfiguration.newBuilder();
                        // merge fills an empty builder, so fields absent from the text keep their
                        // defaults.
                        TextFormat.merge(text, domainsBuilder);
                        builder.setFailureDomains(ProtoConverter.convertFromApi(domainsBuilder.build()));
                        break;
                    }
                case RULE_CONFIGURATION:
                    {
                        MGMTAPI$RuleConfiguration$Builder ruleConfiguration =
                                MGMTAPI$RuleConfiguration.newBuilder();

                        TextFormat.merge(text, ruleConfiguration);

                        // The parsed rule settings are applied onto the rule stored under id,
                        // which must already exist.
                        builder.setRuleDescriptor(
                                applyRuleConfiguration(getRule(id), ruleConfiguration.build()));
                        break;
                    }
                case USER:
                    {
                        MGMTAPI$UserConfiguration$Builder userConfig =
                                MGMTAPI$UserConfiguration.newBuilder();
                        TextFormat.merge(text, userConfig);
                        builder.setUserConfiguration(ProtoConverter.convertFromApi(userConfig.build()));
                        break;
                    }
                case SYSTEM_CONFIGURATION:
                    {
                        MGMTAPI$SystemConfiguration$Builder systemConfig =
                                MGMTAPI$SystemConfiguration.newBuilder();
                        TextFormat.merge(text, systemConfig);
                        builder.setSystemConfiguration(ProtoConverter.convertFromApi(systemConfig.build()));
                        break;
                    }
                case VIRTUAL_IP:
                    {
                        MGMTAPI$VirtualIpGroup$Builder vipConfig = MGMTAPI$VirtualIpGroup.newBuilder();
                        TextFormat.merge(text, vipConfig);
                        builder.setVirtualIps(ProtoConverter.convertFromApi(vipConfig.build()));
                        break;
                    }
                case QUOTA_POOL:
                    {
                        MGMTAPI$QuotaPoolConfiguration$Builder quotaPoolConfig =
                                MGMTAPI$QuotaPoolConfiguration.newBuilder();
                        TextFormat.merge(text, quotaPoolConfig);
                        builder.setQuotaPool(ProtoConverter.convertFromApi(quotaPoolConfig.build()));
                        break;
                    }
                default:
                    throw new IllegalArgumentException("Unknown type: " + configuration.toString());
            }

        } catch (Throwable e) {
            // The message carries the original exception's text, but the exception is not chained
            // as a cause.
            throw new IllegalArgumentException("Configuration dump could not be parsed: " + e);
        }
        configurationClient.setGlobalConfiguration(builder.build());
    }

    /**
     * Null entries are removed from the caller's list in place before the request is built, so a
     * list holding nulls must be mutable; a null list sends an empty id list.
     */
    @Override
    public List getTenants(List tenantIds) {
        if (tenantIds != null) {
            for (Iterator<String> it = ((List<String>) tenantIds).iterator(); it.hasNext(); ) {
                if (it.next() == null) {
                    it.remove();
                }
            }
        }
        TENANT$GetTenantsResponse resp =
                tenantClient.getTenants(
                        TENANT$GetTenantsRequest.newBuilder()
                                .addAllTenantId(
                                        tenantIds !=
                                                null ?
                                                tenantIds
                                                : Lists.newArrayList())
                                .build());
        List tenants = Lists.newArrayList();
        for (TENANT$Tenant proto : resp.getTenantList()) {
            tenants.add(ProtoConverter.convertToApi(proto));
        }
        return tenants;
    }

    /**
     * Labels to attach on creation are converted one by one; returns the tenant id the service
     * reports.
     */
    @Override
    public String setTenant(MGMTAPI$TenantDomainConfiguration domainConfig, Collection onCreateLabel) {
        TENANT$SetTenantRequest$Builder builder =
                TENANT$SetTenantRequest.newBuilder().setTenant(ProtoConverter.convertFromApi(domainConfig));
        for (MGMTAPI$Label label : (Collection<MGMTAPI$Label>) onCreateLabel) {
            builder.addOnCreateLabel(ProtoConverter.convertFromApi(label));
        }
        return tenantClient.setTenant(builder.build()).getTenantId();
    }

    /**
     * Deletes by tenant id; the reply is not read.
     */
    @Override
    public void deleteTenant(String tenantId) {
        tenantClient.deleteTenant(
                TENANT$DeleteTenantRequest.newBuilder().setTenantId(tenantId).build());
    }

    /**
     * Either or both of id and name may be given; the reply's id and name are both copied back as
     * bytes.
     */
    @Override
    public MGMTAPI$ResolveTenantNameResponse resolveTenantName(
                    MGMTAPI$ResolveTenantNameRequest request) {
        TENANT$ResolveTenantNameRequest$Builder resolveRequest =
                TENANT$ResolveTenantNameRequest.newBuilder();
        if (request.hasTenantId()) {
            resolveRequest.setTenantIdBytes(request.getTenantIdBytes());
        }
        if (request.hasTenantName()) {
            resolveRequest.setTenantNameBytes(request.getTenantNameBytes());
        }

        TENANT$ResolveTenantNameResponse apiResponse =
                tenantClient.resolveTenantName(resolveRequest.build());
        return MGMTAPI$ResolveTenantNameResponse.newBuilder()
                .setTenantIdBytes(apiResponse.getTenantIdBytes())
                .setTenantNameBytes(apiResponse.getTenantNameBytes())
                .build();
    }

    /**
     * Needs a non-empty entity scope; each entity is converted, and one API usage entry is
     * returned per entry in the reply.
     */
    @Override
    public Collection getAccounting(Collection entityScope) {
        Preconditions.checkArgument(
                (entityScope != null) && (!entityScope.isEmpty()),
                "Accounting consuming entity scope is missing.");
        Collection ret = Lists.newArrayList();

        ACCOUNTING$GetAccountingRequest$Builder builder = ACCOUNTING$GetAccountingRequest.newBuilder();
        for (MGMTAPI$ConsumingEntity entity : (Collection<MGMTAPI$ConsumingEntity>) entityScope) {
            builder.addEntityScope(ProtoConverter.toAccountingEntity(entity));
        }

        ACCOUNTING$GetAccountingResponse resp = accountingClient.getAccounting(builder.build());
        for (ACCOUNTING$GetAccountingResponse$EntityUsage proto : resp.getEntityUsageList()) {
            ret.add(ProtoConverter.convertToApi(proto));
        }

        return ret;
    }

    /**
     * Converts the request and the accounting reply in both directions without changes.
     */
    @Override
    public MGMTAPI$GetTopCapacityConsumerResponse getTopConsumer(
                    MGMTAPI$GetTopCapacityConsumerRequest request) {
        ACCOUNTING$GetTopConsumerRequest getReq = ProtoConverter.convertFromApi(request);
        return ProtoConverter.convertToApi(accountingClient.getTopConsumer(getReq));
    }

    /**
     * Builds a quota usage request limited by tenant, entities and resource types when given, and
     * returns one Quota per usage entry with its limit type set. With default quotas asked for,
     * pools assigned to an entity without identifier are added as one Quota per resource unit,
     * filtered by the same entity and type lists.
     */
    @Override
    public List getQuota(MGMTAPI$GetQuotaRequest getQuota) {
        QUOTA$GetQuotaResourceUsageRequest$Builder builder =
                QUOTA$GetQuotaResourceUsageRequest.newBuilder();
        if (!ByteStringUtil.isNullOrEmpty(getQuota.getTenantDomainBytes())) {
            builder.setOnlyTenantIdBytes(getQuota.getTenantDomainBytes());
        }
        for (MGMTAPI$ConsumingEntity consumingEntity : getQuota.getOnlyEntityList()) {
            builder.addOnlyEntity(ProtoConverter.toQuotaEntity(consumingEntity));
        }
        for (MGMTAPI$Resource$Type type : getQuota.getOnlyResourceTypeList()) {
            builder.addOnlyResourceUnit(ProtoConverter.convertFromApi(type));
        }

        QUOTA$GetQuotaResourceUsageResponse quota =
                quotaClient.getQuotaResourceUsage(builder.build());
        List result = Lists.newArrayList();
        for (QUOTADATAMODEL$QuotaResourceUsage usage : quota.getQuotaResourceUsageList()) {
            MGMTAPI$Quota protoQuota = ProtoConverter.convertToApi(usage);
            // Only the first limit of each converted usage is kept, labelled with the type
            // limitTypeOf derives.
            result.add(
                    protoQuota
                            .toBuilder()
                            .clearLimits()
                            .addLimits(protoQuota.getLimits(0).toBuilder().setLimitType(limitTypeOf(usage)))
                            .build());
        }
        if (getQuota.getIncludeDefaultQuotas()) {
            // Default quotas are pools assigned to an entity without an identifier.
            for (QUOTADATAMODEL$QuotaPool pool :
                    quotaClient.getQuotaPools(QUOTA$GetQuotaPoolsRequest.getDefaultInstance())
                            .getQuotaPoolList()) {
                // Pools with no assigned entity, or assigned to an entity with an identifier, are
                // not default quotas and are skipped.
                if (!pool.hasAssignedEntity() || pool.getAssignedEntity().hasIdentifier()) {
                    continue;
                }
                // An empty entity filter keeps every default pool; otherwise the pool's entity,
                // converted to API form, must equal one of the requested entities.
                if (!getQuota.getOnlyEntityList().isEmpty()
                        && !getQuota.getOnlyEntityList()
                                .contains(ProtoConverter.convertToApi(pool.getAssignedEntity()))) {
                    continue;
                }
                MGMTAPI$Quota$Builder defaultQuotaBuilder =
                        MGMTAPI$Quota.newBuilder()
                                .setId(pool.getQuotaPoolId())
                                .addConsumer(ProtoConverter.convertToApi(pool.getAssignedEntity()));
                for (QUOTADATAMODEL$Resource resourceUnit : pool.getQuotaList()) {
                    if (!getQuota.getOnlyResourceTypeList().isEmpty()
                            && !getQuota
                                    .getOnlyResourceTypeList()
                                    .contains(ProtoConverter.convertToApi(resourceUnit.getUnit()))) {
                        continue;
                    }
                    // One builder is reused per resource unit; clearLimits before each addLimits
                    // leaves exactly one limit in every emitted Quota, all sharing the pool id and
                    // consumer.
                    result.add(
                            defaultQuotaBuilder
                                    .clearLimits()
                                    .addLimits(
                                            ProtoConverter.convertToApi(resourceUnit)
                                                    .toBuilder()
                                                    .setLimitType(MGMTAPI$Resource$LimitType.DEFAULT_QUOTA))
                                    .build());
                }
            }
        }
        return result;
    }

    /**
     * SYSTEM usage is the license limit; an entity with a non-empty identifier is QUOTA when a
     * pool id is present and DERIVED otherwise; an entity without identifier is DEFAULT_QUOTA.
     * Example: a volume entity with an identifier and pool id p1 gives QUOTA, and the same without
     * a pool id gives DERIVED.
     */
    private static MGMTAPI$Resource$LimitType limitTypeOf(
            QUOTADATAMODEL$QuotaResourceUsage resourceUsage) {
        if (resourceUsage.getConsumingEntity().getType().equals(QUOTADATAMODEL$ConsumingEntity$Type.SYSTEM)) {
            return MGMTAPI$Resource$LimitType.LICENSE;
        } else if (resourceUsage.getConsumingEntity().hasIdentifier()
                && !Strings.isNullOrEmpty(
                        resourceUsage.getConsumingEntity().getIdentifier())) {
            if (resourceUsage.hasQuotaPoolId() && !Strings
                    .isNullOrEmpty(resourceUsage.getQuotaPoolId())) {
                return MGMTAPI$Resource$LimitType.QUOTA;
            } else {
                return MGMTAPI$Resource$LimitType.DERIVED;
            }
        } else {
            return MGMTAPI$Resource$LimitType.DEFAULT_QUOTA;
        }
    }

    /**
     * Writes each quota as its own quota pool configuration keyed by its id, one call per entry,
     * so a failure part way leaves the earlier entries written.
     */
    @Override
    public void setQuota(List quotas) {
        for (MGMTAPI$Quota quota : (List<MGMTAPI$Quota>) quotas) {
            if (quota.getLimitsCount() == 0) {
                // If all limits are removed we drop the entry
                configurationClient.setGlobalConfiguration(
                        CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                        .setConfiguration(
                        CONFIGURATION$GlobalConfigurationType.QUOTA_POOL)
                        .setKey(quota.getId())
                        .build());
                continue;
            }
            configurationClient.setGlobalConfiguration(
                    CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                    .setConfiguration(
                    CONFIGURATION$GlobalConfigurationType.QUOTA_POOL)
                    .setKey(quota.getId())
                    .setQuotaPool(ProtoConverter.toQuotaPool(quota))
                    .build());
        }

    }

    /**
     * Sends one message per recipient, each call passing the same subject, cc, bcc, reply-to and
     * attachments. SMTP settings come from the argument or, when it is null, from the system
     * configuration; with neither, IllegalArgumentException is thrown before anything is sent. A
     * failure part way leaves earlier recipients already mailed.
     */
    @Override
    @SneakyThrows
    public void sendEmail(List rcpts, String subject, String message,
            String from, String cc, String bcc, String replyTo, File[] files,
            MGMTAPI$SystemConfiguration$SmtpServerConfig smtpConfig,
            boolean isHTML) {

        if (rcpts == null || rcpts.isEmpty()) {
            throw new IllegalArgumentException("Could not send mail: no recipient specified");
        }

        // A given configuration is used as is and the stored system configuration is not read.
        GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig config = null;
        if (smtpConfig != null) {
            config = ProtoConverter.convertFromApi(smtpConfig);
        } else {
            GLOBALCONFIGURATION$SystemConfiguration systemConfig = ProtoConverter.systemConfigurationFromApi(
                    getConfigurations(MGMTAPI$ConfigurationType.SYSTEM_CONFIGURATION, null)
                    .getSystemConfiguration());
            if (systemConfig.hasSmtp()) {
                config = systemConfig.getSmtp();
            }
        }
        if (config == null) {
            throw new IllegalArgumentException("Could not send mail because of missing mail configuration");
        }

        // One sender serves every recipient of this call.
        EmailSender emailSender = new EmailSender();
        for (String rcpt : (List<String>) rcpts) {
            emailSender.send(rcpt, subject, message, null, from, cc, bcc, replyTo, config,
                    files, isHTML);
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Sent e-mail to: %s", rcpts.toString());
    }

    /**
     * The terms version is required; the source address is sent only when non-empty. Returns an
     * empty response.
     */
    @Override
    public MGMTAPI$AcceptTermsAndConditionsResponse acceptTermsAndConditions(String versionOfTerms,
            String acceptedFromIp) {
        Preconditions.checkArgument((true));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(versionOfTerms),
                "Version of Terms and Conditions is missing.");
        final CONFIGURATION$AcceptTermsAndConditionsRequest$Builder reqBuilder = CONFIGURATION$AcceptTermsAndConditionsRequest
                .newBuilder();
        reqBuilder.setVersionOfTermsAndConditions(versionOfTerms);
        if (!Strings.isNullOrEmpty(acceptedFromIp)) {
            reqBuilder.setAcceptedFromIp(acceptedFromIp);
        }
        configurationClient.acceptTermsAndConditions(reqBuilder.build());
        return MGMTAPI$AcceptTermsAndConditionsResponse.getDefaultInstance();
    }

    /**
     * A request without key sends no key bytes; the verification result is copied only when the
     * service returns one.
     */
    @Override
    public MGMTAPI$SetLicenseKeyResponse setLicenseKey(MGMTAPI$SetLicenseKeyRequest request) {

        final CONFIGURATION$SetLicenseKeyRequest$Builder requestBuilder = CONFIGURATION$SetLicenseKeyRequest
                .newBuilder();

        if (request.hasKey()) {
            requestBuilder.setKeyBytes(request.getKeyBytes());
        }
        final CONFIGURATION$SetLicenseKeyResponse response = configurationClient
                .setLicenseKey(requestBuilder.build());

        final MGMTAPI$SetLicenseKeyResponse$Builder responseBuilder = MGMTAPI$SetLicenseKeyResponse
                .newBuilder();
        if (response.hasVerificationResult()) {
            responseBuilder.setVerificationResult(ProtoConverter.convertToApi(response
                    .getVerificationResult()));
        }
        return responseBuilder.build();
    }

    /**
     * Copies the license details field by field; the logical byte limit comes from the service's
     * total allocated bytes limit.
     */
    @Override
    public MGMTAPI$GetLicenseResponse getLicense() {

        final CONFIGURATION$GetLicenseDetailsRequest getLicenseDetailsRequest = CONFIGURATION$GetLicenseDetailsRequest
                .getDefaultInstance();

        final CONFIGURATION$GetLicenseDetailsResponse configurationGetLicenseResponse = configurationClient
                .getLicenseDetails(getLicenseDetailsRequest);

        return MGMTAPI$GetLicenseResponse.newBuilder()
                .setCustomerName(configurationGetLicenseResponse.getCustomerName())
                .setExpiryDateTimestampS(configurationGetLicenseResponse
                        .getExpiryDateTimestampS())
                .setLimitedToTotalLogicalBytes(configurationGetLicenseResponse
                        .getLimitedToTotalAllocatedBytes())
                .setLimitedToTotalDeviceCapacityBytes(configurationGetLicenseResponse
                        .getLimitedToTotalDeviceCapacityBytes())
                .setLicenseInfoMessage(configurationGetLicenseResponse.getLicenseInfoMessage())
                .setLicenseWarningMessage(configurationGetLicenseResponse.getLicenseWarningMessage())
                .setFeatureSetBytes(configurationGetLicenseResponse.getFeatureSetBytes())
                .build();
    }

    /**
     * After three or more consecutive invalid results, each further call waits 10 seconds before
     * verifying. Example: invalid, invalid, invalid puts the counter at 3, so the fourth call
     * waits; one valid result resets it to 0. An interrupt ends the wait early and restores the
     * thread's interrupt flag.
     */
    @Override
    public MGMTAPI$VerifyLicenseResponse verifyLicense(MGMTAPI$VerifyLicenseRequest request) {
        if (pendingCount >= 3) {
            try {
                Thread.sleep(10 * 1000); // back off after repeated failed verifications
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        final CONFIGURATION$VerifyLicenseRequest$Builder configRequest = CONFIGURATION$VerifyLicenseRequest
                .newBuilder();

        if (request.hasKey()) {
            configRequest.setKeyBytes(request.getKeyBytes());
        }
        final CONFIGURATION$VerifyLicenseResponse configResponse = configurationClient
                .verifyLicense(configRequest.build());

        // Validity is read from the deprecated valid flag, which is also what goes back to the
        // caller.
        if (!configResponse.getOBSOLETEValid()) {
            pendingCount++;
        } else {
            pendingCount = 0;
        }

        final MGMTAPI$VerifyLicenseResponse$Builder response = MGMTAPI$VerifyLicenseResponse
                .newBuilder()
                .setOBSOLETEValid(configResponse.getOBSOLETEValid());
        if (configResponse.hasVerificationResult()) {
            response.setVerificationResult(ProtoConverter.convertToApi(configResponse
                    .getVerificationResult()));
        }
        return response.build();
    }

    /**
     * Converts the request, fetches the events from the registry and converts them in registry
     * order.
     */
    @Override
    public List getAuditLog(MGMTAPI$GetAuditLogRequest request) {
        final List result = Lists.newArrayList();
        final List<DIRDATAMODEL$AuditEvent> events =
                registryClient.getAuditLog(ProtoConverter.toAuditLogRequest(request)).getAuditEventList();
        for (DIRDATAMODEL$AuditEvent event : events) {
            result.add(ProtoConverter.fromAuditEvent(event));
        }
        return result;
    }

    /**
     * Converts the request and the registry reply in both directions without changes.
     */
    @Override
    public MGMTAPI$GetLatestEventResponse getLatestEvent(MGMTAPI$GetLatestEventRequest request) {
        return ProtoConverter.convertToApi(registryClient
                .getLatestEvent(ProtoConverter.convertFromApi(request)));
    }

    /**
     * Builds an http or https URL from the first registered API proxy's additional address, as
     * protocol, host, a colon and the port. The address's IP is preferred over the service's host
     * name. Returns null when no proxy is registered, the address is missing, no host is known,
     * the protocol is unset or neither HTTP nor HTTPS, or the port is unset.
     */
    @Override
    public String getApiUrl() {
        final DIRREGISTRY$GetServicesResponse resp =
                registryClient.getServices(DIRREGISTRY$GetServicesRequest.newBuilder()
                        .addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.API_PROXY)
                        .build());

        if (resp.getServiceCount() == 0) {
            return null;
        }

        DIRREGISTRY$ServiceDescription apiService = resp.getService(0);
        if (apiService.hasAdditionalServiceAddress()) {
            DIRDATAMODEL$NetworkEndpoint endpoint = apiService.getAdditionalServiceAddress();

            // An empty IP falls back to the registered host name; with both empty no URL can be
            // built.
            String host = "";
            if (!endpoint.getIpAddress().isEmpty()) {
                host = endpoint.getIpAddress();
            } else if (apiService.getHostname().isEmpty()) {
                return null;
            } else {
                host = apiService.getHostname();
            }

            String protocol = "";
            if (!endpoint.hasProtocol()) {
                return null;
            } else if (endpoint.getProtocol() == DIRDATAMODEL$NetworkEndpoint$Protocol.HTTPS) {
                protocol = "https://";
            } else if (endpoint.getProtocol() == DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP) {
                protocol = "http://";
            } else {
                return null;
            }

            // The port must be set explicitly; no default port is assumed for the protocol.
            int port = 0;
            if (!endpoint.hasPort()) {
                return null;
            } else {
                port = endpoint.getPort();
            }
            return protocol + host + ":" + port;
        }
        return null;
    }

    /**
     * Polls the primary-device replication metric and returns the text of a sample qualified for
     * the registry database. Returns null when the poll yields no stream, and an empty string when
     * no sample matches or the poll throws; failures are logged as warnings, not thrown.
     */
    private String getPrimaryDbDevice() {
        String res = "";
        // The poll runs without the caller's delegation, inside a scope that try-with-resources
        // closes.
        try (RpcControl$Scope scope = RpcControl.withNoDelegation()) {
            MetricsDataSource$PollRequest$Builder metricsPollRequestBuilder =
                    MetricsDataSource$PollRequest.newBuilder().setSendDerivedMetrics(true)
                            .setSendDescriptions(false);
            metricsPollRequestBuilder.addMetric("/db/replication/primary_device");
            MetricsDataSource$PollResponse metricsResp =
                    metricsClient.poll(metricsPollRequestBuilder.build());
            if (metricsResp == null || metricsResp.getStreamCount() <= 0) {
                return null;
            }

            List<Metrics$ValueSample> valueSamples =
                    metricsResp.getStream(0).getSampleList();
            for (Metrics$ValueSample respValue : valueSamples) {
                // The break leaves only the qualifier loop, so when several samples match, the
                // last one's text wins.
                for (String q : respValue.getQualifierList()) {
                    if (!q.equals("db=dirdb") && !q.startsWith("db=registry-db-"))  {
                        continue;
                    }
                    res = respValue.getTextValue();
                    break;
                }
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "poll for primary database device failed: %s", e);
        }
        return res;
    }

    /**
     * Reads the stored rule configuration for ruleName and returns its first descriptor; an absent
     * rule throws IOException naming it.
     */
    AUTOMATION$RuleDescriptor getRule(String ruleName) throws IOException {
        CONFIGURATION$GetGlobalConfigurationRequest$Builder getConfigReqBuilder =
                CONFIGURATION$GetGlobalConfigurationRequest.newBuilder().setConfiguration(
                        ProtoConverter.convertFromApi(MGMTAPI$ConfigurationType.RULE_CONFIGURATION))
                .setKey(ruleName);
        CONFIGURATION$GetGlobalConfigurationResponse resp = configurationClient.getGlobalConfiguration(
                getConfigReqBuilder.build());

        List<AUTOMATION$RuleDescriptor> rules = resp.getRuleDescriptorList();
        if (rules.isEmpty()) {
            throw new IOException("Rule '" + ruleName + "' does not exist.");
        }

        return rules.get(0);
    }

    /**
     * Returns a copy of the stored rule with alert delay, enabled flag and time restriction
     * overwritten from the update, and its deprecated action list replaced as a whole. Unlike
     * configureRule, every action gets a notify configuration, empty when it lists no addresses.
     * Other fields of the stored rule are kept.
     */
    AUTOMATION$RuleDescriptor applyRuleConfiguration(AUTOMATION$RuleDescriptor existingRule,
            MGMTAPI$RuleConfiguration updateConfig) {
        AUTOMATION$RuleDescriptor$Builder newConfig = existingRule.toBuilder();
        newConfig.getAlertConfigBuilder().setAlertAfterSeconds(updateConfig.getAlertAfterSeconds()).setEnabled(
                updateConfig.getEnabled()).setRestrictTime(
                        ProtoConverter.toRestrictTime(updateConfig.getRestrictTime()));
        // Clearing first means an update with no actions leaves the rule with none.
        AUTOMATION$ActionDescriptor$Builder actionBuilder = newConfig.getObsoleteActionsBuilder();
        actionBuilder.clearObsoleteAction();
        for (MGMTAPI$RuleAction action : updateConfig.getObsoleteActionsList()) {
            AUTOMATION$IndividualAction$Builder individualActionBuilder =
                    AUTOMATION$IndividualAction.newBuilder().setActionType(
                            ProtoConverter.actionTypeFromApi(action.getActionType()));
            AUTOMATION$NotifyConfiguration$Builder notifyActionBuilder =
                    AUTOMATION$NotifyConfiguration.newBuilder();
            notifyActionBuilder.addAllAlertEmailAddress(action.getNotifyEmailAddressList());
            actionBuilder.addObsoleteAction(individualActionBuilder.setNotifyConfig(notifyActionBuilder));
        }
        return newConfig.build();
    }

    /**
     * Maps a database type onto a maintenance task for the given database identifier: volume
     * accounting reruns accounting at high priority and schema updates run at normal priority. Any
     * other type fails with an invalid-argument error. The new task id is not returned.
     */
    @Override
    public void regenerateDatabase(MGMTAPI$RegenerateDatabaseRequest request) {
        switch (request.getDatabaseType()) {
        case VOLUME_ACCOUNTING:
            createTask(MGMTAPI$TaskType.REACCOUNT_VOLUMES, null, null, null, null, null, null,
                    Collections.emptyList(), Arrays.asList(request.getDatabaseIdentifier()), null,
                    MGMTAPI$TaskPriority.HIGH);
            break;
        case UPDATE_SCHEMA:
            createTask(MGMTAPI$TaskType.UPDATE_DATABASE_SCHEMA, null, null, null, null, null, null,
                    Collections.emptyList(), Arrays.asList(request.getDatabaseIdentifier()), null,
                    MGMTAPI$TaskPriority.NORMAL);
            break;
        default:
            RpcChecks.checkArgument(false,
                    "Database regeneration is not yet supported for index " + request.getDatabaseType(),
                    new Object[0]);
            break;
        }
    }

    /**
     * Scans every registered device, available or not, and returns the ids of those with a content
     * whose current or last-seen service UUID equals uuid. Each device is added at most once, and
     * a null uuid throws NullPointerException.
     */
    @Override
    public List getDeviceIds(String uuid) {
        List<Long> result = Lists.newArrayList();
        
        DIRREGISTRY$GetStorageDevicesRequest$Builder builder =
                DIRREGISTRY$GetStorageDevicesRequest.newBuilder().setOnlyAvailable(false);
        DIRREGISTRY$GetStorageDevicesResponse deviceResponse =
                registryClient.getStorageDevices(builder.build());
        for (DIRREGISTRY$StorageDeviceState dev : deviceResponse.getDeviceList()) {

            boolean usesUuid = false;
            for (DIRREGISTRY$StorageDeviceState$Content content : dev
                    .getContentList()) {
                if (uuid.equals(content.getServiceUuid())
                        || uuid.equals(content.getLastSeenServiceUuid())) {
                    usesUuid = true;
                    break;
                }
            }
            
            if (usesUuid) {
                result.add(dev.getDeviceId());
            }
        }
        return result;
    }

    /**
     * Null filters are left out of the request; a null namespace throws NullPointerException.
     * Namespace and entity type are translated between the API and label enums by number in both
     * directions, so the two enums must keep matching numbers.
     */
    @Override
    public List getLabels(MGMTAPI$Label$Namespace namespace, String filterEntityId,
            MGMTAPI$Label$EntityType filterEntityType, String labelName) {
        LABEL$GetLabelsRequest$Builder builder = LABEL$GetLabelsRequest.newBuilder().setNamespace(
                LABEL$Label$Namespace.forNumber(namespace.getNumber()));
        if (filterEntityId != null) {
            builder.setFilterEntityId(filterEntityId);
        }
        if (labelName != null) {
            builder.setLabelName(labelName);
        }
        if (filterEntityType != null) {
            builder.setFilterEntityType(
                    LABEL$Label$EntityType.forNumber(filterEntityType.getNumber()));
        }

        final List<LABEL$Label> labels = labelClient.getLabels(builder.build()).getLabelList();

        List<MGMTAPI$Label> result = Lists.newArrayList();
        // Each label is copied field by field, with ids, names and values kept as raw bytes.
        for (LABEL$Label l : labels) {
            result.add(MGMTAPI$Label.newBuilder().setEntityIdBytes(l.getEntityIdBytes()).setNameBytes(
                    l.getNameBytes()).setValueBytes(l.getValueBytes()).setNamespace(
                            MGMTAPI$Label$Namespace.forNumber(l.getNamespace().getNumber())).setEntityType(
                                    MGMTAPI$Label$EntityType.forNumber(l.getEntityType().getNumber())).build());
        }
        return result;
    }

    /**
     * Checks every label eagerly, before any conversion, so one invalid label fails the whole call
     * with an invalid-argument error and nothing is sent. The returned view converts lazily when
     * the request builder iterates it.
     */
    private static Iterable validateLabels(Iterable labels) {
        for (MGMTAPI$Label l : (Iterable<MGMTAPI$Label>) labels) {
            RpcChecks.checkArgument(!Strings.isNullOrEmpty(l.getName()), "Label name is missing: " + l.toString(),
                    new Object[0]);
            RpcChecks.checkArgument(!Strings.isNullOrEmpty(l.getEntityId()),
                    "Enitity Id on label " + l.getName() + " is missing", new Object[0]);
            RpcChecks.checkArgument(l.hasEntityType(), "Enitity Type on label " + l.getName() + " is missing",
                    new Object[0]);
            RpcChecks.checkArgument(l.hasNamespace(), "Namespace on label " + l.getName() + " is missing",
                    new Object[0]);
        }
        return Iterables.transform(labels, new PlainLabelConverter());
    }

    /**
     * All labels go in one request once they pass validation.
     */
    @Override
    public void setLabels(Iterable labels) {
        LABEL$SetLabelsRequest$Builder builder =
                LABEL$SetLabelsRequest.newBuilder().addAllLabel(validateLabels(labels));

        labelClient.setLabels(builder.build());
    }

    /**
     * All labels go in one delete request once they pass validation.
     */
    @Override
    public void deleteLabels(Iterable labels) {
        labelClient.deleteLabels(LABEL$DeleteLabelsRequest.newBuilder()
                .addAllLabel(validateLabels(labels)).build());
    }

    /**
     * Starts a MAKE_DEVICE maintenance task for a disk that getUnformattedDevices reports on the
     * given service. The handle id must be serviceUuid:diskName with exactly one colon, for
     * example s1:sdb; an unlisted disk throws an undeclared IOException. The file system defaults
     * to EXT4, and the task runs at normal priority with no target devices or volumes.
     */
    @Override
    @SneakyThrows
    public MGMTAPI$MakeDeviceResponse makeDevice(MGMTAPI$MakeDeviceRequest request) {
        Preconditions.checkArgument(request.hasDeviceType(), "Please provide device type");
        Preconditions.checkArgument(request.hasHandleId(), "Please provide handle id");
        // A disk name that itself contains a colon splits into more than two parts and is
        // rejected.
        String[] parts = request.getHandleId().split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid handle ID: " + request.getHandleId());
        }
        String deviceServiceUuid = parts[0];
        String diskName = parts[1];
        List<MGMTAPI$UnformattedDevice> unusedDevices = getUnformattedDevices(
                MGMTAPI$GetUnformattedDevicesRequest.newBuilder()
                        .setServiceUuid(deviceServiceUuid)
                        .build()).getUnformattedDeviceList();
        // Only the disk name is compared; the service is already fixed by the request above.
        boolean validHandleId = false;
        String hostName = null;
        for (MGMTAPI$UnformattedDevice device : unusedDevices) {
            if (device.getDiskName().equals(diskName)) {
                validHandleId = true;
                hostName = device.getHostname();
                break;
            }
        }
        if (validHandleId) {
            // Initial tags are added only when the request has some.
            MGMTAPI$MakeDeviceSettings$Builder makeDeviceSettingsB =
                    MGMTAPI$MakeDeviceSettings.newBuilder()
                            .setDevicePath(diskName)
                            .setServiceUuid(deviceServiceUuid)
                            .setDeviceType(request.getDeviceType())
                            .setFsType(request.hasFsType() ? request.getFsType()
                                            : MGMTAPI$MakeDeviceSettings$FsType.EXT4);
            if (request.getInitialDeviceTagCount() > 0) {
                makeDeviceSettingsB.addAllInitialDeviceTag(request.getInitialDeviceTagList());
            }
            // Returns the new task id together with the host the disk was reported on and its
            // name; an unknown host becomes an empty string.
            return MGMTAPI$MakeDeviceResponse.newBuilder()
                    .setTaskId(createTask(
                            MGMTAPI$TaskType.MAKE_DEVICE,
                            null,
                            null,
                            null,
                            makeDeviceSettingsB.build(),
                            null,
                            null,
                            Collections.emptyList(),
                            Collections.emptyList(),
                            request.getComment(),
                            MGMTAPI$TaskPriority.NORMAL
                    ))
                    .setHostName(hostName == null ? "" : hostName)
                    .setDeviceName(diskName)
                    .build();
        }
        throw new IOException("Wrong handle id. Please check the id and try again.");
    }

    /**
     * No request field is forwarded; the health manager status is fetched and wrapped in the API
     * response.
     */
    @Override
    public MGMTAPI$GetHealthManagerStatusResponse getHealthManagerStatus(
            MGMTAPI$GetHealthManagerStatusRequest request) {
        MGMTAPI$HealthManagerStatus status =
                ProtoConverter.convertToApi(healthManagerClient.getHealthManagerStatus(
                        HEALTHMANAGER$GetHealthManagerStatusRequest.newBuilder().build())
                        .getHealthManagerStatus());
        return MGMTAPI$GetHealthManagerStatusResponse.newBuilder().setHealthManagerStatus(status)
                .build();
    }

    /**
     * Converts the request and the policy service reply in both directions without changes.
     */
    @Override
    public MGMTAPI$GetPolicyRuleSetsResponse getPolicyRuleSets(
            MGMTAPI$GetPolicyRuleSetsRequest request) {
        return ProtoConverter.convertToApi(
                policiesClient.getPolicyRuleSets(ProtoConverter.convertFromApi(request)));
    }

    /**
     * Converts the request and reply in both directions; filterPolicyRules and the export and
     * import methods all go through here.
     */
    @Override
    public MGMTAPI$GetPolicyRulesResponse getPolicyRules(MGMTAPI$GetPolicyRulesRequest request) {
        return ProtoConverter.convertToApi(
                policiesClient.getPolicyRules(ProtoConverter.convertFromApi(request)));
    }

    /**
     * Turns the filter's subject into a full policy subject carrying tenant, volume, file and
     * label details, then asks for the rules that match it and, when given, a rule set version.
     */
    @Override
    public MGMTAPI$FilterPolicyRulesResponse filterPolicyRules(
            MGMTAPI$FilterPolicyRulesRequest request) throws ErrorResponseException {
        MGMTAPI$GetPolicyRulesRequest$Builder b =
                MGMTAPI$GetPolicyRulesRequest.newBuilder();
        if (request.hasPolicyRuleSetVersion()) {
            b.setPolicyRuleSetVersion(request.getPolicyRuleSetVersion());
        }
        if (request.hasPolicySubject()) {
            b.setPolicySubject(toPolicySubject(request.getPolicySubject()));
        }
        MGMTAPI$GetPolicyRulesResponse rules = getPolicyRules(b.build());
        return MGMTAPI$FilterPolicyRulesResponse.newBuilder()
                .addAllPolicyRule(rules.getPolicyRuleList()).build();
    }

    /**
     * Subject kinds are checked in a fixed order, global, client, file, volume, tenant, and the
     * first one present wins. A subject with none of them is an INVALID_ARGUMENTS error.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject toPolicySubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) throws ErrorResponseException {
        if (subject.getGlobal()) {
            return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                    .setGlobal(true).build();
        } else if (subject.hasClient()) {
            return buildClientSubject(subject);
        } else if (subject.hasFile()) {
            return buildFileSubject(subject);
        } else if (subject.hasVolume()) {
            return buildVolumeSubject(subject);
        } else if (subject.hasTenant()) {
            return buildTenantSubject(subject);
        }
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "No policy subject set.");
    }

    /**
     * Needs exactly one tenant for the UUID; zero or several give ENTITY_NOT_FOUND, thrown
     * undeclared.
     */
    @SneakyThrows
    private MGMTAPI$TenantDomainConfiguration getTenantByUuid(String tenantUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tenantUuid), "Tenant uuid must be set");
        List<MGMTAPI$TenantDomainConfiguration> tenants =
                getTenants(ImmutableList.of(tenantUuid));
        if (tenants.size() != 1) {
            throw new ErrorResponseException(
                    RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Failed to find tenant with UUID: " + tenantUuid);
        }
        return tenants.get(0);
    }

    /**
     * Goes through getVolumeList, so it also costs a quota lookup; anything other than exactly one
     * match gives ENTITY_NOT_FOUND, thrown undeclared.
     */
    @SneakyThrows
    private MGMTAPI$Volume getVolumeByUuid(String volumeUuid) {
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(volumeUuid),
                "Volume uuid must be set");
        List<MGMTAPI$Volume> volumes =
                getVolumeList(MGMTAPI$GetVolumeListRequest.newBuilder().addVolumeUuid(volumeUuid)
                        .build());
        if (volumes.size() != 1) {
            throw new ErrorResponseException(
                    RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Failed to find volume with UUID: " + volumeUuid);
        }
        return volumes.get(0);
    }

    /**
     * Resolves a path to its inode on the volume's metadata service and returns that inode's
     * attributes. An empty volume UUID or path throws IllegalArgumentException.
     */
    private MRCLOWLEVEL$Stat getFileStat(ByteString volumeUuidBytes, ByteString filePathBytes) {
        Preconditions.checkArgument(
                !ByteStringUtil.isNullOrEmpty(volumeUuidBytes),
                "Volume uuid must be set");
        Preconditions.checkArgument(
                !ByteStringUtil.isNullOrEmpty(filePathBytes),
                "File path must be set");

        // The client retries once per target, unlike the session's interactive clients.
        MRCLOWLEVELServiceClient MRCLOWLEVELServiceClient =
                deviceCache.getClient(volumeUuidBytes.toStringUtf8(),
                        RetryOptions$RetryBehavior.ONCE_PER_TARGET);
        MRCLOWLEVEL$GetAttrRequest$Builder request = MRCLOWLEVEL$GetAttrRequest.newBuilder();
        // Both calls, the path lookup and the attribute read, run inside one RPC control scope
        // closed by try-with-resources.
        try (RpcControl$Scope scope = RpcControl.openScope()) {
            long fileId = new PathInodeLookup(volumeUuidBytes, MRCLOWLEVELServiceClient)
                    .resolveInode(filePathBytes);
            request.setVolumeUuidBytes(volumeUuidBytes).setFileOrDirectoryId(fileId);
            return MRCLOWLEVELServiceClient.getAttr(request.build()).getStat();
        }
    }

    /**
     * Looks up the tenant named in the filter and wraps its details and labels.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildTenantSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject tenantSubject =
                buildTenantPolicySubject(subject.getTenant().getUuid());
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                .setTenant(tenantSubject)
                .build();
    }

    /**
     * The tenant comes from the volume's own tenant domain, not from the filter.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildVolumeSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        MGMTAPI$Volume volume = getVolumeByUuid(subject.getVolume().getUuid());
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject tenantSubject =
                buildTenantPolicySubject(volume.getTenantDomain());
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject volumeSubject =
                buildVolumePolicySubject(volume);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                .setTenant(tenantSubject)
                .setVolume(volumeSubject)
                .build();
    }

    /**
     * Needs the volume as well as the file in the filter subject. The file's POSIX and extended
     * attributes describe the file itself; each ancestor directory is also read, with one path
     * lookup and attribute read apiece. For /a/b/c, the parent /a/b fills the directory xattrs and
     * both /a/b and /a fill the recursive ones; the root is never included.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildFileSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        MGMTAPI$Volume volume = getVolumeByUuid(subject.getVolume().getUuid());
        ByteString filePathBytes = subject.getFile().getPathBytes();
        MRCLOWLEVEL$Stat file = getFileStat(subject.getVolume().getUuidBytes(), filePathBytes);
        MRCLOWLEVEL$PosixAttributes posixAttrs = file.getPosixAttrs();
        // Collections2.transform views are lazy; conversion happens when addAll iterates them.
        XAttrConverter converter = new XAttrConverter(this);
        Collection xattrs =
                Collections2.transform(file.getXattrs().getXattrsList(), converter);
        List directoryXattrs = Lists.newArrayList();
        List recursiveDirectoryXattrs = Lists.newArrayList();
        // Deep paths cost one stat per ancestor, so depth grows the number of metadata calls.
        List<String> ancestorPaths = splitAncestorPaths(filePathBytes.toStringUtf8());
        // gather the xattrs of all ancestor directories, nearest first:
        // /foo/bar/baz -> /foo/bar -> /foo, and add them to recursive_directory_xattr;
        // the xattrs of the direct parent dir also go to directory_xattr
        for (int i = 0; i < ancestorPaths.size(); i++) {
            String path = ancestorPaths.get(i);
            MRCLOWLEVEL$Stat ancestorFile =
                    getFileStat(subject.getVolume().getUuidBytes(),
                            ByteString.copyFromUtf8(path.toString()));
            Collection ancestorAttrs =
                    Collections2.transform(
                            ancestorFile.getXattrs().getXattrsList(), converter);
            if (i == 0) {
                directoryXattrs.addAll(ancestorAttrs);
            }
            recursiveDirectoryXattrs.addAll(ancestorAttrs);
        }
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject tenantSubject =
                buildTenantPolicySubject(volume.getTenantDomain());
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject volumeSubjectBuilder =
                buildVolumePolicySubject(volume);
        // The name is the last path component; size, access and modification times come straight
        // from the POSIX attributes.
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$FilePolicySubject$Builder fileBuilder =
                MGMTAPI$GetPolicyRulesRequest$PolicySubject$FilePolicySubject.newBuilder()
                        .setName(Paths.get(subject.getFile().getPath()).getFileName().toString())
                        .setOwnerBytes(posixAttrs.getOwnerBytes())
                        .setSizeBytes(posixAttrs.getSize())
                        .setLastAccessAgeS(posixAttrs.getAtimeS())
                        .setLastModificationAgeS(posixAttrs.getMtimeS())
                        .addAllFileXattr(xattrs)
                        .addAllDirectoryXattr(directoryXattrs)
                        .addAllRecursiveDirectoryXattr(recursiveDirectoryXattrs);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                .setTenant(tenantSubject)
                .setVolume(volumeSubjectBuilder)
                .setFile(fileBuilder)
                .build();
    }

    /**
     * Returns the proper ancestors of an absolute path, nearest first, leaving out the root and
     * the path itself. Empty segments are dropped, so "/foo//bar/baz" gives [/foo/bar, /foo],
     * while "/" and "/foo" give an empty list. A path not starting with a slash is an
     * invalid-argument error.
     */
    static List<String> splitAncestorPaths(String path) {
        RpcChecks.checkArgument(path.startsWith("/"),
                "Invalid file path: " + path + ". Missing \"/\" at the begining.", new Object[0]);
        // omitEmptyStrings collapses repeated slashes and ignores a trailing slash.
        List<String> pathSegments = Splitter.on("/").omitEmptyStrings().splitToList(path);
        if (pathSegments.isEmpty()) {
            return pathSegments;
        }
        // Capacity is one less than the segment count; the outer loop walks from the
        // second-to-last segment back to the first and rebuilds each prefix.
        List<String> ancestorPaths = new ArrayList<>(pathSegments.size() - 1);
        for (int i = pathSegments.size() - 2; i >= 0; i--) {
            StringBuilder ancestorPath = new StringBuilder();
            for (int j = 0; j <= i; j++) {
                ancestorPath.append("/").append(pathSegments.get(j));
            }
            ancestorPaths.add(ancestorPath.toString());
        }
        return ancestorPaths;
    }

    /**
     * Builds the full file subject and adds the client on top, so a client subject needs volume
     * and file too.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildClientSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        MGMTAPI$GetPolicyRulesRequest$PolicySubject filePolicySubject =
                buildFileSubject(subject);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder(filePolicySubject)
                .setClient(subject.getClient()).build();
    }

    /**
     * Combines the tenant's id and name with its labels from the SYSTEM namespace.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject buildTenantPolicySubject(
            String uuid) {
        MGMTAPI$TenantDomainConfiguration tenant = getTenantByUuid(uuid);
        Collection labels =
                Collections2.transform(getLabels(
                        MGMTAPI$Label$Namespace.SYSTEM,
                        uuid,
                        MGMTAPI$Label$EntityType.TENANT,
                        null
                ), RESPONSE_CONVERTER);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject.newBuilder()
                .setUuidBytes(tenant.getTenantIdBytes())
                .setNameBytes(tenant.getNameBytes())
                .addAllLabel(labels)
                .build();
    }

    /**
     * Volume labels come from the SYSTEM namespace, filtered by the volume UUID.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject buildVolumePolicySubject(
            MGMTAPI$Volume volume) {
        Collection volumeLabels =
                Collections2.transform(getLabels(
                        MGMTAPI$Label$Namespace.SYSTEM,
                        volume.getVolumeUuid(),
                        MGMTAPI$Label$EntityType.VOLUME,
                        null
                ), RESPONSE_CONVERTER);

        return MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject.newBuilder()
                .setUuidBytes(volume.getVolumeUuidBytes())
                .setNameBytes(volume.getNameBytes())
                .addAllLabel(volumeLabels)
                .build();
    }

    // POLICIES

    @Override
    public MGMTAPI$CreatePolicyRuleResponse createPolicyRule(
            MGMTAPI$CreatePolicyRuleRequest request) {
        // Converts the request, creates the rule at the policy service and converts the reply.
        return ProtoConverter.convertToApi(policiesClient
                .createPolicyRule(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$UpdatePolicyRulesResponse updatePolicyRules(
            MGMTAPI$UpdatePolicyRulesRequest request) {
        // Converts the request, updates the rules at the policy service and converts the reply;
        // importPolicyRules uses it for a single rule with a UUID.
        return ProtoConverter.convertToApi(policiesClient
                .updatePolicyRules(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$DeletePolicyRulesResponse deletePolicyRules(
            MGMTAPI$DeletePolicyRulesRequest request) {
        // Converts the request and reply in both directions without changes.
        return ProtoConverter.convertToApi(policiesClient
                .deletePolicyRules(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$CreatePolicyRuleSetResponse createPolicyRuleSet(
            MGMTAPI$CreatePolicyRuleSetRequest request) {
        // Creates a whole rule set; importPolicyRules uses it for bulk imports.
        return ProtoConverter.convertToApi(policiesClient
                .createPolicyRuleSet(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$ChangePolicyRulePriorityResponse changePolicyRulePriority(
            MGMTAPI$ChangePolicyRulePriorityRequest request) {
        // Converts the request and reply in both directions without changes.
        return ProtoConverter.convertToApi(policiesClient
                .changePolicyRulePriority(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$GetPolicyPresetsResponse getPolicyPresets(
            MGMTAPI$GetPolicyPresetsRequest request) {
        // Converts the request and reply in both directions; dumpPolicyPresets calls it with a
        // default request.
        return ProtoConverter.convertToApi(policiesClient
                .getPolicyPresets(ProtoConverter.convertFromApi(request)));
    }

    /**
     * Fetches all rules and compares names byte for byte. A second match is an ambiguity error,
     * and no match is an invalid-argument error saying the rule does not exist.
     */
    @Override
    public MGMTAPI$ResolvePolicyRuleNameResponse resolvePolicyRuleName(
            MGMTAPI$ResolvePolicyRuleNameRequest request) {

        Collection<MGMTAPI$PolicyRule> policyRules =
                getPolicyRules(MGMTAPI$GetPolicyRulesRequest.getDefaultInstance())
                        .getPolicyRuleList();
        MGMTAPI$ResolvePolicyRuleNameResponse response = null;
        for (MGMTAPI$PolicyRule policyRule : policyRules) {
            // Scanning goes on after a match so that a duplicate name is still caught.
            if (policyRule.getNameBytes().equals(request.getPolicyRuleNameBytes())) {
                RpcChecks.checkArgument(response == null,
                        "Policy rule name is ambiguous: " + request.getPolicyRuleName(),
                        new Object[0]);
                response = MGMTAPI$ResolvePolicyRuleNameResponse.newBuilder()
                        .setPolicyRuleUuidBytes(policyRule.getUuidBytes()).build();
            }
        }
        RpcChecks.checkArgument(response != null,
                "Policy rule \"" + request.getPolicyRuleName() + "\" does not exist.",
                new Object[0]);
        return response;
    }

    /**
     * Exports either one rule by UUID or every selected rule, as the text form of an editable rule
     * set. Default rules are included only when requested, so looking up a default rule's UUID
     * without that flag fails as not existing.
     */
    @Override
    public MGMTAPI$ExportPolicyRulesResponse exportPolicyRules(
            MGMTAPI$ExportPolicyRulesRequest request) {

        List<MGMTAPI$PolicyRule> policyRules =
                getPolicyRules(MGMTAPI$GetPolicyRulesRequest.getDefaultInstance())
                        .getPolicyRuleList();
        // DefaultRulePredicate(false) keeps the rules that are not default ones.
        Collection<MGMTAPI$PolicyRule> selectedPolicyRules =
                request.getIncludeDefaultPolicyRules() ? policyRules
                        : Collections2.filter(policyRules, new DefaultRulePredicate(false));

        MGMTAPI$EditablePolicyRuleSet editablePolicyRuleSet = null;
        if (request.hasPolicyRuleUuid()) {
            for (MGMTAPI$PolicyRule policyRule : selectedPolicyRules) {
                if (policyRule.getUuidBytes().equals(request.getPolicyRuleUuidBytes())) {
                    editablePolicyRuleSet =
                            MGMTAPI$EditablePolicyRuleSet.newBuilder().addPolicyRule(policyRule)
                                    .build();
                    break;
                }
            }
            RpcChecks.checkArgument(editablePolicyRuleSet != null, "Policy rule with UUID " +
                    request.getPolicyRuleUuid() + " does not exist.", new Object[0]);
        } else {
            editablePolicyRuleSet = MGMTAPI$EditablePolicyRuleSet.newBuilder()
                    .addAllPolicyRule(selectedPolicyRules).build();
        }

        return MGMTAPI$ExportPolicyRulesResponse.newBuilder()
                .setProtoDump(editablePolicyRuleSet.toString()).build();
    }

    /**
     * Parses the text dump and refuses it if it holds any default rule. Exactly one custom rule is
     * updated when it carries a UUID and created otherwise; any other count, zero included,
     * creates a rule set from the custom rules plus the stored default rules. The request's
     * creator is set on the single rule or on the new set.
     */
    @Override
    @SneakyThrows
    public MGMTAPI$ImportPolicyRulesResponse importPolicyRules(
            MGMTAPI$ImportPolicyRulesRequest request) {
        MGMTAPI$EditablePolicyRuleSet policySet;
        try {
            // Parse failures become INVALID_ARGUMENTS errors with the parser's message.
            var parser =
                    new ProtoTextParser<>(MGMTAPI$EditablePolicyRuleSet.getDefaultInstance());
            policySet = parser.parse(request.getProtoDump());
        } catch (IOException e) {
            throw new ErrorResponseException(
                    RPC$ErrorType.INVALID_ARGUMENTS, e.getMessage());
        }
        List<MGMTAPI$PolicyRule> toImport = policySet.getPolicyRuleList();

        // Default policy rules must not be imported.
        Collection<MGMTAPI$PolicyRule> disabledRules = Collections2.filter(
                toImport,
                new DefaultRulePredicate(true));
        if (!disabledRules.isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Must not import default policy rules: " +
                            Arrays.toString(disabledRules.toArray()));
        }

        // A single custom rule is updated or created on its own.
        Collection<MGMTAPI$PolicyRule> customRules =
                Collections2.filter(toImport, new DefaultRulePredicate(false));
        // With one custom rule, the UUID decides between update and create.
        if (customRules.size() == 1) {
            MGMTAPI$PolicyRule newRule = customRules.iterator().next().toBuilder()
                    .setCreator(request.getCreator())
                    .build();
            if (newRule.hasUuid()) {
                var updateRequest = MGMTAPI$UpdatePolicyRulesRequest.newBuilder()
                        .addPolicyRule(newRule).build();
                updatePolicyRules(updateRequest);
            } else {
                var createRequest = MGMTAPI$CreatePolicyRuleRequest.newBuilder()
                        .setPolicyRule(newRule).build();
                createPolicyRule(createRequest);
            }
        } else {
            // Bulk import of multiple rules.
            // The existing default rules are kept alongside the imported ones.
            Iterable<MGMTAPI$PolicyRule> allRules =
                    Iterables.concat(customRules,
                            Collections2.filter(
                                    getPolicyRules(
                                            MGMTAPI$GetPolicyRulesRequest.getDefaultInstance())
                                            .getPolicyRuleList(),
                                    new DefaultRulePredicate(true)));

            // The creator is set on the set here, not on each rule.
            var createRequest =
                    MGMTAPI$CreatePolicyRuleSetRequest.newBuilder()
                            .setCreator(request.getCreator())
                            .addAllPolicyRule(allRules).build();
            createPolicyRuleSet(createRequest);
        }
        return MGMTAPI$ImportPolicyRulesResponse.getDefaultInstance();
    }

    /**
     * Returns the presets' protobuf text form; no request field is used.
     */
    @Override
    public MGMTAPI$DumpPolicyPresetsResponse dumpPolicyPresets(
            MGMTAPI$DumpPolicyPresetsRequest request) {
        var presetsRequest = MGMTAPI$GetPolicyPresetsRequest.getDefaultInstance();
        MGMTAPI$GetPolicyPresetsResponse presets = getPolicyPresets(presetsRequest);
        return MGMTAPI$DumpPolicyPresetsResponse.newBuilder()
                .setProtoDump(presets.toString())
                .build();
    }

    /**
     * Returns either the matching rules or, with policies_only set, the merge of their policies in
     * rule order. A rule with a preset contributes the preset's policies instead of its own.
     * mergeFrom lets later singular fields override earlier ones and appends repeated fields, so
     * rule order decides which values win.
     */
    @Override
    public MGMTAPI$DumpEffectivePolicyRulesResponse dumpEffectivePolicyRules(
            MGMTAPI$DumpEffectivePolicyRulesRequest request)
            throws ErrorResponseException {
        var filterRequest = MGMTAPI$FilterPolicyRulesRequest.newBuilder()
                .setPolicySubject(request.getPolicySubject()).build();
        MGMTAPI$FilterPolicyRulesResponse response = filterPolicyRules(filterRequest);
        if (request.getPoliciesOnly()) {
            var policies = MGMTAPI$Policies.newBuilder();
            for (MGMTAPI$PolicyRule rule : response.getPolicyRuleList()) {
                if (rule.hasPolicyPreset()) {
                    policies.mergeFrom(rule.getPolicyPreset().getPolicies());
                } else {
                    policies.mergeFrom(rule.getPolicies());
                }
            }
            return MGMTAPI$DumpEffectivePolicyRulesResponse.newBuilder()
                    .setProtoDump(policies.toString()).build();
        } else {
            return MGMTAPI$DumpEffectivePolicyRulesResponse.newBuilder()
                    .setProtoDump(response.toString()).build();
        }
    }

    /**
     * Returns the enabled flag from the configuration service.
     */
    @Override
    public boolean getPolicyEngineEnabled() {
        CONFIGURATION$GetPolicyEngineEnabledResponse response =
                configurationClient.getPolicyEngineEnabled(
                        CONFIGURATION$GetPolicyEngineEnabledRequest.getDefaultInstance());
        return response.getEnabled();
    }

    /**
     * Returns only the UUID the notification service assigns.
     */
    @Override
    public MGMTAPI$CreateNotificationRuleResponse createNotificationRule(
            MGMTAPI$CreateNotificationRuleRequest request) {
        NOTIFICATIONSDATAMODEL$NotificationRule rule =
                ProtoConverter.notificationRuleFromApi(request.getRule());
        var apiRequest = NOTIFICATIONS$CreateNotificationRuleRequest.newBuilder()
                .setRuleToCreate(rule)
                .build();
        NOTIFICATIONS$CreateNotificationRuleResponse response =
                notificationsClient.createNotificationRule(apiRequest);
        ByteString uuid = response.getUuidBytes();
        return MGMTAPI$CreateNotificationRuleResponse.newBuilder()
                .setUuidBytes(uuid)
                .build();
    }

    /**
     * Deletes by UUID and returns an empty response.
     */
    @Override
    public MGMTAPI$DeleteNotificationRuleResponse deleteNotificationRule(
            MGMTAPI$DeleteNotificationRuleRequest request) {
        var apiRequest = NOTIFICATIONS$DeleteNotificationRuleRequest.newBuilder()
                .setUuidBytes(request.getUuidBytes())
                .build();
        notificationsClient.deleteNotificationRule(apiRequest);
        return MGMTAPI$DeleteNotificationRuleResponse.getDefaultInstance();
    }

    /**
     * No request field is forwarded; every rule is fetched and converted in service order.
     */
    @Override
    public MGMTAPI$GetNotificationRulesResponse getNotificationRules(
            MGMTAPI$GetNotificationRulesRequest request) {
        var apiRequest =
                NOTIFICATIONS$GetNotificationRulesRequest.getDefaultInstance();
        NOTIFICATIONS$GetNotificationRulesResponse response =
                notificationsClient.getNotificationRules(apiRequest);
        var builder =
                MGMTAPI$GetNotificationRulesResponse.newBuilder();
        for (NOTIFICATIONSDATAMODEL$NotificationRule rule : response.getRuleList()) {
            builder.addRule(ProtoConverter.notificationRuleToApi(rule));
        }
        return builder.build();
    }

    /**
     * Replaces the rule the service identifies from the converted message; returns an empty
     * response.
     */
    @Override
    public MGMTAPI$SetNotificationRuleResponse setNotificationRule(
            MGMTAPI$SetNotificationRuleRequest request) {
        NOTIFICATIONSDATAMODEL$NotificationRule rule
                = ProtoConverter.notificationRuleFromApi(request.getRule());
        var apiRequest = NOTIFICATIONS$SetNotificationRuleRequest.newBuilder()
                .setRuleToSet(rule).build();
        notificationsClient.setNotificationRule(apiRequest);
        return MGMTAPI$SetNotificationRuleResponse.getDefaultInstance();
    }

    /**
     * A duration is required and must be 0 seconds or more; 0 is accepted. The alert id and entity
     * qualifiers are forwarded only when given.
     */
    @Override
    public MGMTAPI$SilenceAlertResponse silenceAlert(
            MGMTAPI$SilenceAlertRequest request) throws ErrorResponseException {
        if(!request.hasSilenceForS() || request.getSilenceForS() < 0) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Silence duration must be given");
        }
        var builder =
                AUTOMATION$SilenceAlertRequest.newBuilder()
                .setSilenceForS(request.getSilenceForS());
        if (request.hasAlertIdentifier()) {
            builder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
        }
        if (request.hasQualifiers()) {
            builder.setEntity(
                    ProtoConverter.convertFromApi(request.getQualifiers()));
        }
        AUTOMATION$SilenceAlertRequest apiRequest = builder.build();
        automationClient.silenceAlert(apiRequest);
        return MGMTAPI$SilenceAlertResponse.getDefaultInstance();
    }

    /**
     * Sends the same silence request as silenceAlert but without any duration, and returns an
     * empty response.
     */
    @Override
    public MGMTAPI$AcknowledgeAlertResponse acknowledgeAlert(
            MGMTAPI$AcknowledgeAlertRequest request) {
        var builder =
                AUTOMATION$SilenceAlertRequest.newBuilder();
        if (request.hasAlertIdentifier()) {
            builder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
        }
        if (request.hasQualifiers()) {
            builder.setEntity(
                    ProtoConverter.convertFromApi(request.getQualifiers()));
        }
        AUTOMATION$SilenceAlertRequest apiRequest = builder.build();
        automationClient.silenceAlert(apiRequest);
        return MGMTAPI$AcknowledgeAlertResponse.getDefaultInstance();
    }

    /**
     * Keystore calls convert the request, forward it and then convert the reply or return an empty
     * response.
     */
    @Override
    public MGMTAPI$CreateNewUserKeystoreSlotResponse createNewUserKeystoreSlot(
            MGMTAPI$CreateNewUserKeystoreSlotRequest request) {
        KEYSTORE$CreateNewUserKeystoreSlotRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        KEYSTORE$CreateNewUserKeystoreSlotResponse response =
                keystoreClient.createNewUserKeystoreSlot(apiRequest);
        return ProtoConverter.convertToApi(response);
    }

    /**
     * Returns an empty response once the keystore service accepts the removal.
     */
    @Override
    public MGMTAPI$RemoveKeystoreSlotResponse removeKeystoreSlot(
            MGMTAPI$RemoveKeystoreSlotRequest request) {
        KEYSTORE$RemoveKeystoreSlotRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        keystoreClient.removeKeystoreSlot(apiRequest);
        return MGMTAPI$RemoveKeystoreSlotResponse.getDefaultInstance();
    }

    /**
     * Returns an empty response once the keystore service stores the key.
     */
    @Override
    public MGMTAPI$SetEncryptedVolumeKeyResponse setEncryptedVolumeKey(
            MGMTAPI$SetEncryptedVolumeKeyRequest request) {
        KEYSTORE$SetEncryptedVolumeKeyRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        keystoreClient.setEncryptedVolumeKey(apiRequest);
        return MGMTAPI$SetEncryptedVolumeKeyResponse.getDefaultInstance();
    }

    /**
     * Returns an empty response once the keystore service unlocks the slot.
     */
    @Override
    public MGMTAPI$UnlockMasterKeystoreSlotResponse unlockMasterKeystoreSlot(
            MGMTAPI$UnlockMasterKeystoreSlotRequest request) {
        KEYSTORE$UnlockMasterKeystoreSlotRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        keystoreClient.unlockMasterKeystoreSlot(apiRequest);
        return MGMTAPI$UnlockMasterKeystoreSlotResponse.getDefaultInstance();
    }

    /**
     * Returns the converted reply of the keystore service.
     */
    @Override
    public MGMTAPI$CreateMasterKeystoreSlotResponse createMasterKeystoreSlot(
            MGMTAPI$CreateMasterKeystoreSlotRequest request) {
        KEYSTORE$CreateMasterKeystoreSlotRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        KEYSTORE$CreateMasterKeystoreSlotResponse response =
                keystoreClient.createMasterKeystoreSlot(apiRequest);
        return ProtoConverter.convertToApi(response);
    }

    /**
     * Returns the converted default slot parameters.
     */
    @Override
    public MGMTAPI$GetDefaultKeyStoreSlotParamsResponse getDefaultKeyStoreSlotParams(
            MGMTAPI$GetDefaultKeyStoreSlotParamsRequest request) {
        KEYSTORE$GetDefaultKeyStoreSlotParamsRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        KEYSTORE$GetDefaultKeyStoreSlotParamsResponse response =
                keystoreClient.getDefaultKeyStoreSlotParams(apiRequest);
        return ProtoConverter.convertToApi(response);
    }

    /**
     * Returns the converted slot data from the keystore service.
     */
    @Override
    public MGMTAPI$GetKeyStoreSlotWithoutHashResponse getKeyStoreSlotWithoutHash(
            MGMTAPI$GetKeyStoreSlotWithoutHashRequest request) {
        KEYSTORE$GetKeyStoreSlotWithoutHashRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        KEYSTORE$GetKeyStoreSlotWithoutHashResponse response =
                keystoreClient.getKeyStoreSlotWithoutHash(apiRequest);
        return ProtoConverter.convertToApi(response);
    }

    /**
     * Returns the converted data for adding a key slot.
     */
    @Override
    public MGMTAPI$GetAddKeySlotDataResponse getAddKeySlotData(
            MGMTAPI$GetAddKeySlotDataRequest request) {
        KEYSTORE$GetAddKeySlotDataRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        KEYSTORE$GetAddKeySlotDataResponse response =
                keystoreClient.getAddKeySlotData(apiRequest);
        return ProtoConverter.convertToApi(response);
    }

    /**
     * Calls the plural getEncryptedVolumeKeys service method.
     */
    @Override
    public MGMTAPI$GetEncryptedVolumeKeyResponse getEncryptedVolumeKey(
            MGMTAPI$GetEncryptedVolumeKeyRequest request) {
        KEYSTORE$GetEncryptedVolumeKeyRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        KEYSTORE$GetEncryptedVolumeKeyResponse response =
                keystoreClient.getEncryptedVolumeKeys(apiRequest);
        return ProtoConverter.convertToApi(response);
    }

    /**
     * Returns the converted encryption status.
     */
    @Override
    public MGMTAPI$GetEncryptStatusResponse getEncryptStatusRequest(MGMTAPI$GetEncryptStatusRequest request) {
        KEYSTORE$GetEncryptStatusRequest apiRequest =
                ProtoConverter.convertFromApi(request);
        KEYSTORE$GetEncryptStatusResponse response =
                keystoreClient.getEncryptStatus(apiRequest);
        return ProtoConverter.convertToApi(response);
    }

    /**
     * Fetches a file's metadata dump from the volume's management service, then the stripe
     * metadata dump from every device replica of each stripe in the file's layout. Output is
     * capped by segmentDumpSizeLimit: once the collected bytes exceed it, the response ends early
     * and records the segment offset and stripe index reached, so a caller can resume there.
     * Device failures become text entries in the stripe dump list instead of errors.
     */
    @Override
    public MGMTAPI$GetFileMetadataDumpResponse getFileMetadataDump(MGMTAPI$GetFileMetadataDumpRequest request) {
        Preconditions.checkArgument(!request.getVolumeUuidBytes().isEmpty(), "request is missing volume UUID");
        Preconditions.checkArgument(!request.getFileBytes().isEmpty() || request.getFileId() > 0,
                "request is missing file ID or path");

        // The management client is addressed by the volume prefix plus the volume UUID, with
        // interactive retries.
        MRCMANAGEMENTServiceClient rpcMgmtClient =
                channelStore.createManagementClientAt(RECOVERY_SCOPE_PREFIX + request.getVolumeUuid(),
                        RetryOptions$RetryBehavior.INTERACTIVE);
        MRCMANAGEMENT$GetFileMetadataDumpRequest$Builder dumpRequestBuilder =
                MRCMANAGEMENT$GetFileMetadataDumpRequest.newBuilder()
                        .setVolumeUuidBytes(request.getVolumeUuidBytes());
        // A file id above 0 takes precedence over the path.
        if (request.getFileId() > 0) {
            dumpRequestBuilder.setFileId(request.getFileId());
        } else {
            assert !request.getFileBytes().isEmpty();
            dumpRequestBuilder.setFilePathBytes(request.getFileBytes());
        }
        MRCMANAGEMENT$FileMetadataDump fileMetadataDump =
                rpcMgmtClient.getFileMetadataDump(dumpRequestBuilder.build()).getFileMetadataDump();
        MGMTAPI$GetFileMetadataDumpResponse$Builder responseBuilder =
                MGMTAPI$GetFileMetadataDumpResponse.newBuilder()
                        .setFileMetadataDump(ProtoConverter.convertToApi(fileMetadataDump));

        // The layout comes from the structured metadata when present, else from its deprecated
        // text form; a parse failure is reported as a message, and the empty default layout then
        // ends the call.
        MRCDATAMODEL$FileLayout layout = MRCDATAMODEL$FileLayout.getDefaultInstance();
        if (fileMetadataDump.hasDynamicFileMetadata()) {
            layout = fileMetadataDump.getDynamicFileMetadata().getFileLayout();
        } else if (!fileMetadataDump.getOBSOLETEDynamicFileMetadataBytes().isEmpty()) {
            try {
                layout =
                    TextFormat
                        .parse(fileMetadataDump.getOBSOLETEDynamicFileMetadata(), MRCDATAMODEL$DynamicFileMetadata.class)
                        .getFileLayout();
            } catch (IOException e) {
                String message = String.format("segment dump for file %s could not be retrieved: %s",
                        fileMetadataDump.getFilePath(), e);
                Logging.logMessage(Logging.LEVEL_INFO, this, message);
                responseBuilder.addStripeMetadataDump(message);
            }
        }
        // Without segments there is nothing to fetch from devices.
        if (layout.getSegmentList().isEmpty()) {
            return responseBuilder.build();
        }

        assert !request.getVolumeUuidBytes().isEmpty() : "invalid request " + request;
        assert fileMetadataDump.getFileId() > 0 : "incomplete metadata dump result " + fileMetadataDump;

        STORAGESERVICEMANAGEMENT$GetStripeMetadataDumpRequest$Builder stripeMetadataRequest =
                STORAGESERVICEMANAGEMENT$GetStripeMetadataDumpRequest.newBuilder()
                        .setVolumeUuidBytes(request.getVolumeUuidBytes()).setFileId(fileMetadataDump.getFileId());
        // The object block flag is set only when true and left unset otherwise.
        if (request.getIncludeObjectDumps()) {
            stripeMetadataRequest.setIncludeObjectBlockDumps(request.getIncludeObjectDumps());
        }
        // Running total of stripe dump bytes across all segments, stripes and devices of this
        // call.
        long segmentDumpSize = 0;
        for (MRCDATAMODEL$Segment segment : layout.getSegmentList()) {
            long segmentOffset = segment.getStartOffset();
            // Segment offset and stripe number filters from the request narrow the walk; the one
            // request builder is updated in place for each segment, stripe and device.
            if (request.hasSegmentStartOffset() && request.getSegmentStartOffset() != segmentOffset) {
                continue;
            }
            stripeMetadataRequest.setSegmentStartOffset(segmentOffset);
            List<MRCDATAMODEL$ReplicaSet> stripes = segment.getStripeList();
            for (int i = 0; i < stripes.size(); i++) {
                if (request.hasStripeNumber() && i != request.getStripeNumber()) {
                    continue;
                }
                stripeMetadataRequest.setStripeNumber(i);
                MRCDATAMODEL$ReplicaSet stripe = stripes.get(i);
                // Every replica device of the stripe is asked in turn.
                for (long deviceId : stripe.getDeviceIdList()) {
                    stripeMetadataRequest.setDeviceId(deviceId);
                    try {
                        ByteString metaData = clientCache
                                .createManagementClientForId(deviceId, RetryOptions$RetryBehavior.INTERACTIVE)
                                .getStripeMetadataDump(stripeMetadataRequest.build())
                                .getStripeMetadataDumpBytes();
                        if (!metaData.isEmpty()) {
                            responseBuilder.addStripeMetadataDumpBytes(metaData);
                            segmentDumpSize += metaData.size();
                        }

                        // The check runs after adding, so a response can exceed the limit by up to
                        // one dump. Example with the 10 MiB limit and 4 MiB dumps: after the third
                        // dump the total is 12 MiB, so the call returns with that segment offset
                        // and stripe recorded.
                        if (segmentDumpSize > segmentDumpSizeLimit.get()) {
                            responseBuilder.setLastSegmentStartOffset(segmentOffset);
                            responseBuilder.setLastStripeNumber(i);
                            return responseBuilder.build();
                        }
                    } catch (Exception failure) {
                        // Non-RPC exceptions leave through rpcFailure; RPC failures are logged and
                        // added as a message, and the walk goes on with the next device.
                        IOException e = rpcFailure(failure);
                        String message = String.format(
                                "segment dump for file %s (file id:%d, segment offset: %s, stripe: %s, device id: %s) could not be retrieved: %s",
                                fileMetadataDump.getFilePath(), fileMetadataDump.getFileId(), segmentOffset, i, deviceId,
                                e);
                        Logging.logMessage(Logging.LEVEL_INFO, this, message);
                        responseBuilder.addStripeMetadataDump(message);
                    }
                }

            }
        }
        return responseBuilder.build();
    }

    /**
     * Splits the global file id into volume UUID and volume-local file id, then asks that volume's
     * management service for the path. The path is set only when the service found one, so an
     * unresolvable id returns just the volume UUID.
     */
    @Override
    public MGMTAPI$ResolveGlobalFileIdResponse resolveGlobalFileId(MGMTAPI$ResolveGlobalFileIdRequest request) {
        GlobalFileIdBytes globalFileId = new GlobalFileIdBytes(request.getGlobalFileIdBytes());
        ByteString volumeUuidBytes = globalFileId.getVolumeUuidBytes();
        long volumeLocalId = globalFileId.getLocalFileId();
        // The client is addressed through the volume's maintenance endpoint and retries once per
        // target.
        MRCMANAGEMENTServiceClient rpcMRCClient =
                channelStore.createManagementClientAt(
                        new MaintenanceEndpoint(globalFileId.getVolumeUuidBytes().toStringUtf8()).getAddress(),
                        RetryOptions$RetryBehavior.ONCE_PER_TARGET);
        MRCMANAGEMENT$ResolveFilePathResponse result =
                rpcMRCClient.resolveFilePath(MRCMANAGEMENT$ResolveFilePathRequest.newBuilder()
                        .setVolumeUuidBytes(volumeUuidBytes).setFileId(volumeLocalId).build());
        MGMTAPI$ResolveGlobalFileIdResponse$Builder responseBuilder =
                MGMTAPI$ResolveGlobalFileIdResponse.newBuilder()
                        .setVolumeUuidBytes(globalFileId.getVolumeUuidBytes());
        if (result.hasFile()) {
            responseBuilder.setFileBytes(result.getFileBytes());
        }
        return responseBuilder.build();
    }

    /**
     * No request field is forwarded; start, result and cancel all send default requests.
     */
    @Override
    public MGMTAPI$StartNetworkTestResponse startNetworkTest(MGMTAPI$StartNetworkTestRequest req) {
        networkTestClient.startNetworkTest(NETWORKTESTMGMT$StartNetworkTestRequest.getDefaultInstance());
        return MGMTAPI$StartNetworkTestResponse.getDefaultInstance();
    }

    /**
     * Converts the network test result reply to API form.
     */
    @Override
    public MGMTAPI$GetNetworkTestResultResponse getNetworkTestResult(MGMTAPI$GetNetworkTestResultRequest req) {
        return ProtoConverter.convertToApi(
                networkTestClient.getNetworkTestResult(NETWORKTESTMGMT$GetNetworkTestResultRequest.getDefaultInstance()));
    }

    /**
     * Sends a default cancel request and returns an empty response.
     */
    @Override
    public MGMTAPI$CancelNetworkTestResponse cancelNetworkTest(MGMTAPI$CancelNetworkTestRequest req) {
        networkTestClient.cancelNetworkTest(NETWORKTESTMGMT$CancelNetworkTestRequest.getDefaultInstance());
        return MGMTAPI$CancelNetworkTestResponse.getDefaultInstance();
    }

    /**
     * Reads the cluster UUID metric and returns the first text value of the first map entry, or
     * null when the metric or its text is missing.
     */
    @SuppressWarnings("unused")
    private String getClusterUuid() {
        String clusterUuid = null;
        Map<String, SystemMetric> clusterUuidMap = getSystemMetric(UIMetrics.ServiceMetric.CLUSTER_UUID.getValue(), null);
        if (clusterUuidMap != null && !clusterUuidMap.isEmpty()) {
            SystemMetric clusterUuidMetric = clusterUuidMap.values().iterator().next();
            if (clusterUuidMetric.textValues != null && !clusterUuidMetric.textValues.isEmpty()) {
                clusterUuid = clusterUuidMetric.textValues.iterator().next();
            }
        }
        return clusterUuid;
    }

    /**
     * Lists every tag the registry knows; no request field is used.
     */
    @Override
    public MGMTAPI$GetDeviceTagsResponse getDeviceTags(MGMTAPI$GetDeviceTagsRequest request) {
        DIRREGISTRY$GetDeviceTagsResponse tags =
                registryClient.getDeviceTags(DIRREGISTRY$GetDeviceTagsRequest.getDefaultInstance());

        return MGMTAPI$GetDeviceTagsResponse.newBuilder().addAllTag(tags.getTagList()).build();
    }

    /**
     * Converts the request and forwards it to the user service; the reply is not read.
     */
    @Override
    public void importAccessKeys(MGMTAPI$ImportAccessKeysRequest request) {
        userManagementClient.importAccessKeyCredentials(ProtoConverter.convertFromApi(request));
    }

    /**
     * Converts the request and reply in both directions without changes.
     */
    @Override
    public MGMTAPI$GetMasterKeystoreSlotsResponse getMasterKeystoreSlots(
            MGMTAPI$GetMasterKeystoreSlotsRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getMasterKeystoreSlots(ProtoConverter.convertFromApi(request)));
    }

    /**
     * Returns an empty response once the keystore service removes the slot.
     */
    @Override
    public MGMTAPI$RemoveMasterKeystoreSlotResponse removeMasterKeystoreSlot(
            MGMTAPI$RemoveMasterKeystoreSlotRequest request) {
        keystoreClient.removeMasterKeystoreSlot(ProtoConverter.convertFromApi(request));
        return MGMTAPI$RemoveMasterKeystoreSlotResponse.getDefaultInstance();
    }

    /**
     * Creates a file cube query over the given tenants and volumes, sorted and deduplicated
     * through TreeSet, registers it to get an id, then runs it. The id is returned for
     * getQueryProgress and cancelQuery; empty restriction lists become empty sets.
     */
    @Override
    public MGMTAPI$AnalyzeVolumesResponse analyzeVolumes(MGMTAPI$AnalyzeVolumesRequest request)
            throws PBRPCException {
        FileCubeQuery cubeQuery =
                new FileCubeQuery(channelFactory, queryQueue, new TreeSet<>(request.getRestrictToTenantsList()),
                        new TreeSet<>(request.getRestrictToVolumesList()));

        // Registration comes before runQuery so that the id exists as soon as the query starts.
        String queryId = QueryRegistry.getInstance().registerQuery(cubeQuery);

        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting new analyze volumes query for user %s (%s)",
                RpcControl.getDelegationForThread().getUsername(), queryId);

        cubeQuery.runQuery();
        MGMTAPI$AnalyzeVolumesResponse$Builder response =
                MGMTAPI$AnalyzeVolumesResponse.newBuilder().setQueryId(queryId);
        return response.build();
    }

    /**
     * Needs at least one selected property. The query is registered before it is configured, so a
     * configuration error unregisters it again and is rethrown as PBRPCException. Returns the id
     * to poll.
     */
    @Override
    @SneakyThrows
    public MGMTAPI$QueryFilesResponse queryFiles(MGMTAPI$QueryFilesRequest request) {
        if (request.getSelectPropertyList().isEmpty()) {
            throw new PBRPCException(RpcChecks.error("Please select at least one file metadata property"));
        }

        FilesQuery filesQuery = new FilesQuery(channelFactory, queryQueue, request.getIterateAll());

        String queryId = QueryRegistry.getInstance().registerQuery(filesQuery);

        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting new files query for user %s (%s)",
                RpcControl.getDelegationForThread().getUsername(), queryId);
        // Configuration checks the query, selected and group-by properties before anything runs.
        try {
            filesQuery.configure(request.getQuery(), request.getSelectPropertyList(), request.getGroupByPropertyList());
        } catch (ErrorResponseException e) {
            QueryRegistry.getInstance().unregisterQuery((QueryRun) filesQuery);
            throw new PBRPCException(e);
        }

        filesQuery.runQuery();

        MGMTAPI$QueryFilesResponse$Builder response = MGMTAPI$QueryFilesResponse.newBuilder().setQueryId(queryId);
        return response.build();
    }

    /**
     * Reports status, counters and current result rows of a registered query. A query that has an
     * error throws and stays registered. Once the query has finished, done or cancelled, it is
     * unregistered in this same call, so the rows returned here are the last ones available and a
     * later call reports not found.
     */
    @Override
    @SneakyThrows
    public MGMTAPI$GetQueryProgressResponse getQueryProgress(MGMTAPI$GetQueryProgressRequest request) {
        BaseQuery activeQuery = QueryRegistry.getInstance().getQuery(request.getQueryId());
        if (activeQuery == null) {
            throw new PBRPCException(RpcChecks.notFound("Query " + request.getQueryId() + " not found. Wrong API service?"));
        }

        MGMTAPI$GetQueryProgressResponse$Builder response = MGMTAPI$GetQueryProgressResponse.newBuilder();
        // Any error ends the call before status or rows are built.
        if (activeQuery.getAnyError() != null) {
            throw new PBRPCException(RpcChecks.error("Aborting query with error: " + activeQuery.getAnyError()));
        }

        final boolean done = activeQuery.isFinished();
        final boolean canceled = activeQuery.isCancelled();
        // CANCELLED is reported only once the query has finished; a query cancelled but not yet
        // finished shows as RUNNING.
        response.setQueryStatus(
                done ? (canceled ? MGMTAPI$GetQueryProgressResponse$Status.CANCELLED
                                : MGMTAPI$GetQueryProgressResponse$Status.DONE)
                        : MGMTAPI$GetQueryProgressResponse$Status.RUNNING);

        response.setItemsTotal(activeQuery.getItemsTotal()).setItemsProcessed(activeQuery.getItemsProcessed())
                .setVolumesTotal(activeQuery.getVolumesTotal()).setVolumesDone(activeQuery.getVolumesDone()).build();

        List<AGGREGATES$TableRow> tableRows = activeQuery.getResultRows();
        if (tableRows != null) {
            for (AGGREGATES$TableRow r : tableRows) {
                MGMTAPI$TableResultRow$Builder converted = MGMTAPI$TableResultRow.newBuilder();
                // Each column is decoded as UTF-8 text.
                for (ByteString b : r.getColumnList()) {
                    converted.addColumn(b.toStringUtf8());
                }
                response.addResultRow(converted);
            }
        }

        // The deregistration log line records the final status and processed/total counts.
        if (done) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Deregistering query for user %s (%s) %s %d/%d",
                    RpcControl.getDelegationForThread().getUsername(), request.getQueryId(),
                    response.getQueryStatus(), response.getItemsProcessed(), response.getItemsTotal());
            QueryRegistry.getInstance().unregisterQuery((QueryRun) activeQuery);
        }

        return response.build();
    }

    /**
     * Asks the query to cancel but leaves it registered, so its final state can still be read
     * through getQueryProgress, which unregisters it once finished.
     */
    @Override
    public MGMTAPI$CancelQueryResponse cancelQuery(MGMTAPI$CancelQueryRequest request) throws PBRPCException {
        QueryRun activeQuery = QueryRegistry.getInstance().getQuery(request.getQueryId());
        if (activeQuery == null) {
            throw new PBRPCException(RpcChecks.notFound("Query " + request.getQueryId() + " not found. Wrong API service?"));
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Canceling query of user %s (%s)",
                RpcControl.getDelegationForThread().getUsername(), request.getQueryId());

        activeQuery.cancel();

        return MGMTAPI$CancelQueryResponse.getDefaultInstance();
    }

    /**
     * Returns only the HTML text of the analyze report for the volume and task.
     */
    @Override
    public MGMTAPI$GetAnalyzeReportsResponse getAnalyzeReports(MGMTAPI$GetAnalyzeReportsRequest request) {
        MAINTENANCEAPI$GetAnalyzeReportsResponse response = maintenanceApiClient.getAnalyzeReports(
                MAINTENANCEAPI$GetAnalyzeReportsRequest.newBuilder()
                        .setVolumeUuid(request.getVolumeUuid())
                        .setTaskId(request.getTaskId())
                        .build());
        return MGMTAPI$GetAnalyzeReportsResponse.newBuilder()
                .setReportString(response.getAnalyzeVolumeReport().getReportFileHtml())
                .build();
    }

    /**
     * Converts the request and the health manager reply in both directions without changes.
     */
    @Override
    public MGMTAPI$GetDeviceGroupsResponse getDeviceGroups(MGMTAPI$GetDeviceGroupsRequest request) {
        return ProtoConverter.convertToApi(healthManagerClient.getDeviceGroups(ProtoConverter.convertFromApi(request)));
    }

    /**
     * Reports the current thread's delegated user with groups, primary group, tenants and the
     * first of the user's roles. User id and user name are both set to the delegated user name; a
     * user without a stored configuration throws IOException.
     */
    @Override
    public MGMTAPI$WhoAmIResponse whoAmI(MGMTAPI$WhoAmIRequest request) throws IOException {
        RPC$UserCredentials userInfo = RpcControl.getDelegationForThread();

        USERMGMT$GetUsersRequest userRequest = USERMGMT$GetUsersRequest.newBuilder().addUserId(userInfo.getUsername()).build();

        USERMGMT$GetUsersResponse userResponse = userManagementClient.getUsers(userRequest);
        if (userResponse.getUserConfigurationCount() == 0) {
            throw new IOException("No user configuration found for user " + userInfo.getUsername());
        }
        USERDATAMODEL$UserConfiguration userConfig = userResponse.getUserConfiguration(0);

        MGMTAPI$WhoAmIResponse$Builder builder =
                MGMTAPI$WhoAmIResponse.newBuilder().setUserId(userInfo.getUsername()).setUserName(userInfo.getUsername());

        if (userConfig.getGroupCount() > 0) {
            builder.addAllGroup(userConfig.getGroupList());
        }
        if (userConfig.hasPrimaryGroup()) {
            builder.setPrimaryGroup(userConfig.getPrimaryGroup());
        }

        // Only the first role is reported, by its enum name.
        if (userConfig.getRoleCount() > 0) {
            builder.setManagementRole(userConfig.getRole(0).name());
        }

        if (userConfig.getMemberOfTenantIdCount() > 0) {
            builder.addAllMemberOfTenant(userConfig.getMemberOfTenantIdList());
        }

        if (userConfig.getAdminOfTenantIdCount() > 0) {
            builder.addAllAdminOfTenant(userConfig.getAdminOfTenantIdList());
        }

        return builder.build();
    }

    /**
     * Returns the factory given to the constructor.
     */
    @Override
    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }
}
