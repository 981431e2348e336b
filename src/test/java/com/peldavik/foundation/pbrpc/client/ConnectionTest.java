package com.peldavik.foundation.pbrpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.Empty;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.rpc.ClientTarget;
import com.peldavik.rpc.ResponseSink;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * RpcClient.send hands a request to its connection before the connection takes it: a request the
 * connection refuses (endpoint known unavailable) is failed, not dropped unanswered.
 */
class ConnectionTest {
    @Test
    void refusedRequestIsFailed() throws Exception {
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
        Connection connection = new Connection(null, address, null, false, 1000, 0, null, null);
        connection.setEndpointAvailable(false);
        RpcClientRequest request = new RpcClientRequest(null, 1, 1, 1, new ClientTarget("t", address, false),
                Empty.getDefaultInstance(), null, sink, 0, 0, false, null, 0, 0, 0);
        assertNull(connection.enqueue(request));
        assertEquals(RPC$ErrorType.DEVICE_NOT_AVAILABLE, failed[0]);
    }
}
