package com.peldavik.metadata.database;

import com.peldavik.metadata.attributes.VolumeAccounting;

/**
 * The keys of a volume's accounting records in its attributes index (the ones
 * {@link VolumeAccounting} keeps), by what they count.
 */
public final class AccountingKeys {

    public static final byte[] VOLUME_FILE_COUNT_KEY = VolumeAccounting.FILE_COUNT_KEY;
    public static final byte[] VOLUME_FILES_WITH_ERRORS_COUNT_KEY = VolumeAccounting.ERROR_COUNT_KEY;
    public static final byte[] VOLUME_DIRECTORY_COUNT_KEY = VolumeAccounting.DIRECTORY_COUNT_KEY;
    public static final byte[] VOLUME_SPECIAL_FILE_COUNT_KEY = VolumeAccounting.SYMLINK_COUNT_KEY;
    public static final byte[] VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_KEY =
            VolumeAccounting.DELETE_AFTER_RETENTION_KEY;
    public static final byte[] LOGICAL_VOLUME_SIZE_KEY = VolumeAccounting.DATA_SIZE_KEY;
    /** Per device class in the order HDD, SSD, NVME. */
    public static final byte[][] PHYSICAL_VOLUME_SIZE_KEYS = VolumeAccounting.DEVICE_CLASS_SIZE_KEYS;
    /** Per device class in the order HDD, SSD, NVME. */
    public static final byte[][] ALLOCATED_VOLUME_SIZE_KEYS = VolumeAccounting.DEVICE_CLASS_OBJECT_KEYS;
    public static final byte[] UPDATE_CATCH_UP_REQUIRED_KEY = VolumeAccounting.CATCH_UP_REQUIRED_KEY;

    private AccountingKeys() {
    }
}
