package com.peldavik.metadata.query;

import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse$Builder;

/** Turns the entries a query selects into the query's result (aggregates). */
public abstract class QueryProcessor {

    private long visitedCount;

    /** Takes an entry; false if the processor takes no more entries in this batch. */
    public final boolean process(QueryEntry entry, MetadataSession session) {
        visitedCount++;
        return accept(entry, session);
    }

    protected abstract boolean accept(QueryEntry entry, MetadataSession session);

    /** Puts the result into the response. */
    public abstract void fillResponse(MRCQUERYRUNNER$QueryResponse$Builder response);

    /** The entries processed so far. */
    public long getVisitedCount() {
        return visitedCount;
    }
}
