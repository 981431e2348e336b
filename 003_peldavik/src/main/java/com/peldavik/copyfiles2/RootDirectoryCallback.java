/*
 * Receives the destination root id resolved from the configured destination path and stores it in
 * the mapper before signalling the caller.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class RootDirectoryCallback extends ResultHandler {
    final DirectoryMapper mapper;
    final ResultHandler callerHandler;

    RootDirectoryCallback(DirectoryMapper mapper, ResultHandler callerHandler) {
        this.mapper = mapper;
        this.callerHandler = callerHandler;
    }

    public void onRootId(Long rootDirectoryId) {
        mapper.rootDirectoryId = rootDirectoryId;
        callerHandler.succeed(null);
    }

    public void onRootError(RPC$RPCHeader$ErrorResponse error) {
        // The raw ErrorResponse is passed on rather than a MappingResult, so
        // InitDirMappingCallback can report it directly.
        callerHandler.fail(error);
    }

    @Override
    public void onSuccess(Object result) {
        onRootId((Long) result);
    }

    @Override
    public void onFailure(Object error) {
        onRootError((RPC$RPCHeader$ErrorResponse) error);
    }
}
