package com.peldavik.metadata;

import com.peldavik.common.scan.ScanOptions;
import com.peldavik.metadata.accounting.FileIdEntry;
import com.peldavik.metadata.attributes.MetadataSession;

/**
 * Reads one file of a volume scan inside the scan's session and emits it to the sink if it is to
 * be collected.
 */
public interface FileScanCallback {

    void scanFile(ScanSink sink, MetadataSession session, ScanOptions options, FileIdEntry indexEntry);
}
