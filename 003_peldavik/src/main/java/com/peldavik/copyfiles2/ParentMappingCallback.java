/*
 * Adapts a mapping outcome for lookupDestination callers. On success it returns the destination
 * directory id of the entry's parent; on failure it passes the MappingResult through, which may be
 * a skip marker rather than an error.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;

class ParentMappingCallback extends ResultHandler {
    final DirectoryMapper mapper;
    final ResultHandler callback;
    final SourceFileInfo entry;

    ParentMappingCallback(DirectoryMapper mapper, ResultHandler callback, SourceFileInfo entry) {
        this.mapper = mapper;
        this.callback = callback;
        this.entry = entry;
    }

    public void onParentResolved(Void r) {
        callback.succeed(mapper.getDestinationId(entry.getParentId()));
    }

    public void onParentMapping(MappingResult mappingResult) {
        callback.fail(mappingResult);
    }

    @Override
    public void onSuccess(Object result) {
        onParentResolved((Void) result);
    }

    @Override
    public void onFailure(Object error) {
        onParentMapping((MappingResult) error);
    }
}
