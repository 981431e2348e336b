/*
 * Runnable that the scheduler runs periodically to rebuild the DNS zone through
 * DnsServer.updateZone, using the owner's current S3 hostnames.
 */
package com.peldavik.registry;

import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.peldavik.foundation.ErrorResponseException;

import java.io.IOException;

class ZoneUpdateTask implements Runnable {
    final DnsServer owner;

    ZoneUpdateTask(DnsServer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Registry and parse failures are logged instead of thrown; the zone served stays the
        // previous one until a later run succeeds.
        try {
            owner.updateZone(this.owner.hostnames);
        } catch (ErrorResponseException | IOException e) {
            logMessage(LEVEL_WARN, this, "Could not update DNS zone: %s", e.toString());
        }
    }
}
