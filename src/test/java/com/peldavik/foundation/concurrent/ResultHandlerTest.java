package com.peldavik.foundation.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ResultHandlerTest {

    @Test
    void outcomesReachTheHookASubclassOverrides() throws Exception {
        List<Object> seen = new ArrayList<>();
        ResultHandler<String, RPC$RPCHeader$ErrorResponse> handler = new ResultHandler<>() {
            @Override
            public void onComplete(String result) {
                seen.add(result);
            }

            @Override
            public void handleError(RPC$RPCHeader$ErrorResponse error) {
                seen.add(error.getErrorType());
            }
        };
        handler.succeed("done");
        handler.fail(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.TIMEOUT).build());
        assertEquals(List.of("done", RPC$ErrorType.TIMEOUT), seen);

        CompletionWaiter ok = CompletionWaiter.create();
        ok.succeed(42);
        ok.fail("ignored, the first outcome counts");
        assertEquals(42, ok.await());

        CompletionWaiter failed = CompletionWaiter.create();
        failed.fail(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.QUEUE_FULL).build());
        assertEquals(RPC$ErrorType.QUEUE_FULL, assertThrows(ErrorResponseException.class, failed::await).getErrorType());
        assertNull(CompletionWaiter.create().await(1));
    }
}
