package com.peldavik.data.ec;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.StorageReplicationService;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceClient;
import com.peldavik.rpc.RpcChannel;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

/**
 * The replication client of a device of this service. Its replica operations are built as for a
 * device of another data service, but handed within the process to the same server side code
 * (StorageReplicationService and its handlers, bound to this one device) instead of being sent;
 * the answer reaches the sender's callbacks as an RPC response would.
 */
class LocalReplicationClient extends ReplicaRpcSender {
    private static final InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);

    private final StorageDevice device;

    LocalReplicationClient(StorageDevice device) {
        super(device.getDeviceId(), new STORAGESERVICEREPLICATIONServiceClient(localChannel(device)), null);
        this.device = device;
    }

    @Override
    public ConfigHelper getDeviceId() {
        return device.getDeviceId();
    }

    @Override
    public boolean isConnected() {
        return device.isRunning();
    }

    @Override
    public boolean isRegistered() {
        return device.isRunning();
    }

    /**
     * Calls the replication service with the request as the RPC server does (an exception not
     * answered becomes the error response); the request's data is freed once it is answered.
     */
    private static RpcChannel localChannel(StorageDevice device) {
        final StorageReplicationService service = new StorageReplicationService(
                Collections.singletonMap(device.getDeviceId().getDeviceId(), device));
        return (interfaceId, procId, request, attachments, control, timeoutMs, timeoutOffset) -> {
            final LocalCall call = new LocalCall(control,
                    attachments == null ? null : (ReusableBuffer) attachments.get(0));
            try {
                service.call(procId, call, request, call.data);
            } catch (Throwable t) {
                if (call.getResponse() == null && !call.hasError()) {
                    call.sendErrorResponse(RpcChecks.toErrorResponse(t));
                }
            }
        };
    }

    /** A call from this data service (a service identity); its answer goes to the RpcControl. */
    private static final class LocalCall extends RpcResult {
        private final RpcControl control;
        private final ReusableBuffer data;

        LocalCall(RpcControl control, ReusableBuffer data) {
            super(new ClientIdentity(ClientIdentity.ServiceType.DATA, loopback, loopback, null, false), null);
            this.control = control;
            this.data = data;
        }

        @Override
        public void sendResponse(Message response, List attachments) {
            super.sendResponse(response, attachments);
            BufferPool.free(data);
            control.onMessageResponse(RPC$RPCHeader.newBuilder()
                    .setMessageType(RPC$MessageType.RPC_RESPONSE_SUCCESS).build(), response,
                    attachments == null || attachments.isEmpty() ? null : (ReusableBuffer) attachments.get(0));
        }

        @Override
        public void sendErrorResponse(RPC$RPCHeader$ErrorResponse error) {
            super.sendErrorResponse(error);
            BufferPool.free(data);
            control.responseReceived(null, RPC$RPCHeader.newBuilder()
                    .setMessageType(RPC$MessageType.RPC_RESPONSE_ERROR).setErrorResponse(error).build(), null, null);
        }
    }
}
