package com.peldavik.metadata.accounting;

import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/** Selects the rows of a file id index scan that are returned. */
public interface FileIdFilter {

    boolean accept(long fileId, MRCDATAMODEL$FileIdIndexEntry entry);

}
