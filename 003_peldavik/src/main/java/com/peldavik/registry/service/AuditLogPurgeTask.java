/*
 * Runs one purge pass over the audit log store, removing entries older than the configured
 * retention; AuditLogService schedules it to repeat while active.
 */
package com.peldavik.registry.service;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;

/**
 * Repeatedly called function that removes old entries according to the purge configuration.
 */
class AuditLogPurgeTask implements Runnable {
  final AuditLogService service;

  AuditLogPurgeTask(AuditLogService service) {
    this.service = service;
  }

  @Override
  public void run() {
    try {
      // Hours become milliseconds, e.g. 24 hours gives 86,400,000 ms; the long literal keeps the
      // product in long arithmetic.
      long purgeAfterMs = service.config.getAuditLogConfiguration().getPurgeEntriesAfterHours()
          * 3600000L;
      // A retention of zero or less disables purging.
      if (purgeAfterMs > 0) {
        service.store.purgeOlderThan(purgeAfterMs, 500);
      }
    } catch (ErrorResponseException e) {
      // transient errors are not logged
      if (!ReadTransaction.isTransient(e)) {
        // Errors are swallowed either way, so the next scheduled run simply tries again.
        Logging.logMessage(Logging.LEVEL_INFO, this, "Could not purge audit log: %s (%s)",
            e.getMessage(), e.getErrorType());
      }
    }
  }
}
