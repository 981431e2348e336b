/*
 * Rejects a truncate log before it is stored by throwing INVALID_ARGUMENTS. It checks size first,
 * then order, in one pass over neighbouring records.
 */
package com.peldavik.data.ondisk.ops;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.truncate.TruncateLogSettings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;

import java.util.List;

/**
 * Checks a truncate log before it is stored: at most the configured number of records, with
 * strictly increasing versions and non-decreasing truncate epochs.
 */
public final class TruncateLogValidator {
    private TruncateLogValidator() {
    }

    public static void validate(CapabilityRequest capability, List truncateLog)
            throws ErrorResponseException {
        // The limit is read from TruncateLogSettings.maxEntries, default 100: a log of 100 records
        // passes and one of 101 is refused. An empty log passes both checks.
        if (truncateLog.size() > TruncateLogSettings.maxEntries.get()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Truncate log of file %s has %d records, more than %d", capability.getFileId(),
                    truncateLog.size(), TruncateLogSettings.maxEntries.get());
        }
        STORAGESERVICEREPLICATION$TruncateRecord previous = null;
        for (Object o : truncateLog) {
            // The list is raw, so an element that is not a TruncateRecord fails here with a
            // ClassCastException rather than an ErrorResponseException.
            STORAGESERVICEREPLICATION$TruncateRecord record = (STORAGESERVICEREPLICATION$TruncateRecord) o;
            // Versions must rise strictly, while epochs may repeat. (v3,e2),(v4,e2) passes, but
            // (v5,e2),(v5,e3) or (v6,e3),(v7,e2) is refused at the second record.
            if (previous != null && (record.getVersion() <= previous.getVersion()
                    || record.getTruncateEpoch() < previous.getTruncateEpoch())) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Truncate log of file %s is out of order at version %d", capability.getFileId(),
                        record.getVersion());
            }
            previous = record;
        }
    }
}
