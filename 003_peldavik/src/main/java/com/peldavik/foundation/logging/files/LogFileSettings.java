package com.peldavik.foundation.logging.files;

import com.peldavik.constants.LongConstant;

/**
 * Settings of the service log files.
 */
public final class LogFileSettings {

    /** Below this many free bytes on its partition, the log file is not written. */
    public static final LongConstant MIN_FREE_SPACE = new LongConstant("log.minFreeSpaceBytes", 100L * 1024 * 1024);

    private LogFileSettings() {
    }
}
