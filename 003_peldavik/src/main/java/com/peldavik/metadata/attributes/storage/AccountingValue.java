/*
 * Holds the nine counters of a usage record and does arithmetic on them. A value is built from a
 * Usage message, from counts alone, or as the result of add or subtract, which build a new object
 * field by field. The same fields are exposed twice, as VolumeCounters totals and as usage deltas,
 * so one value can be stored as a total or applied as a change. equals, hashCode and toString all
 * go through toProto, so two values are equal exactly when their protobuf forms match.
 */
package com.peldavik.metadata.attributes.storage;

import com.peldavik.metadata.attributes.VolumeCounters;
import com.peldavik.proto.MRCDATAMODEL$Usage;

/**
 * A usage record or delta: file and error counts and the logical, physical and allocated bytes
 * per device class. Stored as an MRCDATAMODEL Usage message.
 */
public class AccountingValue implements VolumeCounters, com.peldavik.metadata.accounting.AccountingUsage {
    public static final AccountingValue ZERO = new AccountingValue(0);
    /**
     * DEFAULT is the same object as ZERO, not a copy.
     */
    public static final AccountingValue DEFAULT = ZERO;

    private long fileCount;
    private long errorCount;
    private long dataSize;
    private long hddSize;
    private long ssdSize;
    private long nvmeSize;
    private long hddObjects;
    private long ssdObjects;
    private long nvmeObjects;

    /**
     * All byte counters start at zero; only the file count is set, and the error count is zero.
     */
    public AccountingValue(long fileCount) {
        this(fileCount, 0);
    }

    public AccountingValue(long fileCount, long errorCount) {
        this.fileCount = fileCount;
        this.errorCount = errorCount;
    }

    public AccountingValue(MRCDATAMODEL$Usage usage) {
        this(usage.getFileCount(), usage.getErrorCount());
        // Field names differ from the message: dataSize holds logical bytes, the Size fields hold
        // physical bytes and the Objects fields hold allocated bytes.
        dataSize = usage.getLogicalUsageBytes();
        hddSize = usage.getHddPhysicalUsageBytes();
        ssdSize = usage.getSsdPhysicalUsageBytes();
        nvmeSize = usage.getNvmePhysicalUsageBytes();
        hddObjects = usage.getHddAllocatedUsageBytes();
        ssdObjects = usage.getSsdAllocatedUsageBytes();
        nvmeObjects = usage.getNvmeAllocatedUsageBytes();
    }

    public MRCDATAMODEL$Usage toProto() {
        return MRCDATAMODEL$Usage.newBuilder().setFileCount(fileCount).setErrorCount(errorCount)
                .setLogicalUsageBytes(dataSize).setHddPhysicalUsageBytes(hddSize).setSsdPhysicalUsageBytes(ssdSize)
                .setNvmePhysicalUsageBytes(nvmeSize).setHddAllocatedUsageBytes(hddObjects)
                .setSsdAllocatedUsageBytes(ssdObjects).setNvmeAllocatedUsageBytes(nvmeObjects).build();
    }

    /** This value plus the delta. */
    public AccountingValue add(VolumeCounters delta) {
        // The delta is read through its byte getters, so any VolumeCounters implementation can be
        // added. Results may go negative, and long overflow wraps.
        AccountingValue r = new AccountingValue(fileCount + delta.getFileCount(), errorCount + delta.getErrorCount());
        r.dataSize = dataSize + delta.getLogicalBytes();
        r.hddSize = hddSize + delta.getHddPhysicalBytes();
        r.ssdSize = ssdSize + delta.getSsdPhysicalBytes();
        r.nvmeSize = nvmeSize + delta.getNvmePhysicalBytes();
        r.hddObjects = hddObjects + delta.getHddAllocatedBytes();
        r.ssdObjects = ssdObjects + delta.getSsdAllocatedBytes();
        r.nvmeObjects = nvmeObjects + delta.getNvmeAllocatedBytes();
        return r;
    }

    public AccountingValue negate() {
        // ZERO.add(ZERO) gives a fresh zero, and subtracting this from it negates every counter:
        // files 3 and errors 1 become -3 and -1.
        return ZERO.add(ZERO).subtract(this);
    }

    private AccountingValue subtract(AccountingValue v) {
        AccountingValue r = new AccountingValue(fileCount - v.fileCount, errorCount - v.errorCount);
        r.dataSize = dataSize - v.dataSize;
        r.hddSize = hddSize - v.hddSize;
        r.ssdSize = ssdSize - v.ssdSize;
        r.nvmeSize = nvmeSize - v.nvmeSize;
        r.hddObjects = hddObjects - v.hddObjects;
        r.ssdObjects = ssdObjects - v.ssdObjects;
        r.nvmeObjects = nvmeObjects - v.nvmeObjects;
        return r;
    }

    public boolean isNegative() {
        // True if any single counter is below zero. For example, 5 files with -10 HDD physical
        // bytes counts as negative.
        return fileCount < 0 || errorCount < 0 || dataSize < 0 || hddSize < 0 || ssdSize < 0 || nvmeSize < 0
                || hddObjects < 0 || ssdObjects < 0 || nvmeObjects < 0;
    }

    public void clearErrorCount() {
        // Changes this object in place, unlike add and subtract, which return new values.
        errorCount = 0;
    }

    @Override public long getFileCount() { return fileCount; }
    @Override public long getErrorCount() { return errorCount; }
    public long getDataSize() { return dataSize; }
    public long getHddSize() { return hddSize; }
    public long getSsdSize() { return ssdSize; }
    public long getNvmeSize() { return nvmeSize; }
    public long getHddObjects() { return hddObjects; }
    public long getSsdObjects() { return ssdObjects; }
    public long getNvmeObjects() { return nvmeObjects; }

    // as a usage change: logical bytes, and per device class physical (size) and allocated (objects)
    @Override public long getLogicalDelta() { return dataSize; }
    /**
     * The delta getters return the same fields as the totals below: physical maps to a Size field
     * and allocated to an Objects field.
     */
    @Override public long getHddPhysicalDelta() { return hddSize; }
    @Override public long getHddAllocatedDelta() { return hddObjects; }
    @Override public long getSsdPhysicalDelta() { return ssdSize; }
    @Override public long getSsdAllocatedDelta() { return ssdObjects; }
    @Override public long getNvmePhysicalDelta() { return nvmeSize; }
    @Override public long getNvmeAllocatedDelta() { return nvmeObjects; }
    /** Logical bytes. */
    @Override public long getLogicalBytes() { return dataSize; }
    /** HDD physical bytes. */
    @Override public long getHddPhysicalBytes() { return hddSize; }
    /** SSD physical bytes. */
    @Override public long getSsdPhysicalBytes() { return ssdSize; }
    /** NVMe physical bytes. */
    @Override public long getNvmePhysicalBytes() { return nvmeSize; }
    /** HDD allocated bytes. */
    @Override public long getHddAllocatedBytes() { return hddObjects; }
    /** SSD allocated bytes. */
    @Override public long getSsdAllocatedBytes() { return ssdObjects; }
    /** NVMe allocated bytes. */
    @Override public long getNvmeAllocatedBytes() { return nvmeObjects; }
    /**
     * This applies the same check as isNegative.
     */
    @Override public boolean hasGoneNegative() { return isNegative(); }

    @Override
    public boolean equals(Object o) {
        // The other side is first turned into an AccountingValue by adding it to ZERO, so any
        // VolumeCounters with the same nine counters compares equal.
        return o instanceof VolumeCounters && toProto().equals(ZERO.add((VolumeCounters) o).toProto());
    }

    @Override
    public int hashCode() {
        // This matches equals, because both go through the protobuf form.
        return toProto().hashCode();
    }

    @Override
    public String toString() {
        // The protobuf text form spans several lines, so newlines are replaced with spaces to keep
        // it on one line.
        return toProto().toString().replace('\n', ' ');
    }
}
