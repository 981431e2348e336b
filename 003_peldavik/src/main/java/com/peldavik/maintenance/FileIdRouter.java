package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/**
 * Takes part in a scan of a volume's files: it first says which files it wants, then processes
 * each of them. The result handler of a dispatched file succeeds with the file id once the file is
 * done.
 */
public interface FileIdRouter {
    boolean accepts(long fileId, MRCDATAMODEL$FileIdIndexEntry entry);

    void dispatch(ScannedFile file, ResultHandler result);

    String describe(boolean verbose);

    void close();
}
