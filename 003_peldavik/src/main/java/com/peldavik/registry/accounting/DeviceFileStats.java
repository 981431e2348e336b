package com.peldavik.registry.accounting;

import com.peldavik.proto.ACCOUNTINGDATAMODEL$Usage;

/**
 * Usage figures of one consumer: file counts and bytes by media type.
 */
public interface DeviceFileStats {
    long getFileCount();

    long getDirectoryCount();

    long getErrorCount();

    long getLogicalBytes();

    long getHddPhysicalBytes();

    long getHddAllocatedBytes();

    long getSsdPhysicalBytes();

    long getSsdAllocatedBytes();

    long getNvmePhysicalBytes();

    long getNvmeAllocatedBytes();

    ACCOUNTINGDATAMODEL$Usage toProto();
}
