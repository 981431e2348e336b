package com.peldavik.foundation.pbrpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Empty;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ClientTarget;
import com.peldavik.rpc.ResponseSink;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * RpcClient.send hands a request to its connection before the connection takes it: a request the
 * connection refuses (endpoint known unavailable) is failed, not dropped unanswered.
 */
class ConnectionTest {
    @Test
    void refusedRequestIsFailed() throws Exception {
        // A one-element array lets the anonymous sink record the error type. It stays null if the
        // request is never failed.
        RPC$ErrorType[] failed = new RPC$ErrorType[1];
        ResponseSink sink = new ResponseSink() {
            @Override
            public void responseReceived(InetSocketAddress remote, RPC$RPCHeader response, ReusableBuffer data,
                    ReusableBuffer mask) {
            }

            @Override
            public void requestFailed(InetSocketAddress remote, RPC$ErrorType type, String message) {
                failed[0] = type;
            }

            @Override
            public void setTimestamps(long sent, long received) {
            }
        };
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 1);
        // The connection is marked unavailable right after construction, before any request
        // reaches it.
        Connection connection = new Connection(null, address, null, false, 1000, 0, null, null);
        connection.setEndpointAvailable(false);
        RpcClientRequest request = new RpcClientRequest(null, 1, 1, 1, new ClientTarget("t", address, false),
                Empty.getDefaultInstance(), null, sink, 0, 0, false, null, 0, 0, 0);
        // A refused request makes enqueue return null and is failed through the sink with
        // DEVICE_NOT_AVAILABLE. The check right after needs no waiting, so the failure is reported
        // before enqueue returns.
        assertNull(connection.enqueue(request));
        assertEquals(RPC$ErrorType.DEVICE_NOT_AVAILABLE, failed[0]);
    }

    /** Only requests of a FIFO channel ask for a connection of their own. */
    @Test
    void onlyFifoChannelRequestsOverwriteFifo() {
        List<RpcClientRequest> sent = new ArrayList<>();
        // The endpoint only records requests in arrival order. So sent.get(0) comes from the
        // direct channel and sent.get(1) from the FIFO channel.
        RpcEndpoint endpoint = new RpcEndpoint() {
            @Override public void send(RpcClientRequest request) { sent.add(request); }
            @Override public PeriodicScheduler getWorker() { return null; }
        };
        ChannelFactory factory = new ChannelFactory(endpoint, null, null, null, null) { };
        // Both channels target the same address and send the same method and message, so only the
        // kind of channel differs between the two requests.
        factory.createDirectChannelForTest(new InetSocketAddress("127.0.0.1", 1)).sendRequest(1, 1,
                Empty.getDefaultInstance(), null, new RpcControl(Empty.getDefaultInstance()), null, 0);
        factory.createFifoChannel("127.0.0.1:1").sendRequest(1, 1,
                Empty.getDefaultInstance(), null, new RpcControl(Empty.getDefaultInstance()), null, 0);
        // The direct channel's request leaves overwrite-FIFO false; the FIFO channel's request
        // sets it.
        assertFalse(sent.get(0).isOverwriteFifo());
        assertTrue(sent.get(1).isOverwriteFifo());
    }
}
