package com.peldavik.data.ondisk.truncate;

import com.peldavik.constants.IntegerConstant;

/** Settings of the truncate log kept with each file. */
public final class TruncateLogSettings {
    /** Most truncate records a file keeps. */
    public static final IntegerConstant maxEntries =
            new IntegerConstant("data.truncateLog.maxEntries", 100);

    private TruncateLogSettings() {
    }
}
