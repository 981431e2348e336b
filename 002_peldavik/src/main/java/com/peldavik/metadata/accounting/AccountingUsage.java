package com.peldavik.metadata.accounting;

/**
 * A change of usage (of a volume, user, group ...): files, files with errors, logical bytes and
 * per device class the physical and allocated bytes.
 */
public interface AccountingUsage {

    long getFileCount();

    long getErrorCount();

    long getLogicalDelta();

    long getHddPhysicalDelta();

    long getHddAllocatedDelta();

    long getSsdPhysicalDelta();

    long getSsdAllocatedDelta();

    long getNvmePhysicalDelta();

    long getNvmeAllocatedDelta();
}
