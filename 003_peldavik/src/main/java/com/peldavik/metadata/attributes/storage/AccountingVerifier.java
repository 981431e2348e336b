package com.peldavik.metadata.attributes.storage;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.attributes.VolumeAccounting;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.replication.database.Volume;

/**
 * Checks a volume's accounting when it is opened (offline): counters of files, directories and
 * files with errors can never be negative, and more files with errors than files is impossible.
 */
public final class AccountingVerifier {

    private AccountingVerifier() {
    }

    public static void verify(Volume volume, DatabaseAccessor backend, VolumeAccounting accounting)
            throws ErrorResponseException {
        long files = accounting.getFileCount();
        long directories = accounting.getDirectoryCount();
        long errors = accounting.getErrorCount();
        if (files < 0 || directories < 0 || errors < 0 || errors > files) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "inconsistent accounting of volume %s: %d files, %d directories, %d files with errors",
                    volume.getName(), files, directories, errors);
        }
    }
}
