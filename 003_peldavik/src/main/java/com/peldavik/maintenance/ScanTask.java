package com.peldavik.maintenance;

import com.peldavik.common.scan.ScanOptions;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.ScanSink;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.metadata.accounting.FileIdEntry;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A scan participant that collects every accepted file and does its work once the scan is over.
 */
public interface ScanTask extends FileIdRouter {
    /** Reads the file inside the scan's session and emits it to the sink if it is to be collected. */
    void scanFile(ScanSink sink, MetadataSession session, ScanOptions options, FileIdEntry indexEntry);

    /** Takes one file into account; the callback succeeds with the file id. */
    void collect(ScannedFile file, Callback callback);

    /** Runs once all files were collected. */
    void execute(Callback callback);

    @Override
    default void dispatch(ScannedFile file, ResultHandler result) {
        collect(file, new Callback<Object, RPC$RPCHeader$ErrorResponse>() {
            @Override
            public void onSuccess(Object fileId) {
                result.succeed(fileId);
            }

            @Override
            public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                result.fail(error);
            }
        });
    }
}
