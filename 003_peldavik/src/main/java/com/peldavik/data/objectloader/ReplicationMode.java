package com.peldavik.data.objectloader;

import com.peldavik.constants.IntegerConstant;

/**
 * How urgently objects are loaded: DEFAULT for loads a request waits for, BACKGROUND for repairs
 * and resyncs. Each mode has its own limits of concurrent reads from the replicas and writes to
 * the devices.
 */
public enum ReplicationMode {
    DEFAULT(new IntegerConstant("data.objectloader.default.readLimit", 16),
            new IntegerConstant("data.objectloader.default.writeLimit", 16)),
    BACKGROUND(new IntegerConstant("data.objectloader.background.readLimit", 4),
            new IntegerConstant("data.objectloader.background.writeLimit", 4));

    private final IntegerConstant readLimit;
    private final IntegerConstant writeLimit;

    ReplicationMode(IntegerConstant readLimit, IntegerConstant writeLimit) {
        this.readLimit = readLimit;
        this.writeLimit = writeLimit;
    }

    public int getReadLimit() {
        return readLimit.get();
    }

    public int getWriteLimit() {
        return writeLimit.get();
    }
}
