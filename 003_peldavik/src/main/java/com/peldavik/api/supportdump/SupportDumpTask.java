/*
 * Uses a SupportDumpLog, which must be assigned to log before either method runs, to add a dump's
 * own generation log and an optional ticket id to a DumpArchive. addLogsToZip copies the whole log
 * file into a text entry. writeTicketId writes the id into the archive's properties directory, or
 * only logs a local-download note when no id is given. Failures in either method are logged and
 * swallowed, so they do not abort the dump.
 */
package com.peldavik.api.supportdump;

import com.peldavik.api.archive.ArchiveDirectory;
import com.peldavik.api.archive.ArchiveEntry;
import com.peldavik.foundation.logging.Logging;

import java.io.InputStream;

/**
 * This class generates the logs of this task as well as adds them to the zip file.
 */
class SupportDumpTask {

  static final String LOG_ENTRY_NAME = "SUPPORT_DUMP_GENERATE_TASK";

  static final String TICKET_ID_ENTRY_NAME = "ZAMMAD_TICKET_ID";

  SupportDumpLog log;

  /* -------------------- Generation logs within zip file -------------------- */

  void addLogsToZip(DumpArchive dumpZip) {
    assert(log != null);

    // Try-with-resources closes the reader even if addEntry throws, and catching Throwable means
    // even errors are only logged.
    try(InputStream logStream = log.openLogStream()) {
      dumpZip.addEntry(LOG_ENTRY_NAME + ".txt", logStream);
    } catch (Throwable e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Error while adding support-dump logs " +
                                                    "to the zip file: %s", e);
    }
  }

  /* -----------------------------------------------------------------------------
   * Processing additional properties if present
   */

  void writeTicketId(DumpArchive dumpZip, Integer ticketId) {
    assert(log != null);
    String errorMessage = null;

    try {
      // A null id returns here, and the finally block still logs a Success result for the ticket
      // entry.
      if (ticketId == null) {
        log.logMessage(6, this, "Support dump is requested for the local download");
        return;
      }
      log.logMessage(6, this, "Support dump is requested for the automatic upload to Peldavik support infrastructure");
      // Both resources close in reverse order: first the entry, then the properties directory.
      try (
          ArchiveDirectory propertiesDir = dumpZip.openPropertiesDirectory();
          ArchiveEntry propertyId = propertiesDir.createEntry(TICKET_ID_ENTRY_NAME)) {

        String id = Integer.toString(ticketId);
        // The id is written as decimal text; for example, 4821 becomes the four bytes 4821.
        propertyId.write(id.getBytes());
      }
    } catch (Throwable e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Error while processing support ticket ID contents for support dump: %s", e);
      // Setting errorMessage before returning lets the finally block log a Fail result with the
      // exception text.
      errorMessage = e.toString();
      return;
    } finally {
      log.logResult(7, this, TICKET_ID_ENTRY_NAME, errorMessage);
    }
  }

}
