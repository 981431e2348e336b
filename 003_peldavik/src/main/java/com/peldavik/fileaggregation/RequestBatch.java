/*
 * Counts down the replies of a known number of requests, each tied to a ConfigHelper item, into
 * one BatchResult. The result goes to callback.succeed when the count reaches zero, or immediately
 * if it starts at zero. A reply is a success unless its RpcControl throws PBRPCException, and
 * items with no reply are counted through recordFailure.
 */
package com.peldavik.fileaggregation;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC$ErrorType;

import java.io.IOException;

public class RequestBatch {

    /**
     * One shared instance, so the errors list may hold it several times.
     */
    public static final IOException TARGET_INACCESSIBLE_ERROR = new IOException("Target device is inaccessible.");

    private int pendingCount;
    private final BatchResult result;
    private final ResultHandler callback;

    RequestBatch(int count, ResultHandler resultHandler) {
        this.callback = resultHandler;
        result = new BatchResult();
        pendingCount = count;
        if (pendingCount == 0) {
            callback.succeed(result);
        }
    }

    void handleResponse(ConfigHelper o, RpcControl rpcControl) {
        assert pendingCount > 0;

        try {
            rpcControl.get();
            result.successCount++;
        } catch (Exception ex) {
            // get() throws the PBRPCException of a failed request unchecked; anything else goes on.
            if (!(ex instanceof PBRPCException)) {
                // Before the exception leaves, finally still counts the reply and may complete the
                // batch.
                throw ex;
            }
            PBRPCException e = (PBRPCException) ex;
            if (e.getErrorType() == RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST) {
                // A missing target is reported with the shared inaccessible error rather than the
                // RPC exception.
                result.errors.add(TARGET_INACCESSIBLE_ERROR);
            } else {
                result.errors.add(e);
            }
            result.failedItems.add(o);
            result.failureCount++;
        } finally {
            pendingCount--;
            if (pendingCount == 0) {
                callback.succeed(result);
            }
        }
    }

    void recordFailure(ConfigHelper o) {
        result.failedItems.add(o);
        result.errors.add(TARGET_INACCESSIBLE_ERROR);
        result.failureCount++;
        pendingCount--;
        if (pendingCount == 0) {
            callback.succeed(result);
        }
    }
}
