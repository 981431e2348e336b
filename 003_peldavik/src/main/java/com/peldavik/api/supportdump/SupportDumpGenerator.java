/*
 * Builds a support archive for one run: each write method calls one backend service client or the
 * management session, formats the reply and stores it as a named entry, then records a per-section
 * outcome in the shared support log. generate drives the whole run in a fixed order: it opens the
 * archive, sets RPC delegation for the calling thread, writes every section, hands per-service
 * dumps to a thread pool, then closes the archive and either uploads or deletes it. A failing
 * section is caught inside its own write method and logged, so later sections still run. Only the
 * service listing, the thread-pool wait or a throw outside those guards marks the whole dump as
 * failed.
 */
package com.peldavik.api.supportdump;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.api.ExportableLabelsFilter;
import com.peldavik.api.ManagementSession;
import com.peldavik.api.archive.ArchiveDirectory;
import com.peldavik.api.archive.ArchiveEntry;
import com.peldavik.common.license.LicenseDecoder;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATION$ActiveAlert;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsRequest;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsResponse;
import com.peldavik.proto.AUTOMATION$GetRulesRequest;
import com.peldavik.proto.AUTOMATION$GetRulesResponse;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$ListCertificatesRequest;
import com.peldavik.proto.CERTIFICATE$ListCertificatesResponse;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsRequest;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsResponse;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogRequest;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogResponse;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGER$DeviceGroup;
import com.peldavik.proto.HEALTHMANAGER$GetDeviceGroupsRequest;
import com.peldavik.proto.HEALTHMANAGER$GetDeviceGroupsResponse;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerSupportDataRequest;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerSupportDataResponse;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.LABEL$GetLabelsRequest;
import com.peldavik.proto.LABEL$GetLabelsResponse;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.LABEL$Label$Namespace;
import com.peldavik.proto.LICENSE$LicenseDetails;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesRequest;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesResponse;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MGMTAPI$ConfigurationType;
import com.peldavik.proto.MGMTAPI$ConsumingEntity;
import com.peldavik.proto.MGMTAPI$ConsumingEntity$Type;
import com.peldavik.proto.MGMTAPI$FailureDomainConfiguration;
import com.peldavik.proto.MGMTAPI$GetConfigurationResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$GetQuotaRequest;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesRequest;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesResponse;
import com.peldavik.proto.MGMTAPI$PolicyRule;
import com.peldavik.proto.MGMTAPI$Quota;
import com.peldavik.proto.MGMTAPI$QuotaPoolConfiguration;
import com.peldavik.proto.MGMTAPI$RuleConfiguration;
import com.peldavik.proto.MGMTAPI$TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI$UnformattedDevice;
import com.peldavik.proto.MGMTAPI$UserConfiguration;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.util.DurationFormat;
import com.peldavik.util.IndentingAppendable;
import com.peldavik.util.ProtoPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Callable is implemented raw, so an instance can be handed to an executor and its result read as
 * the Integer that generate returns.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SupportDumpGenerator extends SupportDumpTask implements Callable {
  // Each section name is used twice: as the entry name opened in the archive and as the module
  // name in the support log. Renaming one therefore changes both the archive layout and the log
  // text.
  static final String SECTION_RELEASE = "RELEASE";
  static final String SECTION_VOLUMES = "VOLUMES";
  static final String SECTION_SERVICES = "SERVICES";
  static final String SECTION_DEVICES = "DEVICES";
  static final String SECTION_TASKS = "TASKS";
  static final String SECTION_AUDIT_LOG = "AUDIT_LOG";
  static final String SECTION_ALERTS = "ALERTS";
  static final String SECTION_RULES = "RULES";
  static final String SECTION_UNFORMATTED_DEVICES = "UNFORMATTED_DEVICES";
  static final String SECTION_LABELS = "LABELS";
  static final String SECTION_HEALTHMANAGER = "HEALTHMANAGER";
  static final String SECTION_DEVICE_GROUPS = "DEVICE_GROUPS";
  static final String SECTION_SYSTEM_CONFIGURATION = "SYSTEM_CONFIGURATION";
  static final String SECTION_RULE_CONFIGURATION = "RULE_CONFIGURATION";
  static final String SECTION_FAILURE_DOMAINS = "FAILURE_DOMAINS";
  static final String SECTION_TENANTS = "TENANTS";
  static final String SECTION_USERS = "USERS";
  static final String SECTION_QUOTA_POOLS = "QUOTA_POOLS";
  static final String SECTION_POLICY_RULES = "POLICY_RULES";
  static final String SECTION_LICENSE_KEY_ID = "LICENSE_KEY_ID";
  static final String SECTION_LICENSE_KEY_DETAILS = "LICENSE_KEY_DETAILS";
  static final String SECTION_CERTIFICATE_RESTRICTIONS = "CERTIFICATE_RESTRICTIONS";
  static final String SECTION_ACCOUNTING = "ACCOUNTING";

  // Sets the fixed number of worker threads in writeServiceModules, read once each time that
  // method runs; the default is 10.
  private static final IntegerConstant THREAD_POOL_SIZE = new IntegerConstant(
      "api.supportData.threadPoolSize", 10);

  // Sets how long writeServiceModules waits in total for all submitted per-service dumps before it
  // stops them and fails the run; the default is one hour.
  static final TimeConstant HTTP_TIMEOUT = new TimeConstant("api.supportData.httpTimeoutAllPages",
      1L, TimeUnit.HOURS);

  // Maximum number of client services collected into a support dump.
  static final IntegerConstant MAX_CLIENTS = new IntegerConstant("api.supportData.maxClients", 100);

  // Every service client and the session below is used from the thread that runs generate; only
  // the log and archive are passed on to the pool threads.
  private final ManagementSession managementSession;
  private final RPC$UserCredentials credentials;
  private final DIRREGISTRYServiceClient registryClient;
  private final DIRVOLUMESServiceClient volumesClient;
  private final HEALTHMANAGERServiceClient healthManagerClient;
  private final CONFIGURATIONServiceClient configurationClient;
  private final AUTOMATIONServiceClient automationClient;
  private final CERTIFICATEServiceClient certificateClient;
  private final MAINTENANCEAPIServiceClient maintenanceClient;
  // Decides which system-namespace labels reach the LABELS entry; only its output is written.
  private final ExportableLabelsFilter labelsFilter;
  // Passed to DumpUploader together with the dump file once a run succeeds.
  private final String uploadName;
  // When null, generate still builds the archive but uploadDump skips the upload and returns null.
  private final Integer uploadId;
  // Used both to locate the dump file through DumpFiles and as the start point for the elapsed
  // time in logCompletion, so it must match the value used when the file was named.
  final long startTime;

  // Only stores its arguments; no client is called and no file is touched until generate runs.
  SupportDumpGenerator(ManagementSession managementSession, RPC$UserCredentials credentials,
      DIRREGISTRYServiceClient registryClient, DIRVOLUMESServiceClient volumesClient,
      HEALTHMANAGERServiceClient healthManagerClient,
      CONFIGURATIONServiceClient configurationClient, AUTOMATIONServiceClient automationClient,
      CERTIFICATEServiceClient certificateClient, MAINTENANCEAPIServiceClient maintenanceClient,
      ExportableLabelsFilter labelsFilter, String uploadName, Integer uploadId, long startTime) {
    this.managementSession = managementSession;
    this.credentials = credentials;
    this.registryClient = registryClient;
    this.volumesClient = volumesClient;
    this.healthManagerClient = healthManagerClient;
    this.configurationClient = configurationClient;
    this.automationClient = automationClient;
    this.certificateClient = certificateClient;
    this.maintenanceClient = maintenanceClient;
    this.labelsFilter = labelsFilter;
    this.uploadName = uploadName;
    this.uploadId = uploadId;
    this.startTime = startTime;
  }

  // Package-private, like openArchive and createLogger, so a subclass in the same package can
  // supply another file, archive or log without changing generate.
  File dumpFileFor(long startTime) {
    return DumpFiles.getDumpFile(startTime);
  }

  DumpArchive openArchive(File tempfile) throws FileNotFoundException {
    return new FileDumpArchive(tempfile);
  }

  SupportDumpLog createLogger() {
    return new SupportDumpLog();
  }

  // Returns the upload result on success, and null when the archive cannot be opened, when the run
  // fails, or when uploadId is null. It is not re-entrant: it assigns the inherited log field and
  // sets delegation on the current thread.
  public Integer generate() {
    File dumpFile = dumpFileFor(startTime);
    // Deletion is only scheduled for JVM exit, so a successful dump stays on disk for the upload;
    // the failure path below deletes it at once.
    dumpFile.deleteOnExit();

    DumpArchive archive;
    try {
      archive = openArchive(dumpFile);
    } catch (FileNotFoundException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Could not initialize support dump zip file: %s", e);
      // Returns before the log is created or delegation is set, so the finally block below never
      // runs for this case.
      return null;
    }

    // Set to true only after every step in the try has finished, so any exception before that
    // point leads to the delete branch.
    boolean success = false;
    try {
      try (SupportDumpLog log = createLogger()) {
        // Publishes the log on the inherited field, which the write methods and the per-service
        // tasks use after this point.
        this.log = log;
        writeTicketId(archive, uploadId);
        // The credentials are set before any write that calls a service client. The finally block
        // clears them on every path that reaches it.
        RpcControl.setDelegationForThread(credentials);
        // Sections run one after another on this thread. Each write method catches its own
        // exceptions, so a failing backend only records an error for that section.
        writeReleaseInfo(archive);
        writeDevices(archive);
        writeVolumes(archive);
        writeTasks(archive);
        writeAlerts(archive);
        writeRules(archive);
        writeAuditLog(archive);
        writeAccounting(archive);
        writeLabels(archive);
        writeUnformattedDevices(archive);
        writeCertificateRestrictions(archive);
        writeSystemConfiguration(archive);
        writeRuleConfigurations(archive);
        writeFailureDomains(archive);
        writeTenants(archive);
        writeUsers(archive);
        writeQuotaPools(archive);
        writePolicyRules(archive);
        writeHealthManagerData(archive);
        writeDeviceGroups(archive);
        writeLicenseKeyId(archive);
        writeLicenseKeyDetails(archive);

        // This call has no guard of its own. If it fails, control jumps to the outer catch,
        // neither services section is written and the whole dump is deleted.
        DIRREGISTRY$GetServicesResponse services = registryClient
            .getServices(DIRREGISTRY$GetServicesRequest.getDefaultInstance());
        writeServices(archive, services);
        writeServiceModules(archive, services);
        // Set before logCompletion so that a failure to write the completion line cannot turn a
        // built dump into a failed one.
        success = true;
        logCompletion(log);
      }
    } catch (Exception e) {
      // Also catches the IllegalStateException that writeServiceModules throws on timeout or
      // interrupt, so those cases end with success still false.
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Support dump generation has failed due to: %s", e);
    } catch (Throwable t) {
      // Errors that are not Exceptions are logged at error level, and the run is still treated as
      // failed.
      Logging.logError(Logging.LEVEL_ERROR, this, t);
    } finally {
      // Runs after the try-with-resources has closed the log, so addLogsToZip sees the finished
      // log file.
      RpcControl.clearDelegationForThread();
      // The log file is added once logging has finished
      addLogsToZip(archive);
      try {
        // Only an UncheckedIOException from close is caught here; it downgrades a run that had
        // succeeded so the incomplete file is deleted instead of uploaded.
        archive.close();
      } catch (UncheckedIOException e) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Support dump generation has failed due to: %s", e);
        success = false;
      }
      // Removes the temporary log file only after its content has been copied into the archive.
      log.deleteLogFile();
    }

    Integer ticketId = null;
    if (success) {
      // The upload happens after the archive is closed, outside the try, so an upload problem
      // cannot reach the catch blocks above.
      ticketId = uploadDump(uploadId);
    } else {
      // Dump is broken -> delete it
      Logging.logMessage(Logging.LEVEL_INFO, this, "Deleting support data file on fail.");
      // Removes the broken file now rather than waiting for the deleteOnExit set earlier.
      dumpFile.delete();
    }

    return ticketId;
  }

  // The argument is only checked for null: a null value skips the upload. Otherwise the result of
  // DumpUploader.upload is returned.
  Integer uploadDump(Integer ticketId) {
    Integer uploadTicketId = null;
    if (ticketId != null) {
      File dumpFile = DumpFiles.getDumpFile(startTime);
      // Looks up the same file that generate wrote, through the same startTime.
      uploadTicketId = DumpUploader.upload(uploadName, dumpFile);
    }
    return uploadTicketId;
  }

  // Writes a fixed text block under RELEASE. No service is called, so only an archive error can
  // make this section fail.
  void writeReleaseInfo(DumpArchive archive) {
    String releaseInfo = "Release version: 3.25 (4fbbd59204)\nRelease date: 20250220";

    // The directory and entry are closed in reverse order when the block ends, including when the
    // write throws.
    try (ArchiveDirectory directory = archive.openDirectory();
        ArchiveEntry dirEntry = directory.openEntry(SECTION_RELEASE)) {
      dirEntry.write(releaseInfo.getBytes(Charsets.UTF_8));
      log.logModuleResult(7, this,
          SECTION_RELEASE, null);
    } catch (Exception e) {
      logModuleFailure(SECTION_RELEASE, e);
      log.logModuleResult(7, this,
          SECTION_RELEASE, errorText(e));
    }
  }

  // Sets the pattern every list section below follows. An empty reply writes no entry and only
  // logs an empty module. A reply with items writes one formatted block per item into a single
  // entry. An archive error is logged at error level with errorText, and a service error reaches
  // the outer catch and is logged at info level with the raw exception text.
  void writeDevices(DumpArchive archive) {
    try {
      // onlyAvailable is set to false explicitly, so the request does not restrict the list to
      // available devices.
      DIRREGISTRY$GetStorageDevicesResponse devices = registryClient
          .getStorageDevices(DIRREGISTRY$GetStorageDevicesRequest.newBuilder().setOnlyAvailable(false).build());
      // Checked before opening the directory, so an empty section leaves no entry in the archive.
      if (devices.getDeviceCount() == 0) {
        log.logEmptyModule(7, this, SECTION_DEVICES);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_DEVICES);) {
        for (DIRREGISTRY$StorageDeviceState device : devices.getDeviceList()) {
          // Items are written in the order the reply lists them; each becomes a "device { ... }"
          // block from formatMessage.
          dirEntry.write(formatMessage("device", device, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_DEVICES, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_DEVICES, e);
        log.logModuleResult(7, this, SECTION_DEVICES, errorText(e));
      }
    } catch (Exception e) {
      // Reached when the service call itself fails; no entry was opened, so the archive has
      // nothing for this section.
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing devices contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_DEVICES, e.toString());
    }
  }

  // Same flow as writeDevices, for the volume list from the volumes client with a default request.
  void writeVolumes(DumpArchive archive) {
    try {
      DIRVOLUMES$GetVolumesResponse volumes = volumesClient
          .getVolumes(DIRVOLUMES$GetVolumesRequest.getDefaultInstance());
      if (volumes.getVolumeCount() == 0) {
        log.logEmptyModule(7, this, SECTION_VOLUMES);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_VOLUMES)) {
        for (DIRVOLUMES$RegisteredVolume volume : volumes.getVolumeList()) {
          dirEntry.write(formatMessage("volume", volume, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_VOLUMES, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_VOLUMES, e);
        log.logModuleResult(7, this, SECTION_VOLUMES, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing volumes contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_VOLUMES, e.toString());
    }
  }

  // Same flow as writeDevices, for the persistent task states returned by the maintenance client.
  void writeTasks(DumpArchive archive) {
    try {
      MAINTENANCEAPI$DumpPersistentTaskStatesResponse tasks = maintenanceClient
          .dumpPersistentTaskStates(MAINTENANCEAPI$DumpPersistentTaskStatesRequest.getDefaultInstance());

      if (tasks.getPersistentTaskStateCount() == 0) {
        log.logEmptyModule(7, this, SECTION_TASKS);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_TASKS)) {
        for (MAINTENANCEDATAMODEL$PersistentTaskState task : tasks.getPersistentTaskStateList()) {
          dirEntry
              .write(formatMessage("persistent_task_state", task, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_TASKS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_TASKS, e);
        log.logModuleResult(7, this, SECTION_TASKS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing tasks contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_TASKS, e.toString());
    }
  }

  // Takes the listing generate already fetched, so it has no service call and no outer catch; only
  // archive errors are handled here.
  void writeServices(DumpArchive archive, DIRREGISTRY$GetServicesResponse services) {
    if (services.getServiceCount() == 0) {
      log.logEmptyModule(7, this, SECTION_SERVICES);
      return;
    }
    try (ArchiveDirectory directory = archive.openDirectory();
        ArchiveEntry dirEntry = directory.openEntry(SECTION_SERVICES)) {
      for (DIRREGISTRY$ServiceDescription service : services.getServiceList()) {
        dirEntry.write(formatMessage("service", service, false).getBytes(Charsets.UTF_8));
      }
      log.logModuleResult(7, this, SECTION_SERVICES, null);
    } catch (Exception e) {
      logModuleFailure(SECTION_SERVICES, e);
      log.logModuleResult(7, this, SECTION_SERVICES, errorText(e));
    }
  }

  // Same flow as writeDevices. The active alerts are read from the reply's rule list and each is
  // written as a "rule" block.
  void writeAlerts(DumpArchive archive) {
    try {
      AUTOMATION$GetActiveAlertsResponse alerts = automationClient
          .getActiveAlerts(AUTOMATION$GetActiveAlertsRequest.getDefaultInstance());
      if (alerts.getRuleCount() == 0) {
        log.logEmptyModule(7, this, SECTION_ALERTS);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_ALERTS)) {
        for (AUTOMATION$ActiveAlert alert : alerts.getRuleList()) {
          dirEntry.write(formatMessage("rule", alert, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_ALERTS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_ALERTS, e);
        log.logModuleResult(7, this, SECTION_ALERTS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing alerts contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_ALERTS, e.toString());
    }
  }

  // Same flow as writeAlerts, for the rule descriptors from the automation client; both sections
  // use the block name "rule".
  void writeRules(DumpArchive archive) {
    try {
      AUTOMATION$GetRulesResponse rules = automationClient
          .getRules(AUTOMATION$GetRulesRequest.getDefaultInstance());
      if (rules.getRuleCount() == 0) {
        log.logEmptyModule(7, this, SECTION_RULES);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_RULES)) {
        for (AUTOMATION$RuleDescriptor rule : rules.getRuleList()) {
          dirEntry.write(formatMessage("rule", rule, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_RULES, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_RULES, e);
        log.logModuleResult(7, this, SECTION_RULES, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing rules contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_RULES, e.toString());
    }
  }

  // Same flow as writeDevices, with the request capped at 500 audit events, so a longer log is cut
  // to what the registry returns for that limit.
  void writeAuditLog(DumpArchive archive) {
    try {
      DIRREGISTRY$GetAuditLogResponse audits = registryClient.getAuditLog(
          DIRREGISTRY$GetAuditLogRequest.newBuilder().setLogsLimit(500)
              .build());
      if (audits.getAuditEventCount() == 0) {
        log.logEmptyModule(7, this, SECTION_AUDIT_LOG);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_AUDIT_LOG)) {
        for (DIRDATAMODEL$AuditEvent audit : audits.getAuditEventList()) {
          dirEntry.write(formatMessage("audit_event", audit, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_AUDIT_LOG, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_AUDIT_LOG, e);
        log.logModuleResult(7, this, SECTION_AUDIT_LOG, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing audit log contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_AUDIT_LOG, e.toString());
    }
  }

  // Labels are fetched through the filter instead of a service client, so only what it marks as
  // exportable for the SYSTEM namespace is written.
  void writeLabels(DumpArchive archive) {
    try {
      LABEL$GetLabelsRequest getLabelsRequest = LABEL$GetLabelsRequest.newBuilder()
          .setNamespace(LABEL$Label$Namespace.SYSTEM).build();
      Collection<LABEL$Label> filteredLabels = labelsFilter.getExportableLabels(getLabelsRequest);
      // The filtered collection is wrapped into a response message so the empty check and the loop
      // use the same count and list calls as the other sections.
      LABEL$GetLabelsResponse labels = LABEL$GetLabelsResponse.newBuilder().addAllLabel(filteredLabels).build();

      if (labels.getLabelCount() == 0) {
        log.logEmptyModule(7, this, SECTION_LABELS);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_LABELS)) {
        for (LABEL$Label label : labels.getLabelList()) {
          dirEntry.write(formatMessage("label", label, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_LABELS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_LABELS, e);
        log.logModuleResult(7, this, SECTION_LABELS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing labels contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_LABELS, e.toString());
    }
  }

  // Same flow as writeDevices, with the list fetched through the management session rather than a
  // service client.
  void writeUnformattedDevices(DumpArchive archive) {
    try {
      MGMTAPI$GetUnformattedDevicesResponse devices = managementSession
          .getUnformattedDevices(MGMTAPI$GetUnformattedDevicesRequest.getDefaultInstance());
      if (devices.getUnformattedDeviceCount() == 0) {
        log.logEmptyModule(7, this,
            SECTION_UNFORMATTED_DEVICES);
        return;
      }
      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_UNFORMATTED_DEVICES)) {
        for (MGMTAPI$UnformattedDevice device : devices.getUnformattedDeviceList()) {
          dirEntry.write(formatMessage("unformatted_device", device, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this,
            SECTION_UNFORMATTED_DEVICES, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_UNFORMATTED_DEVICES, e);
        log.logModuleResult(7, this,
            SECTION_UNFORMATTED_DEVICES, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing unformatted devices contents for support dump: %s", e);
      log.logModuleResult(7, this,
          SECTION_UNFORMATTED_DEVICES, e.toString());
    }
  }

  // Has no empty check. Whenever the call succeeds, an entry is written, even if the configuration
  // is empty.
  void writeSystemConfiguration(DumpArchive archive) {
    try {
      MGMTAPI$GetConfigurationResponse systemConfig = managementSession
          .getConfigurations(MGMTAPI$ConfigurationType.SYSTEM_CONFIGURATION, null);
      // Printed with ProtoPrinter as one message and written as is, without the named block
      // formatMessage adds.
      String systemConfigString = ProtoPrinter.printToString(
          systemConfig.getSystemConfiguration().toBuilder().build());

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_SYSTEM_CONFIGURATION)) {
        dirEntry.write(systemConfigString.getBytes(Charsets.UTF_8));
        log.logModuleResult(7, this,
            SECTION_SYSTEM_CONFIGURATION, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_SYSTEM_CONFIGURATION, e);
        log.logModuleResult(7, this,
            SECTION_SYSTEM_CONFIGURATION, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing system config contents for support dump: %s", e);
      log.logModuleResult(7, this,
          SECTION_SYSTEM_CONFIGURATION, e.toString());
    }
  }

  // Same flow as writeDevices, for the rule configurations returned by a RULE_CONFIGURATION lookup
  // on the session.
  void writeRuleConfigurations(DumpArchive archive) {
    try {
      MGMTAPI$GetConfigurationResponse ruleConfigs = managementSession
          .getConfigurations(MGMTAPI$ConfigurationType.RULE_CONFIGURATION, null);

      if (ruleConfigs.getRuleConfigurationCount() == 0) {
        log.logEmptyModule(7, this,
            SECTION_RULE_CONFIGURATION);
        return;
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_RULE_CONFIGURATION)) {
        for (MGMTAPI$RuleConfiguration ruleConfig : ruleConfigs.getRuleConfigurationList()) {
          dirEntry.write(formatMessage("rule_configuration", ruleConfig, false)
              .getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this,
            SECTION_RULE_CONFIGURATION, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_RULE_CONFIGURATION, e);
        log.logModuleResult(7, this,
            SECTION_RULE_CONFIGURATION, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing rule config contents for support dump: %s", e);
      log.logModuleResult(7, this,
          SECTION_RULE_CONFIGURATION, e.toString());
    }
  }

  // Like writeSystemConfiguration, this always writes an entry once the call succeeds, whatever
  // the configuration holds.
  void writeFailureDomains(DumpArchive archive) {
    try {
      MGMTAPI$GetConfigurationResponse failureDomains = managementSession
          .getConfigurations(MGMTAPI$ConfigurationType.FAILURE_DOMAINS, null);

      MGMTAPI$FailureDomainConfiguration failureDomainConfig = failureDomains.getFailureDomainConfiguration();

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_FAILURE_DOMAINS)) {
        // Uses the message's own toString rather than formatMessage, so the entry has no enclosing
        // named block.
        dirEntry.write(failureDomainConfig.toString().getBytes(Charsets.UTF_8));
        log.logModuleResult(7, this,
            SECTION_FAILURE_DOMAINS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_FAILURE_DOMAINS, e);
        log.logModuleResult(7, this,
            SECTION_FAILURE_DOMAINS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing failure domains contents for support dump: %s", e);
      log.logModuleResult(7, this,
          SECTION_FAILURE_DOMAINS, e.toString());
    }
  }

  // Same flow as writeDevices, except that the session returns a plain list, so emptiness is
  // checked with isEmpty.
  void writeTenants(DumpArchive archive) {
    try {
      List<MGMTAPI$TenantDomainConfiguration> tenants = managementSession.getTenants(null);

      if (tenants.isEmpty()) {
        log.logEmptyModule(7, this, SECTION_TENANTS);
        return;
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_TENANTS)) {
        for (MGMTAPI$TenantDomainConfiguration tenant : tenants) {
          dirEntry.write(formatMessage("tenant_configuration", tenant, false)
              .getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_TENANTS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_TENANTS, e);
        log.logModuleResult(7, this, SECTION_TENANTS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing tenants contents for support dump: %s", e);
      e.toString();
      log.logModuleResult(7, this, SECTION_TENANTS, e.toString());
    }
  }

  // Same flow as writeDevices, but each user is formatted with the binary flag set, so
  // ProtoPrinter prints it instead of TextFormat.
  void writeUsers(DumpArchive archive) {
    try {
      MGMTAPI$GetConfigurationResponse users = managementSession
          .getConfigurations(MGMTAPI$ConfigurationType.USER, null);

      if (users.getUserConfigurationCount() == 0) {
        log.logEmptyModule(7, this, SECTION_USERS);
        return;
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_USERS)) {
        for (MGMTAPI$UserConfiguration user : users.getUserConfigurationList()) {
          dirEntry.write(formatMessage("user_configuration", user, true)
              .getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_USERS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_USERS, e);
        log.logModuleResult(7, this, SECTION_USERS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing user contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_USERS, e.toString());
    }
  }

  // Same flow as writeDevices, for the quota pool configurations from a QUOTA_POOL lookup on the
  // session.
  void writeQuotaPools(DumpArchive archive) {
    try {
      MGMTAPI$GetConfigurationResponse quotaPools = managementSession
          .getConfigurations(MGMTAPI$ConfigurationType.QUOTA_POOL, null);

      if (quotaPools.getQuotaPoolConfigurationCount() == 0) {
        log.logEmptyModule(7, this, SECTION_QUOTA_POOLS);
        return;
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_QUOTA_POOLS)) {
        for (MGMTAPI$QuotaPoolConfiguration quotaPool : quotaPools.getQuotaPoolConfigurationList()) {
          dirEntry.write(formatMessage("quota_pool_configuration", quotaPool, false)
              .getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_QUOTA_POOLS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_QUOTA_POOLS, e);
        log.logModuleResult(7, this, SECTION_QUOTA_POOLS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing quota pools contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_QUOTA_POOLS, e.toString());
    }
  }

  // Same flow as writeDevices, for the policy rules the session returns for a default request.
  void writePolicyRules(DumpArchive archive) {
    try {
      MGMTAPI$GetPolicyRulesResponse policyRules = managementSession
          .getPolicyRules(MGMTAPI$GetPolicyRulesRequest.getDefaultInstance());

      if (policyRules.getPolicyRuleCount() == 0) {
        log.logEmptyModule(7, this, SECTION_POLICY_RULES);
        return;
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_POLICY_RULES)) {
        for (MGMTAPI$PolicyRule policyRule : policyRules.getPolicyRuleList()) {
          dirEntry.write(formatMessage("policy_rule", policyRule, false)
              .getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_POLICY_RULES, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_POLICY_RULES, e);
        log.logModuleResult(7, this, SECTION_POLICY_RULES, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing policy rules contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_POLICY_RULES, e.toString());
    }
  }

  // Writes the support data string from the health manager reply as is, with no empty check and no
  // block formatting.
  void writeHealthManagerData(DumpArchive archive) {
    try {
      HEALTHMANAGER$GetHealthManagerSupportDataResponse healthManagerDump = healthManagerClient
          .getHealthManagerSupportData(HEALTHMANAGER$GetHealthManagerSupportDataRequest.newBuilder().build());

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_HEALTHMANAGER)) {
        dirEntry.write(healthManagerDump.getSupportData().getBytes(Charsets.UTF_8));
        log.logModuleResult(7, this, SECTION_HEALTHMANAGER, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_HEALTHMANAGER, e);
        log.logModuleResult(7, this, SECTION_HEALTHMANAGER, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing health manager contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_HEALTHMANAGER, e.toString());
    }

  }

  // Has no empty check: a successful call with no groups still opens an empty DEVICE_GROUPS entry.
  void writeDeviceGroups(DumpArchive archive) {
    try {
      HEALTHMANAGER$GetDeviceGroupsResponse deviceGroups = healthManagerClient
          .getDeviceGroups(HEALTHMANAGER$GetDeviceGroupsRequest.getDefaultInstance());

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_DEVICE_GROUPS)) {
        for (HEALTHMANAGER$DeviceGroup deviceGroup : deviceGroups.getDeviceGroupList()) {
          dirEntry.write(formatMessage("device_group", deviceGroup, false)
              .getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_DEVICE_GROUPS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_DEVICE_GROUPS, e);
        log.logModuleResult(7, this, SECTION_DEVICE_GROUPS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing health manager device groups for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_DEVICE_GROUPS, e.toString());
    }
  }

  // Writes a single value: the key ID from the license reply, or the fallback text when none is
  // set.
  void writeLicenseKeyId(DumpArchive archive) {
    // Stays the fallback when the field is missing or empty. If the call throws, nothing is
    // written and the error goes to the outer catch.
    String keyId = "UNLICENSED";
    try {
      CONFIGURATION$GetLicenseDetailsResponse licenseResponse = configurationClient
          .getLicenseDetails(CONFIGURATION$GetLicenseDetailsRequest.getDefaultInstance());
      // hasLicenseKeyId alone is not enough, since a present but empty ID still counts as no
      // license.
      if (licenseResponse.hasLicenseKeyId() && !licenseResponse.getLicenseKeyId().isEmpty()) {
        keyId = licenseResponse.getLicenseKeyId();
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_LICENSE_KEY_ID)) {
        dirEntry.write(keyId.getBytes(Charsets.UTF_8));
        log.logModuleResult(7, this, SECTION_LICENSE_KEY_ID, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_LICENSE_KEY_ID, e);
        log.logModuleResult(7, this, SECTION_LICENSE_KEY_ID, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing license key ID for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_LICENSE_KEY_ID, e.toString());
    }
  }

  // Makes its own getLicenseDetails call with the same condition as writeLicenseKeyId, so the two
  // sections come from separate replies.
  void writeLicenseKeyDetails(DumpArchive archive) {
    String licenseKeyDetails = "UNLICENSED";
    try {
      CONFIGURATION$GetLicenseDetailsResponse licenseResponse = configurationClient
          .getLicenseDetails(CONFIGURATION$GetLicenseDetailsRequest.getDefaultInstance());
      if (licenseResponse.hasLicenseKeyId() && !licenseResponse.getLicenseKeyId().isEmpty()) {
        // The customer name and the SSD accounting factor are cleared before printing, so neither
        // appears in the dump; all other reply fields are kept.
        licenseKeyDetails = licenseResponse.toBuilder()
            .clearCustomerName().clearSsdAccountingFactor().build().toString();
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_LICENSE_KEY_DETAILS)) {
        dirEntry.write(licenseKeyDetails.getBytes(Charsets.UTF_8));
        log.logModuleResult(7, this, SECTION_LICENSE_KEY_DETAILS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_LICENSE_KEY_DETAILS, e);
        log.logModuleResult(7, this, SECTION_LICENSE_KEY_DETAILS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing license key ID for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_LICENSE_KEY_DETAILS, e.toString());
    }
  }

  // Same flow as writeDevices, for the certificate records listed by the certificate client.
  void writeCertificateRestrictions(DumpArchive archive) {
    try {
      CERTIFICATE$ListCertificatesResponse certificates = certificateClient
          .listCertificates(CERTIFICATE$ListCertificatesRequest.getDefaultInstance());

      if (certificates.getCertificateCount() == 0) {
        log.logEmptyModule(7, this, SECTION_CERTIFICATE_RESTRICTIONS);
        return;
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_CERTIFICATE_RESTRICTIONS)) {
        for (CERTIFICATE$CertificateRecord certificate : certificates.getCertificateList()) {
          dirEntry.write(
              formatMessage("certificate_restriction", certificate, false).getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_CERTIFICATE_RESTRICTIONS, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_CERTIFICATE_RESTRICTIONS, e);
        log.logModuleResult(7, this, SECTION_CERTIFICATE_RESTRICTIONS, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing certificate restrictions contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_CERTIFICATE_RESTRICTIONS, e.toString());
    }
  }

  // Same flow as writeDevices for the quota entries the session returns. Each entry is printed
  // with the binary flag, as the user section is.
  void writeAccounting(DumpArchive archive) {
    try {
      // The request has a single entity filter of type SYSTEM, so only quota for that entity type
      // is asked for.
      MGMTAPI$GetQuotaRequest request = MGMTAPI$GetQuotaRequest.newBuilder()
          .addOnlyEntity(MGMTAPI$ConsumingEntity.newBuilder().setType(MGMTAPI$ConsumingEntity$Type.SYSTEM))
          .build();
      List<MGMTAPI$Quota> accounting = managementSession.getQuota(request);

      if (accounting.isEmpty()) {
        log.logEmptyModule(7, this, SECTION_ACCOUNTING);
        return;
      }

      try (ArchiveDirectory directory = archive.openDirectory();
          ArchiveEntry dirEntry = directory.openEntry(SECTION_ACCOUNTING)) {
        for (MGMTAPI$Quota accountingEntity : accounting) {
          dirEntry.write(formatMessage("entity", accountingEntity, true)
              .getBytes(Charsets.UTF_8));
        }
        log.logModuleResult(7, this, SECTION_ACCOUNTING, null);
      } catch (Exception e) {
        logModuleFailure(SECTION_ACCOUNTING, e);
        log.logModuleResult(7, this, SECTION_ACCOUNTING, errorText(e));
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Error while processing user contents for support dump: %s", e);
      log.logModuleResult(7, this, SECTION_ACCOUNTING, e.toString());
    }
  }

  // Runs one dump task per available service on a fixed pool and blocks until all finish. Unlike
  // the section writers it throws IllegalStateException on timeout or interrupt, which fails the
  // whole run in generate.
  void writeServiceModules(
      DumpArchive dumpFile, DIRREGISTRY$GetServicesResponse services) {
    // Threads are named with a running number and use the shared uncaught exception handler; a new
    // pool is built on every call.
    ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE.get(),
        new ThreadFactoryBuilder()
            .setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler())
            .setNameFormat("support-dump-http-exec-%d")
            .build());
    try {
      // Services are sorted first, then capped, so which clients stay under the cap depends on the
      // sort order.
      List<DIRREGISTRY$ServiceDescription> limitedServices = limitClients(sortServices(services),
          MAX_CLIENTS.get());
      for (DIRREGISTRY$ServiceDescription service : limitedServices) {
        // Unavailable services are skipped without a log entry, and they still count toward the
        // client cap because the cap was applied first.
        if (service.getIsAvailable()) {
          submitServiceDump(executorService, dumpFile, service);
        }
      }
    } finally {
      // Runs even if sorting or submitting throws, so the pool is always shut down and waited on
      // before the method leaves.
      executorService.shutdown();
      try {
        // One wait covers all tasks. For example, with ten slow services and a one-hour limit, the
        // limit applies to the whole batch, not to each service.
        if (!executorService.awaitTermination(HTTP_TIMEOUT.getInMs(), TimeUnit.MILLISECONDS)) {
          executorService.shutdownNow();
          // Throwing from finally replaces any exception from the try block above.
          throw new IllegalStateException("Service dump tasks did not finish in time");
        }
      } catch (InterruptedException e) {
        executorService.shutdownNow();
        // The interrupt flag is restored before throwing, so callers higher up can still see the
        // interrupt.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("Interrupted while waiting for service dump tasks", e);
      }
    }
  }

  // Each task gets the same log and archive as this generator and is marked as a support-dump
  // task.
  public void submitServiceDump(ExecutorService executorService, DumpArchive dumpFile, DIRREGISTRY$ServiceDescription service) {
    ServiceDumpTask task = new ServiceDumpTask(log, dumpFile, service, DumpTaskType.SUPPORT_DUMP);
    // The Future from submit is dropped, so a task's result or exception is not read here.
    executorService.submit(task);
  }

  // Delegates to LicenseDecoder, so any IOException from decoding reaches the caller.
  LICENSE$LicenseDetails readLicenseDetails(String licenseKey) throws IOException {
    return LicenseDecoder.decode(licenseKey);
  }

  // Copies the registry list into a new ArrayList before sorting, so the response message is left
  // unchanged.
  static List sortServices(DIRREGISTRY$GetServicesResponse services) {
    ArrayList<DIRREGISTRY$ServiceDescription> servicesList = Lists.newArrayList(services.getServiceList());
    // The order comes entirely from ServiceDescriptionComparator; limitClients keeps clients in
    // this order.
    Collections.sort(servicesList, new ServiceDescriptionComparator());
    return servicesList;
  }

  /** Logs module failures, but does not write them into a support dump. */
  private void logModuleFailure(String moduleName, Exception e) {
    Logging.logMessage(Logging.LEVEL_ERROR, this,
        "Could not add module %s to the support dump: %s", moduleName, e.toString());
  }

  // Writes one summary line to the support log. Any failure here is logged and swallowed, so the
  // run stays successful.
  private void logCompletion(SupportDumpLog log) {
    try {
      // Reads the file size while the archive is still open, at the moment this line runs.
      long fileSize = dumpFileFor(startTime).length();
      // Elapsed time is current synced time minus startTime. For example, a start of 1,000 ms and
      // a current value of 61,000 ms gives 60,000 ms, which DurationFormat turns into text.
      long dumpTimeMillis = TimeSync.getMillis() - startTime;
      log.logMessage(6, this,
          "Support dump generation is finished. (file size: %s, time consumed: %s, successful: %s)",
          fileSize, DurationFormat.formatDuration(dumpTimeMillis), true);
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Could not write to the support dump log: %s", e.toString());
    }
  }

  // Keeps every non-client service and only the first maxClients clients, in the given order.
  private static List limitClients(List<DIRREGISTRY$ServiceDescription> servicesList, int maxClients) {
    List<DIRREGISTRY$ServiceDescription> resultList = Lists.newArrayListWithExpectedSize(servicesList.size());
    int clientCount = 0;
    for (DIRREGISTRY$ServiceDescription service : servicesList) {
      // The increment runs only for CLIENT services because of the short-circuit. With maxClients
      // 2 and the list CLIENT, SERVER, CLIENT, CLIENT, the counter reaches 1, 2 and 3, so the
      // first two clients and the server are kept. A maxClients of zero or less drops every
      // client.
      if (!service.getServiceType().equals(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT)
          || ++clientCount <= maxClients) {
        resultList.add(service);
      }
    }
    return resultList;
  }

  // Wraps one message in a named block. For the name "device", the result is "device {", a line
  // separator, the printed fields, then "}" and another line separator.
  private static String formatMessage(String name, Message msg, boolean formatAsBinary)
      throws IOException {
    StringBuilder sb = new StringBuilder();
    // Uses the platform line separator, so the block's line endings follow the operating system
    // that builds the dump.
    sb.append(name).append(" {").append(System.lineSeparator());
    // The message is printed into an IndentingAppendable created with a two-space string, rather
    // than straight into the StringBuilder.
    IndentingAppendable out = new IndentingAppendable("  ");
    // True only for the user and accounting sections, which use ProtoPrinter; every other list
    // section uses protobuf TextFormat.
    if (formatAsBinary) {
      ProtoPrinter.print(msg, out);
    } else {
      TextFormat.print(msg, out);
    }
    // The closing brace is appended after the printed content, with no indent string of its own.
    sb.append(out.getContent()).append("}").append(System.lineSeparator());
    return sb.toString();
  }

  // Used only for archive errors. Service-call errors record the bare exception text instead of
  // this prefixed text.
  private static String errorText(Exception e) {
    return "Could not add module to the support dump: " + e.toString();
  }

  // Lets an executor run the full generate flow and receive its Integer result, or null, as the
  // call result.
  @Override
  public Object call() {
    return generate();
  }
}
