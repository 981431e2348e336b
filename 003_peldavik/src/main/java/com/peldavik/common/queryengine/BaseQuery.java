package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES$Aggregate;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ChannelFactory;

import java.util.List;

/** A query of a given kind (its processor and results) over the volumes of the cluster. */
public abstract class BaseQuery extends QueryRun {

    protected BaseQuery(ChannelFactory channelFactory, QueryQueue queue) {
        super(channelFactory, queue);
    }

    /** The result rows collected so far (or null while a query that has only final results runs). */
    public abstract List<AGGREGATES$TableRow> getResultRows();

    /** The aggregate of the given name in a batch response. */
    protected static AGGREGATES$Aggregate getAggregate(MRCQUERYRUNNER$QueryResponse response, String name)
            throws ErrorResponseException {
        for (AGGREGATES$Aggregate aggregate : response.getAggregateList()) {
            if (aggregate.getName().equals(name)) {
                return aggregate;
            }
        }
        throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                "Query response without aggregate %s", name);
    }
}
