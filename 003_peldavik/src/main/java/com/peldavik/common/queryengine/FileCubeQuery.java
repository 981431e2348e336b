/*
 * Runs a query that builds a data cube of file metadata over every volume picked by tenant or
 * volume uuid. Each request asks for the file-id index and the built-in
 * FILEMETADATA_TO_FILEINDEXER_DATACUBE processor. Each batch response carries three named
 * aggregates: two cubes and a table of extended attribute names. The cubes are merged into two
 * CubeAggregators and the names into a set, all shared across batches of every volume. Once the
 * query is finished, getResultRows formats these into a JSON string and returns it as a single
 * one-column row.
 */
package com.peldavik.common.queryengine;

import com.google.protobuf.ByteString;
import com.peldavik.common.datacube.CubeAggregator;
import com.peldavik.common.datacube.CubeFormatter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES$DataCubeAggregate;
import com.peldavik.proto.AGGREGATES$TableAggregate;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$IterateIndex;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.rpc.ChannelFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileCubeQuery extends BaseQuery {
    public static final String FILECUBE_AGGREGATE = "filecube";
    public static final String GLOBALS_AGGREGATE = "globals";
    public static final String XATTR_NAMES_AGGREGATE = "xattrnames";
    /**
     * Both aggregators are created lazily from the dimension and value counts of the first batch,
     * so they stay null until a response has been absorbed.
     */
    private CubeAggregator fileCubeAggregator;
    private CubeAggregator globalsAggregator;
    /**
     * Union of attribute names over all batches. Duplicates from different volumes collapse into
     * one entry.
     */
    private final Set<ByteString> xattrNames = new HashSet<>();
    private final Set<String> tenantIds;
    private final Set<String> volumeUuids;

    public FileCubeQuery(ChannelFactory channelFactory, QueryQueue queue, Set<String> tenantIds, Set<String> volumeUuids) {
        super(channelFactory, queue);
        this.tenantIds = tenantIds;
        this.volumeUuids = volumeUuids;
    }

    @Override
    protected void absorbBatchResponse(MRCQUERYRUNNER$QueryResponse batchResponse, Runnable done) throws ErrorResponseException {
        AGGREGATES$DataCubeAggregate batchCube = getAggregate(batchResponse, FILECUBE_AGGREGATE).getDataCube();
        if (fileCubeAggregator == null) {
            fileCubeAggregator = new CubeAggregator(batchCube.getDimensionNameCount(), batchCube.getValueNameCount());
        }
        fileCubeAggregator.merge(batchCube);
        
        AGGREGATES$DataCubeAggregate globalsCube = getAggregate(batchResponse, GLOBALS_AGGREGATE).getDataCube();
        if (globalsAggregator == null) {
            globalsAggregator = new CubeAggregator(globalsCube.getDimensionNameCount(), globalsCube.getValueNameCount());
        }
        globalsAggregator.merge(globalsCube);
        
        AGGREGATES$TableAggregate xattrNameCube = getAggregate(batchResponse, XATTR_NAMES_AGGREGATE).getTable();
        // Only row 0 of the table is read, and its columns are the attribute names.
        xattrNames.addAll(xattrNameCube.getRow(0).getColumnList());

        // The continuation runs synchronously, and only after all three aggregates have been
        // merged.
        done.run();
    }
    
    @Override
    protected void customizeQueryRequest(MRCQUERYRUNNER$QueryRequest$Builder requestBuilder, String volumeUuid, String tenantUuid) {
        requestBuilder.setQueryProcessor(MRCQUERYRUNNER$QueryProcessor.newBuilder()
                .setBuiltinProcessor(MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor.FILEMETADATA_TO_FILEINDEXER_DATACUBE));
        requestBuilder.setIndex(MRCQUERYRUNNER$QueryRequest$IterateIndex.FILE_ID_INDEX);

    }


    @Override
    public List<AGGREGATES$TableRow> getResultRows() {
        // Returns null, not an empty list, while the query is still running, so callers must check
        // for null.
        if (!isFinished()) {
            return null;
        }

        CubeFormatter formatter = new CubeFormatter();
        formatter.addCube(fileCubeAggregator);
        String replyJson = formatter.format(getVolumesTotal(), "", globalsAggregator, xattrNames);
        
        return Collections.singletonList(AGGREGATES$TableRow.newBuilder().addColumn(ByteString.copyFromUtf8(replyJson)).build());
    }

    @Override
    protected boolean isQueryTarget(String volumeUuid, String tenantUuid) {
        // When both sets are empty, every volume is a target. Otherwise a volume matches if its
        // tenant or its own uuid is listed. For example, tenantIds={t1} with an empty volumeUuids
        // selects every volume of tenant t1.
        return (tenantIds.isEmpty() && volumeUuids.isEmpty()) 
                || tenantIds.contains(tenantUuid)
                || volumeUuids.contains(volumeUuid);
    }
}
