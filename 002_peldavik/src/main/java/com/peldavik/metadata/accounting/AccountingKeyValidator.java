/*
 * Matches a key by content against the volume's fixed accounting keys and against each entry of
 * the per-device-class physical and allocated size key arrays.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.metadata.database.AccountingKeys;
import java.util.Arrays;

/** Tells whether a key is one of a volume's accounting keys. */
final class AccountingKeyValidator {

    private AccountingKeyValidator() {
    }

    static boolean isValidKey(byte[] key) {
        for (byte[] valid : new byte[][] {AccountingKeys.VOLUME_FILE_COUNT_KEY,
                AccountingKeys.VOLUME_FILES_WITH_ERRORS_COUNT_KEY, AccountingKeys.VOLUME_DIRECTORY_COUNT_KEY,
                AccountingKeys.VOLUME_SPECIAL_FILE_COUNT_KEY,
                AccountingKeys.VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_KEY,
                AccountingKeys.LOGICAL_VOLUME_SIZE_KEY, AccountingKeys.UPDATE_CATCH_UP_REQUIRED_KEY}) {
            // Arrays.equals compares contents; the byte arrays' own equals would only match the
            // same array instance.
            if (Arrays.equals(key, valid)) {
                return true;
            }
        }
        // Both size arrays are read at the same index, with the loop bounded by the length of the
        // physical one.
        for (int i = 0; i < AccountingKeys.PHYSICAL_VOLUME_SIZE_KEYS.length; i++) {
            if (Arrays.equals(key, AccountingKeys.PHYSICAL_VOLUME_SIZE_KEYS[i])
                    || Arrays.equals(key, AccountingKeys.ALLOCATED_VOLUME_SIZE_KEYS[i])) {
                return true;
            }
        }
        return false;
    }
}
