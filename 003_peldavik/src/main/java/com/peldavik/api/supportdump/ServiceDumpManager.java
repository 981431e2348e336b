package com.peldavik.api.supportdump;

import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERMGMTServiceClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Dumps the status pages and log of one service into a zip file, for super users.
 */
public class ServiceDumpManager {
  private final SupportDumpDirectory directory;

  public ServiceDumpManager(USERMGMTServiceClient userMgmtClient) {
    this.directory = new SupportDumpDirectory(userMgmtClient);
  }

  /** The dump of the service; with a ticket id it is also uploaded for that ticket. */
  public ServiceDumpResult createServiceDump(RPC$UserCredentials credentials,
      DIRREGISTRY$ServiceDescription service, String clusterUuid, Integer ticketId) throws IOException {
    directory.checkSuperUserRole(credentials);
    directory.ensureDirectory();
    File file = new File(SupportDumpDirectory.SUPPORT_DIR, "servicedump-" + service.getServiceUuid() + "-"
        + SupportDumpDirectory.formatTimestamp(TimeSync.getMillis()) + ".zip");
    FileDumpArchive archive = new FileDumpArchive(file);
    try (SupportDumpLog log = new SupportDumpLog()) {
      new ServiceDumpTask(log, archive, service, DumpTaskType.SERVICE_DUMP).run();
      log.flush();
      try (InputStream logStream = log.openLogStream()) {
        archive.addEntry(SupportDumpTask.LOG_ENTRY_NAME + ".txt", logStream);
      } finally {
        log.deleteLogFile();
      }
    } finally {
      archive.close();
    }
    Integer code = ticketId == null ? null : DumpUploader.upload(clusterUuid, file);
    return new ServiceDumpResult(file, code == null ? 0 : code);
  }
}
