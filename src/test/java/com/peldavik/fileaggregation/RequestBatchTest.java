/*
 * Feeds RequestBatch one RpcControl per target and checks the BatchResult it hands to its
 * ResultHandler once the expected number of responses has arrived. answer() fakes a response whose
 * get() either returns or rethrows a given exception. Each test thus decides per target whether
 * the call succeeded, failed with an RPC error, or failed with some other exception.
 */
package com.peldavik.fileaggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.RPC$ErrorType;
import org.junit.jupiter.api.Test;

class RequestBatchTest {

    /**
     * Throws any Throwable without declaring it. The cast to E is erased at runtime, and callers
     * infer an unchecked E, so no checked exception has to be handled.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    /** A response that failed with the given error, or succeeded when it is null. */
    private static RpcControl answer(Exception error) {
        return new RpcControl(null) {
            @Override
            public Object get() {
                // Rethrows the stored exception unchanged, so the batch sees the PBRPCException or
                // other exception itself.
                if (error != null) {
                    sneakyThrow(error);
                }
                return null;
            }
        };
    }

    private static ConfigHelper device(long id) {
        return new ConfigHelper(id, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
    }

    @Test
    void batchReportsOnceAllResponsesArrivedAndMapsMissingTargets() {
        // A one-element array, so the anonymous handler can store the result it receives.
        BatchResult[] reported = new BatchResult[1];
        RequestBatch batch = new RequestBatch(3, new ResultHandler<BatchResult, Object>() {
            @Override
            public void onSuccess(BatchResult result) {
                reported[0] = result;
            }
        });
        PBRPCException gone = new PBRPCException(RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST, "no such device");
        PBRPCException busy = new PBRPCException(RPC$ErrorType.IO_ERROR, "busy");
        // Three responses are expected, so nothing is reported after the first two.
        batch.handleResponse(device(1), answer(null));
        batch.handleResponse(device(2), answer(gone));
        assertNull(reported[0]);
        batch.handleResponse(device(3), answer(busy));

        BatchResult result = reported[0];
        assertEquals(1, result.getSuccessCount());
        assertEquals(2, result.getFailureCount());
        // RPC_TARGET_DOES_NOT_EXIST is replaced by the shared TARGET_INACCESSIBLE_ERROR instance,
        // while the IO_ERROR exception is kept as the same object. Errors stay in arrival order: 1
        // success and 2 failures.
        assertSame(RequestBatch.TARGET_INACCESSIBLE_ERROR, result.getErrors().get(0));
        assertSame(busy, result.getErrors().get(1));
        assertEquals(2, result.getFailedItems().size());
    }

    @Test
    void otherExceptionsPassThroughButStillCountTowardCompletion() {
        BatchResult[] reported = new BatchResult[1];
        RequestBatch batch = new RequestBatch(1, new ResultHandler<BatchResult, Object>() {
            @Override
            public void onSuccess(BatchResult result) {
                reported[0] = result;
            }
        });
        // An exception other than PBRPCException propagates out of handleResponse. The batch of
        // one still reports, counting that response as neither success nor failure.
        assertThrows(IllegalStateException.class,
                () -> batch.handleResponse(device(1), answer(new IllegalStateException("bug"))));
        assertEquals(0, reported[0].getFailureCount() + reported[0].getSuccessCount());

        // A batch of zero reports right away.
        new RequestBatch(0, new ResultHandler<BatchResult, Object>() {
            @Override
            public void onSuccess(BatchResult result) {
                reported[0] = result;
            }
        });
        assertEquals(0, reported[0].getSuccessCount());
    }
}
