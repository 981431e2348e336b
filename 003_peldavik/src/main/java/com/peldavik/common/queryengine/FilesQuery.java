/*
 * Runs a query that returns file rows chosen by a text filter, with property selection and
 * aggregation delegated to PropertyAggregation. configure fills both the filter and the
 * aggregation, and later request building and batch absorption read them. Each request names the
 * aggregation's built-in processor, its selected properties and its function names. It walks
 * either the file-id or the directory-tree index and carries the filter built for that volume and
 * tenant. Batch rows, the finish signal and result collection are all handed to the aggregation.
 */
package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES$TableAggregate;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$IterateIndex;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.rpc.ChannelFactory;

import java.util.List;

public class FilesQuery extends BaseQuery {
    public final static String FILES_AGGREGATE = "files";
    private final boolean useFileIdIndex;
    private final QueryFilterBuilder queryFilter;
    private final PropertyAggregation aggregation;
        
    public FilesQuery(ChannelFactory channelFactory, QueryQueue queue, boolean useFileIdIndex) {
        super(channelFactory, queue);
        this.useFileIdIndex = useFileIdIndex;
        queryFilter = new QueryFilterBuilder();
        aggregation = new PropertyAggregation();
    }

    /**
     * Blank queryText leaves the filter unset, so every volume becomes a target and requests carry
     * no filter. A query that cannot be tokenized surfaces as an INVALID_ARGUMENTS
     * ErrorResponseException.
     */
    public void configure(String queryText, List properties, List aggregationFunctions) 
            throws ErrorResponseException {
        queryFilter.parse(queryText);
        aggregation.configure(properties, aggregationFunctions);
    }
    
    @Override
    protected void customizeQueryRequest(MRCQUERYRUNNER$QueryRequest$Builder request, String volumeUuid, String tenantUuid) {
        MRCQUERYRUNNER$QueryProcessor$Builder qp = MRCQUERYRUNNER$QueryProcessor.newBuilder()
                .setBuiltinProcessor(aggregation.getBuiltinProcessor())
                .addAllSelectProperty(aggregation.getSelectProperties())
                .addAllSelectPropertyName(aggregation.getSelectPropertyNames())
                .addAllAggregationFunctionName(aggregation.getAggregationFunctionNames());
        request.setQueryProcessor(qp);
        // The index choice is fixed at construction and applies to every volume. false walks the
        // directory tree.
        request.setIndex(useFileIdIndex ? MRCQUERYRUNNER$QueryRequest$IterateIndex.FILE_ID_INDEX
                : MRCQUERYRUNNER$QueryRequest$IterateIndex.DIRECTORY_TREE_INDEX);
        
        MRCQUERYRUNNER$QueryFilter filter = queryFilter.buildFilter(volumeUuid, tenantUuid);
        // buildFilter returns null when no filter text was parsed, and the request field is then
        // left unset.
        if (filter != null) {
            request.setQueryFilter(filter);
        }
    }

    @Override
    protected void absorbBatchResponse(MRCQUERYRUNNER$QueryResponse batchResponse, Runnable done) throws ErrorResponseException {
        AGGREGATES$TableAggregate batchTable = getAggregate(batchResponse, FILES_AGGREGATE).getTable();
        // done is passed through, so the aggregation decides when the continuation runs.
        aggregation.absorbRows(batchTable.getRowList(), done);
    }

    @Override
    public List<AGGREGATES$TableRow> getResultRows() {
        return aggregation.collectResults();
    }

    @Override
    protected void notifyIsFinished() {
        aggregation.notifyIsFinished();
    }

    @Override
    protected boolean isQueryTarget(String volumeUuid, String tenantUuid) {
        return queryFilter.isQueryTarget(volumeUuid, tenantUuid);
    }

}
