package com.peldavik.metadata;

import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.storage.FileIdIndexRow;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/**
 * Takes part in a scan of a volume's file id index: says which entries it wants and reads what
 * it needs of each of them inside the scan's session.
 */
public interface FileIdIndexVisitor {

    boolean accept(long fileId, MRCDATAMODEL$FileIdIndexEntry entry);

    void collect(ScanSink output, MetadataSession session, CapabilityIssuer capabilityIssuer, FileIdIndexRow row);
}
