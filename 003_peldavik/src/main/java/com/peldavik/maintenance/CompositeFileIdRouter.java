/*
 * Routes each file id to the first sub-router, in the given order, whose accepts returns true, and
 * records that choice in a concurrent map. A later dispatch for the same id removes the record and
 * passes the request to the recorded sub-router, so accepts must come before dispatch for each id.
 * describe and close go to all sub-routers.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A chain of sub-routers. Each file id is routed to the first sub-router that accepts it.
 */
class CompositeFileIdRouter implements FileIdRouter {
    private final FileIdRouter[] handlers;
    private final ConcurrentMap<Long, FileIdRouter> routes;

    CompositeFileIdRouter(FileIdRouter... handlers) {
        assert handlers.length > 1;
        this.handlers = handlers;
        this.routes = new ConcurrentHashMap<>();
    }

    @Override
    public boolean accepts(long fileId, MRCDATAMODEL$FileIdIndexEntry entry) {
        // An id must not be accepted again before it is dispatched; the assert checks that no
        // route for it is still pending.
        assert !routes.containsKey(fileId);
        for (FileIdRouter dispatcher : handlers) {
            if (dispatcher.accepts(fileId, entry)) {
                routes.put(fileId, dispatcher);

                return true;
            }
        }

        return false;
    }

    @Override
    public void dispatch(ScannedFile request, ResultHandler result) {
        // remove both looks up and clears the route, so each accepted id is dispatched once; an id
        // never accepted yields null here.
        routes.remove(request.getFileId()).dispatch(request, result);
    }

    @Override
    public String describe(boolean verbose) {
        StringBuilder result = new StringBuilder();
        for (FileIdRouter dispatcher : handlers) {
            result.append(dispatcher.describe(verbose) + "<br>\n");
        }

        return result.toString();
    }

    @Override
    public void close() {
        for (FileIdRouter dispatcher : handlers) {
            dispatcher.close();
        }
    }
}
