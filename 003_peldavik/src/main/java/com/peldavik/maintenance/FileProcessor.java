package com.peldavik.maintenance;

import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.ScanSink;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.storage.FileIdIndexRow;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/**
 * A scan participant that also reads, inside the scan's metadata session, what it needs of each
 * accepted file.
 */
public interface FileProcessor extends FileIdRouter {
    boolean accept(long fileId, MRCDATAMODEL$FileIdIndexEntry entry);

    void process(ScannedFile file, ResultHandler result);

    String getStatus(boolean verbose);

    /** Hands the accepted file, with what it needs, to the output. */
    void collect(ScanSink output, MetadataSession session, CapabilityIssuer capabilityIssuer, FileIdIndexRow row);

    @Override
    default boolean accepts(long fileId, MRCDATAMODEL$FileIdIndexEntry entry) {
        return accept(fileId, entry);
    }

    @Override
    default void dispatch(ScannedFile file, ResultHandler result) {
        process(file, result);
    }

    @Override
    default String describe(boolean verbose) {
        return getStatus(verbose);
    }
}
