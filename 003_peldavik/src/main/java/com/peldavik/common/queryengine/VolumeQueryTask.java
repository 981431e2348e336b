/*
 * Runs a query against one volume as a chain of batched RPCs to a single service. startQuery lets
 * the QueryRun shape the request, then adds the volume uuid, the batch size and the cursor from
 * the previous reply, and sends it with infinite retries. onResponse stores the reply, rescales
 * the batch size from the reported processing time and reports progress. It then hands the batch
 * to the run together with a ContinuationTask that signals whether another round is needed. A
 * failed RPC or a failure while absorbing the batch ends the volume through notifyVolumeCompleted.
 * The asserts expect at most one request in flight and no restart after an error.
 */
package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponseListener;
import com.peldavik.proto.DIRVOLUMES$VolumeNameMapping;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.proto.MRCQUERYRUNNERServiceClient;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

/**
 * Processes the query execution for a single volume.
 */
class VolumeQueryTask implements VolumeQueryTarget, RpcResponseListener {
    final QueryRun queryRun;
    final DIRVOLUMES$VolumeNameMapping volumeMapping;
    private final MRCQUERYRUNNERServiceClient queryClient;
    /**
     * Starts at QueryRun.INITIAL_BATCH_SIZE and is rescaled after each response, so the tuning
     * carries over between batches of this volume.
     */
    private int batchSize;
    /**
     * Set by onResponse and cleared by the next startQuery once its cursor has been copied. A
     * non-null value means a reply has arrived but has not yet been continued.
     */
    private MRCQUERYRUNNER$QueryResponse lastResponse;
    private RPC$RPCHeader$ErrorResponse lastError;
    private RpcControl rpcControl;

    /**
     * Set on every startQuery and passed along with completion notices. It is package-visible so
     * that ContinuationTask can read it.
     */
    String serviceUuid;

    VolumeQueryTask(final QueryRun queryRun,
            DIRVOLUMES$VolumeNameMapping volumeMapping, MRCQUERYRUNNERServiceClient queryClient) {
        this.queryRun = queryRun;
        this.volumeMapping = volumeMapping;
        this.queryClient = queryClient;
        this.lastError = null;
        this.batchSize = QueryRun.INITIAL_BATCH_SIZE.get();
    }

    @Override
    public void startQuery(final String serviceUuid) {
        this.serviceUuid = serviceUuid;

        MRCQUERYRUNNER$QueryRequest$Builder queryBuilder = MRCQUERYRUNNER$QueryRequest.newBuilder();
        queryRun.customizeQueryRequest(queryBuilder, volumeMapping.getUuid(), volumeMapping.getTenantId());
        assert !queryBuilder.hasVolumeUuid() : "volume uuid is set by engine";
        assert queryBuilder.hasIndex();
        assert queryBuilder.hasQueryProcessor();
        // lastError is never reset, so a task that has failed must not be started again.
        assert lastError == null : lastError;

        queryBuilder.setVolumeUuid(volumeMapping.getUuid())
                .setBatchSize(batchSize);

        // Continue where the previous batch ended
        if (lastResponse != null) {
            queryBuilder.setContinuationCursor(lastResponse.getContinuationCursor());
            lastResponse = null;
        }

        rpcControl = new RpcControl(MRCQUERYRUNNER$QueryResponse.getDefaultInstance());
        rpcControl.setListener(this);
        rpcControl.setOverrideCredentials(queryRun.userCredentials);
        rpcControl.setRetryOptions(RetryOptions.fromBehavior(RetryOptions$RetryBehavior.INFINITELY));
        queryClient.runQuery(queryBuilder.build(), rpcControl);
    }

    @Override
    public void onResponse(RpcControl rpcControl) {
        assert lastResponse == null : "Multiple requests in flight?";
        assert lastError == null : lastError;

        final MRCQUERYRUNNER$QueryResponse response;
        try {
            // the calls below raise it without declaring it
            if (false) {
                throw (PBRPCException) null;
            }
            response = lastResponse = (MRCQUERYRUNNER$QueryResponse) rpcControl.get();
        } catch (PBRPCException ex) {
            lastError = ex.getErrorResponse();
            queryRun.notifyVolumeCompleted(volumeMapping.getUuid(), lastError, serviceUuid, null);
            return;
        }
        // Adjust the batch size based on the time it took to process the last batch
        if (response.getQueryProgress().getBatchProcessingTimeMillis() > 0) {
            double adjustmentFactor = QueryRun.BATCH_TARGET_TIME.getInMs()
                    / response.getQueryProgress().getBatchProcessingTimeMillis();
            // For a target of 1000 ms, a 1500 ms batch scales by 0.9, a 700 ms batch by 1.1, a 400
            // ms batch by 1.5, and a 50 ms batch by 20/2 = 10.
            adjustmentFactor = adjustmentFactor < 1 ? 0.9
                    : adjustmentFactor < 2 ? 1.1
                    : adjustmentFactor > 10 ? adjustmentFactor / 2
                    : 1.5;
            // The int cast truncates, so a batch size of 5 scaled by 0.9 becomes 4.
            batchSize = (int)(batchSize * adjustmentFactor);
        } else {
            // A zero reported time gives no ratio to work from, so the batch simply grows a
            // hundredfold, for example from 50 to 5000.
            batchSize *= 100;
        }
        queryRun.reportProgress(volumeMapping.getUuid(), response.getQueryProgress());
        try {
            // The run receives the continuation together with the batch. Whether the volume
            // finishes or asks again is decided only when that task runs.
            queryRun.absorbBatchResponse(response, new ContinuationTask(this, response));
        } catch (ErrorResponseException exc) {
            lastError = exc.getErrorResponse();
            queryRun.notifyVolumeCompleted(volumeMapping.getUuid(), lastError, serviceUuid,
                    response.hasServiceUuid() ? response.getServiceUuid() : null);
            return;
        }
    }

    /**
     * Cancels the most recent request's RpcControl and does nothing before the first startQuery.
     */
    synchronized public void cancel() {
        if (rpcControl != null) {
            rpcControl.cancel();
        }
    }

    @Override
    public String getVolumeUuid() {
        return volumeMapping.getUuid();
    }

}
