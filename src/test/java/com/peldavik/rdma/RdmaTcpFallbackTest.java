/*
 * Checks how the RDMA layer behaves when the runtime finds no RDMA devices, and how a connection
 * keeps track of its requests. The server and client tests call RdmaRuntime.initialize() first.
 * They then check that the server never turns on and that the client only passes start and
 * shutdown on to its TCP endpoint. The other tests build RdmaConnection objects by hand. They use
 * them to check admission release, call-history text and interim responses.
 */
package com.peldavik.rdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.AdmissionLimit;
import com.peldavik.rpc.admission.Target;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Without RDMA devices the RDMA server stays off (all traffic is TCP); its request bookkeeping. */
class RdmaTcpFallbackTest {
    @Test
    void serverStaysOffWithoutRdmaOrLicence() {
        RdmaRuntime.initialize();
        // Every later assertion in this test assumes the host has no RDMA devices; if it had any,
        // this check fails first.
        assertEquals(RdmaState.UNAVAILABLE, RdmaRuntime.getState());
        // Both licence values are tried, because without RDMA the server must stay off whether or
        // not it is licensed.
        for (boolean licensed : new boolean[] {true, false}) {
            // With nulls for the other constructor arguments, the lifecycle calls below must
            // complete without using them.
            RdmaRpcServer server = new RdmaRpcServer(null, null, null, licensed);
            assertFalse(server.isEnabled());
            // The whole lifecycle runs on the disabled server; none of these calls may throw, and
            // no statistics may appear.
            server.start();
            server.shutdown();
            server.destroy();
            assertTrue(server.getStatistics().isEmpty());
        }
    }

    @Test
    void clientWithoutRdmaRunsOnItsTcpEndpoint() {
        RdmaRuntime.initialize();
        List<String> calls = new ArrayList<>();
        // Records the lifecycle calls, so the test can check that the client passes start and
        // shutdown on to TCP in that order.
        RpcEndpoint tcp = new RpcEndpoint() {
            @Override public void start() { calls.add("start"); }
            @Override public void shutdown() { calls.add("shutdown"); }
            // Left empty because this test sends no request.
            @Override public void send(RpcClientRequest request) { }
            @Override public PeriodicScheduler getWorker() { return null; }
        };
        RdmaRpcClient client = new RdmaRpcClient(tcp, null);
        client.start();
        // Without RDMA no per-device clients are created, so the array is empty.
        assertEquals(0, client.getClients().length);
        client.shutdown();
        // The exact list proves one start and one shutdown, in order, with nothing else.
        assertEquals(List.of("start", "shutdown"), calls);
    }

    @Test
    void answeredRequestIsReleasedOnce() throws Exception {
        List<Long> released = new ArrayList<>();
        // Stub admission control that records each released request id; releases only reach it if
        // the state treats the queue pair as registered.
        AdmissionControl admission = new AdmissionControl() {
            @Override
            public AdmissionLimit admit(String throttleCategory, int priority) {
                return null;
            }

            @Override
            public boolean requiresThrottling() {
                return true;
            }

            @Override
            public void release(Target target, long requestId) {
                released.add(requestId);
            }
        };
        QueuePairRegistry registry = new QueuePairRegistry(admission, null);
        registry.register(7, null);
        RdmaConnection connection = registry.getQueuePair(7);
        // A request header with a target and interface and procedure ids is registered before
        // request 42.
        connection.registerHeader(RPC$RPCHeader$RequestHeader.newBuilder().setRpcTarget("storage_device:1")
                .setInterfaceId(1).setProcId(1).build());
        QueuePairState state = new QueuePairState(registry);
        connection.registerRequest(42);
        // Both flags are set by hand, so requestFinished sees the queue pair and admission control
        // as registered.
        state.queuePairRegistered = true;
        state.admissionControlRegistered = true;

        // The same request is finished twice; it must be released only once, since after the first
        // call 42 is no longer pending.
        state.requestFinished(connection, 42);
        state.requestFinished(connection, 42);
        assertEquals(List.of(42L), released);
        assertTrue(connection.getPendingRequests().isEmpty());
        // The queue pair stays registered after its request ends: the status map still maps 7 to
        // this same connection.
        assertEquals("{7=" + connection + "}", registry.getQueuePairStatuses().toString());
    }

    /** The call history describes a request received over RDMA like one received over TCP. */
    @Test
    void callHistoryDescribesAnRdmaRequest() throws Exception {
        // The buffer pool must be configured before allocate is called.
        BufferPool.configureForTesting();
        byte[] header = RPC$RPCHeader.newBuilder().setCallId(7).build().toByteArray();
        ReusableBuffer buffer = BufferPool.allocate(header.length);
        // flip makes the buffer readable from position 0 to the header's length, as the request
        // expects to parse it.
        buffer.getBuffer().put(header).flip();
        RpcRequest request = new RpcRequest(new RdmaConnection(1, null), 0);
        request.setBuffers(buffer, null, null);
        // describeCalls returns one entry per request; the first is cast to String to search its
        // text.
        String entry = (String) new CallHistory().describeCalls(List.of(request)).get(0);
        // The entry names the sender with an rdma scheme; the entry itself is the failure message.
        assertTrue(entry.contains("from rdma://"), entry);
    }

    /** An interim response to a request received over RDMA goes out on its queue pair; the request stays open. */
    @Test
    void interimResponseGoesOutOnTheQueuePair() throws Exception {
        BufferPool.configureForTesting();
        List<RPC$RPCHeader> sent = new ArrayList<>();
        // Overrides sendResponse to capture each header, so nothing goes over a real queue pair.
        RdmaConnection connection = new RdmaConnection(1, null) {
            @Override
            public void sendResponse(Object responseObject, RPC$RPCHeader header, Message message, List attachments) {
                sent.add(header);
            }
        };
        byte[] header = RPC$RPCHeader.newBuilder().setCallId(7).build().toByteArray();
        ReusableBuffer buffer = BufferPool.allocate(header.length);
        buffer.getBuffer().put(header).flip();
        RpcRequest request = new RpcRequest(connection, 0);
        request.setBuffers(buffer, null, null);
        request.sendInterimResponse(Empty.getDefaultInstance());
        assertEquals(1, sent.size());
        // The header must be marked interim and carry call id 7, taken from the request's own
        // header.
        assertTrue(sent.get(0).getInterimResponse());
        assertEquals(7, sent.get(0).getCallId());
        // No final response is recorded, so the request is still open.
        assertEquals(null, request.getResponse());
    }
}
