/*
 * Runs a catch-up request through MaintenanceRpcHandler and MaintenanceClient into a JniClient
 * subclass that records the open, catch-up and close calls instead of reaching a server. The
 * handler gets an RpcCall built as a dynamic proxy, which completes a future with the name of the
 * first send method called. The test waits on that future for the answer, then checks the exact
 * order and arguments of the recorded calls.
 */
package com.peldavik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.maintenance.MaintenanceRpcHandler;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode;
import com.peldavik.proto.REMOTEECMAINTENANCE$CatchUpSegmentRequest;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcCall;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** A data service's catch-up request reaches the client as the open of its file and the catch-up of its segment. */
class RemoteMaintenanceTest {

    @Test
    void catchUpOpensTheFileAndCatchesUpTheRequestedSegment() throws Exception {
        TimeSync.startSystemClock();
        List<String> calls = new ArrayList<>();
        JniClient client = new JniClient(new String[] {"localhost:1"}, null, "test", DIRTYPES$ServiceOrDeviceType.CLIENT,
                0, RetryOptions$RetryBehavior.NEVER, true, false, true, null, true) {
            @Override
            public String getClientUuid() {
                return "data-1";
            }

            @Override
            public JNI$OpenResponse openFileByIdWithOffset(RPC$UserCredentials credentials, String volume, long fileId,
                    int flags, long sizeHint, boolean exclusive, boolean autorepair, byte[] sizeMap, boolean lazyRead,
                    MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode mode) {
                calls.add("open " + volume + " " + fileId);
                // Handle 7 returned here must be the handle that catchUpSegment and closeFile
                // receive later, as the expected list shows.
                return JNI$OpenResponse.newBuilder().setFileHandle(7).build();
            }

            @Override
            void catchUpSegment(long fileHandle, long segmentStartOffset, Collection<Integer> objectOrder) {
                calls.add("catchUp " + fileHandle + " " + segmentStartOffset + " " + objectOrder);
            }

            @Override
            public void closeFile(RPC$UserCredentials credentials, long fileHandle) {
                calls.add("close " + fileHandle);
            }
        };
        // Runnable::run as the executor runs each task on the thread that submits it.
        TaskExecutor tasks = new TaskExecutor(Runnable::run);
        tasks.enableTask("RemoteEcMaintenance");
        MaintenanceRpcHandler handler = new MaintenanceRpcHandler(new MaintenanceClient("test", client, tasks, null,
                new PrioritizedExecutor(Executors.newSingleThreadExecutor(), 0, 1)));
        CompletableFuture<String> answer = new CompletableFuture<>();
        // Only methods whose names start with send complete the future; every other method call on
        // the proxy just returns null.
        RpcCall call = (RpcCall) Proxy.newProxyInstance(RpcCall.class.getClassLoader(), new Class<?>[] {RpcCall.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("send")) {
                        answer.complete(method.getName());
                    }
                    return null;
                });

        // The segment offset 1 << 20 is 1048576, and the stripe ids are added as 2 then 0; the
        // recorded catch-up shows both arriving unchanged, in that order, as the object order.
        handler.catchUpSegment(REMOTEECMAINTENANCE$CatchUpSegmentRequest.newBuilder().setVolumeId("vol").setFileId(42)
                .setSegmentOffset(1 << 20).addStripeId(2).addStripeId(0).build(), call);

        // The 30-second wait covers the hand-off to the single-thread executor; sendResponse,
        // rather than some other send method, is the expected answer.
        assertEquals("sendResponse", answer.get(30, TimeUnit.SECONDS));
        // Open, catch-up and close must come in this order, with volume vol, file id 42 and handle
        // 7 throughout.
        assertEquals(List.of("open vol 42", "catchUp 7 1048576 [2, 0]", "close 7"), calls);
    }
}
