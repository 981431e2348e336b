/*
 * Starts a real RpcDispatcher and RpcServer on a loopback port and talks to them through an
 * RpcClient or raw sockets. The first test resolves targets through a registry that is this same
 * server, then checks the answers, the request ids and an INVALID_ARGUMENTS error. The second
 * sends a frame announcing a size over the limit and expects its connection closed while the
 * server still accepts new ones. The third holds a request in an admission control that never
 * admits, and checks that the connection leaves the server's list after the client has gone and
 * the listener is unblocked. Each test shuts down what it started in a finally block.
 */
package com.peldavik.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceSkeleton;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$ResolveTargetBatchRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.AdmissionLimit;
import com.peldavik.rpc.admission.Target;
import com.peldavik.rpc.admission.UnblockListener;
import com.peldavik.rpc.config.RequestLimits;
import com.peldavik.rpc.server.RpcDispatcher;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A client and a server of this package exchange a request and an error response over loopback. */
class RpcLoopbackTest {

    /** Answers with its own address; a target without an id is refused. Keeps the request ids it saw. */
    static class Resolver extends REGISTRYRESOLVERServiceSkeleton {
        /**
         * Put into every answer; it is the server's own port, so the answer points back to it.
         */
        final int port;
        /**
         * Copy-on-write, so the test thread can read the list while calls handled by the
         * dispatcher add to it.
         */
        final List<Long> requestIds = new java.util.concurrent.CopyOnWriteArrayList<>();

        Resolver(int port) {
            this.port = port;
        }

        @Override
        public void resolveTarget(RESOLVER$ResolveTargetRequest request, RpcCall call) {
            // The id is recorded before the argument check, so refused requests are kept too.
            requestIds.add(call.getRequestId());
            // A target from which ServiceUuids yields no uuid is refused here; the test expects
            // this to reach the client as INVALID_ARGUMENTS for "volume:".
            RpcChecks.checkArgument(ServiceUuids.getUuid(request.getTarget()) != null,
                    "no id in %s", request.getTarget());
            call.sendResponse(RESOLVER$ResolveTargetResponse.newBuilder().addAddress(
                    RESOLVER$NetworkEndpoint.newBuilder().setIp("127.0.0.1").setPort(port)).build(), null);
        }

        @Override
        public void resolveTargetBatch(RESOLVER$ResolveTargetBatchRequest request, RpcCall call) {
            throw new UnsupportedOperationException("batch");
        }
    }

    @Test
    void requestAndErrorResponseOverLoopback() throws Exception {
        BufferPool.configureForTesting();
        int port;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago; the
        // server binds it only after the probe is closed.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        RpcDispatcher dispatcher = new RpcDispatcher("T", null, 2);
        Resolver service = new Resolver(port);
        dispatcher.registerService(service);
        dispatcher.start();
        RpcServer server = new RpcServer(port, new InetAddress[] {InetAddress.getLoopbackAddress()},
                dispatcher, null, null, new CallHistory(), "T");
        server.start();
        // The client's only registry target is this server, so resolving "service:1" asks the
        // Resolver above.
        RpcClient client = new RpcClientBuilder()
                .setRegistryTargets(new String[] {"127.0.0.1:" + port}, "localhost").build();
        client.start();
        try {
            // "service:1" is resolved by asking the registry (this server), then called there
            REGISTRYRESOLVERServiceClient resolver = new REGISTRYRESOLVERServiceClient(
                    client.getChannelFactory().createChannel(List.of("service:1"),
                            RetryOptions$RetryBehavior.NEVER));
            RESOLVER$ResolveTargetResponse response = resolver.resolveTarget(
                    RESOLVER$ResolveTargetRequest.newBuilder().setTarget("volume:x").build());
            // The answer carries the server's own port, as Resolver puts it there.
            assertEquals(port, response.getAddress(0).getPort());
            // the metadata service takes a positive request id for a directory entry a request removed
            for (int i = 0; i < 32; i++) {
                resolver.resolveTarget(RESOLVER$ResolveTargetRequest.newBuilder().setTarget("volume:x").build());
            }
            // Every recorded id, the first call's included, must be positive; the list is printed
            // on failure.
            assertTrue(service.requestIds.stream().allMatch(id -> id > 0), service.requestIds.toString());

            // "volume:" has nothing after the colon, so the server's argument check fails and the
            // client throws PBRPCException.
            PBRPCException error = assertThrows(PBRPCException.class, () -> resolver.resolveTarget(
                    RESOLVER$ResolveTargetRequest.newBuilder().setTarget("volume:").build()));
            assertEquals(RPC$ErrorType.INVALID_ARGUMENTS, error.getErrorType());
        } finally {
            // Shut down in the reverse order of start.
            client.shutdown();
            server.shutdown();
            dispatcher.shutdown();
        }
    }

    /** A frame announcing a message above the RPC size limit closes its connection; the server stays up. */
    @Test
    void oversizedFrameClosesTheConnection() throws Exception {
        BufferPool.configureForTesting();
        RpcDispatcher dispatcher = new RpcDispatcher("T", null, 2);
        dispatcher.start();
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        RpcServer server = new RpcServer(port, new InetAddress[] {InetAddress.getLoopbackAddress()},
                dispatcher, null, null, new CallHistory(), "T");
        server.start();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Three ints are written by hand; the second announces a length one byte over
            // RequestLimits.maxMessageSize, and no body follows.
            out.writeInt(10);
            out.writeInt(RequestLimits.maxMessageSize.get() + 1);
            out.writeInt(0);
            out.flush();
            // read() returning -1 means the server closed the connection; with the 5 s socket
            // timeout, a server that keeps it open fails the test instead of hanging it.
            assertEquals(-1, socket.getInputStream().read());
            // A fresh connection still succeeding shows the server kept listening.
            new Socket(InetAddress.getLoopbackAddress(), port).close();
        } finally {
            server.shutdown();
            dispatcher.shutdown();
        }
    }

    /** A client that leaves while admission control holds its connection is dropped from the server's list. */
    @Test
    void clientGoneWhileBlockedLeavesTheConnectionList() throws Exception {
        BufferPool.configureForTesting();
        List<UnblockListener> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Always asks for throttling and never admits, keeping each listener it is given so the
        // test can unblock it later.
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
            public boolean tryAdmit(Target target, UnblockListener listener) {
                held.add(listener);
                return false;
            }
        };
        RpcDispatcher dispatcher = new RpcDispatcher("T", null, 2);
        dispatcher.start();
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        RpcServer server = new RpcServer(port, new InetAddress[] {InetAddress.getLoopbackAddress()},
                dispatcher, null, admission, new CallHistory(), "T");
        server.start();
        try {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                socket.setSoTimeout(5000);
                // A real request frame, call 1 to target "registry" with interface 1 and proc 1,
                // is serialized and its bytes are written raw to the socket.
                ReusableBuffer frame = new RpcMessage(RPC$RPCHeader.newBuilder().setCallId(1)
                        .setMessageType(RPC$MessageType.RPC_REQUEST)
                        .setRequestHeader(RPC$RPCHeader$RequestHeader.newBuilder().setRpcTarget("registry")
                                .setInterfaceId(1).setProcId(1)).build(), null, null).serialize(null)[0];
                byte[] bytes = new byte[frame.remaining()];
                frame.getBuffer().get(bytes);
                socket.getOutputStream().write(bytes);
                // At least one byte must come back before the socket is closed.
                assertTrue(socket.getInputStream().read() >= 0);
            }
            // The client socket is closed by now, but the held connection is still listed.
            assertEquals(1, server.getConnections().size());
            // Unblocking the held listener lets the server handle the closed client; the loop then
            // waits up to 50 × 100 ms for the list to empty.
            held.get(0).unblock();
            for (int i = 0; i < 50 && !server.getConnections().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(server.getConnections().isEmpty());
        } finally {
            server.shutdown();
            dispatcher.shutdown();
        }
    }
}
