/*
 * Carries the context of one error across the asynchronous path lookup started by
 * CopyFilesTaskProgress.reportError, then passes it back to the six-argument reportError. On
 * success that call gets the resolved path; on failure it gets the SourceFileInfo's string form,
 * so the error is recorded either way.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.SourceFileInfo;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;
import java.util.function.BiConsumer;

class ResponseCallback extends ResultHandler {

    final List entries;
    final BiConsumer consumer;
    final SourceFileInfo copyEntry;
    final String message;
    final ResultHandler delegate;
    final CopyFilesTaskProgress owner;

    ResponseCallback(CopyFilesTaskProgress owner, final List entries, final BiConsumer errorRecorder,
            final SourceFileInfo sourceFileInfo, final String details, final ResultHandler doneCallback) {
        this.owner = owner;
        this.entries = entries;
        this.consumer = errorRecorder;
        this.copyEntry = sourceFileInfo;
        this.message = details;
        this.delegate = doneCallback;
    }

    public void onResponse(final ByteString sourceName) {
        // The path bytes are decoded as UTF-8 before being listed.
        owner.reportError(entries, consumer, copyEntry.getType(), sourceName.toStringUtf8(), message, delegate);
    }

    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // The error response itself is dropped; only the fallback name is recorded, and the done
        // callback still completes.
        owner.reportError(entries, consumer, copyEntry.getType(), copyEntry.toString(), message, delegate);
    }

    @Override
    public void handleResult(Object t) {
        onResponse((ByteString) t);
    }

    @Override
    public void handleError(Object u) {
        onError((RPC$RPCHeader$ErrorResponse) u);
    }
}
