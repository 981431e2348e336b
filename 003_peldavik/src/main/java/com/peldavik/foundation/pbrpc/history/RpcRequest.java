/*
 * Carries one request received by an RPC server, either over a ServerConnection (first
 * constructor) or from an RDMA queue pair (second constructor, then setBuffers), and sends its
 * answer back the way it came. Every final answer goes through send, which records the RpcResponse
 * under the monitor, throws on a second answer, frees the received buffers and hands the response
 * on; for RDMA, responseSent then releases the queue pair state, tells the write-done handler and
 * calls cancel on failure. Interim responses bypass send and leave the request open. cancel takes
 * the listener list once under the lock, so listeners added until then run at most once.
 */
package com.peldavik.foundation.pbrpc.history;

import com.google.protobuf.Empty;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.ServerConnection;
import com.peldavik.rdma.QueuePairState;
import com.peldavik.rdma.RdmaConnection;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse$Builder;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.Cancellable;
import com.peldavik.rpc.RpcCall;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * One request received by an RPC server, and the call its handler answers through. Exactly one
 * final response (or error) is sent; interim responses may come before it.
 */
public class RpcRequest extends ExecutionContext implements RpcCall {
    /**
     * Null marks an RDMA request: rdmaConnection is then set, and every branch that sends or asks
     * for the peer tests this field.
     */
    private final ServerConnection connection;
    private RPC$RPCHeader header;
    private ReusableBuffer message;
    private ReusableBuffer data;
    private Message requestMessage;
    /**
     * Taken at construction; the RDMA constructor replaces it with the trace start it is given.
     */
    private long receiveTime = System.nanoTime();
    private String rpcTarget;
    private Object attachment;
    private List<Cancellable> cancelListeners;
    /**
     * Set once by send; non-null means the final answer was given.
     */
    private RpcResponse response;
    private boolean sendSuccessful;
    private RdmaConnection rdmaConnection;
    private QueuePairState queuePairState;
    /**
     * Used only for RDMA requests; over TCP the handler goes to the connection with the response.
     */
    private ResultHandler rdmaWriteDoneHandler;

    /**
     * @param message the checksummed message part, or null
     * @param data the data behind the message, or null
     */
    public RpcRequest(ServerConnection connection, RPC$RPCHeader header, ReusableBuffer message,
            ReusableBuffer data) {
        this.connection = connection;
        this.header = header;
        this.message = message;
        this.data = data;
        this.rpcTarget = header.getRequestHeader().getRpcTarget();
        // The request header's priority becomes the ExecutionContext priority.
        setPriority(header.getRequestHeader().getPriority());
    }

    /** A request taken from an RDMA queue pair; setBuffers gives its header and parts. */
    public RpcRequest(RdmaConnection connection, long traceStartNanos) {
        // The header stays null until setBuffers, so the header-based getters need setBuffers
        // first.
        this.connection = null;
        this.rdmaConnection = connection;
        this.receiveTime = traceStartNanos;
    }

    /** The registrations of an RDMA request, undone once it is answered. */
    public void setQueuePairState(QueuePairState state) {
        this.queuePairState = state;
    }

    /** The parts of an RDMA request: the header is parsed (and freed), the others are kept. */
    public void setBuffers(ReusableBuffer header, ReusableBuffer message, ReusableBuffer data) throws IOException {
        try {
            // Parsed inside try so the header buffer is freed even when it is corrupt; the parse
            // exception, an IOException, propagates.
            this.header = RPC$RPCHeader.parseFrom(header.getBuffer());
        } finally {
            BufferPool.free(header);
        }
        this.message = message;
        this.data = data;
        this.rpcTarget = this.header.getRequestHeader().getRpcTarget();
        setPriority(this.header.getRequestHeader().getPriority());
    }

    public RPC$RPCHeader getHeader() {
        return header;
    }

    /** The header the request came with. */
    public RPC$RPCHeader getRequestContext() {
        return header;
    }

    /** The message part as received (checksum first); null once answered. */
    public ReusableBuffer getMessage() {
        return message;
    }

    /** The parsed request, once the dispatcher parsed it. */
    public Message getRequestMessage() {
        return requestMessage;
    }

    public void setRequestMessage(Message requestMessage) {
        this.requestMessage = requestMessage;
    }

    public ReusableBuffer getData() {
        return data;
    }

    public ReusableBuffer getDataBuffer() {
        return data;
    }

    public synchronized RpcResponse getResponse() {
        return response;
    }

    public synchronized boolean isSendSuccessful() {
        return sendSuccessful;
    }

    /** When the request arrived (ns). */
    public long getSendTime() {
        return receiveTime;
    }

    /** An RDMA request has no socket address: its origin is "rdma://" and a null address. */
    public Origin getOrigin() {
        if (connection == null) {
            return new Origin("rdma://", null);
        }
        return new Origin(connection.isEncrypted() ? "tls://" : "tcp://", connection.getRemoteAddress());
    }

    @Override
    public void sendResponse(Message response, List attachments) {
        sendResponseWithHandler(response, attachments, null);
    }

    @Override
    public void sendResponseWithHandler(Message response, List attachments,
            ResultHandler writeDoneHandler) {
        // The response header carries only the call id and type, which is what the client matches
        // on.
        send(RPC$RPCHeader.newBuilder().setCallId(header.getCallId())
                .setMessageType(RPC$MessageType.RPC_RESPONSE_SUCCESS).build(),
                response, attachments, writeDoneHandler);
    }

    /** The request stays pending; its final response or error still follows. */
    @Override
    public void sendInterimResponse(Message response) {
        // The interim flag makes the client keep the request pending instead of removing it.
        RPC$RPCHeader interimHeader = RPC$RPCHeader.newBuilder().setCallId(header.getCallId())
                .setMessageType(RPC$MessageType.RPC_RESPONSE_SUCCESS).setInterimResponse(true).build();
        // A failed interim send over RDMA is only logged; the request stays open for its final
        // answer.
        if (connection == null) {
            try {
                rdmaConnection.sendResponse(new RpcResponse(interimHeader, response, null), interimHeader,
                        response, null);
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "cannot send interim response over %s: %s",
                        rdmaConnection, e);
            }
            return;
        }
        connection.sendInterimResponse(interimHeader, response);
    }

    @Override
    public void sendErrorResponse(RPC$RPCHeader$ErrorResponse error) {
        send(RPC$RPCHeader.newBuilder().setCallId(header.getCallId())
                .setMessageType(RPC$MessageType.RPC_RESPONSE_ERROR).setErrorResponse(error).build(),
                null, null, null);
    }

    @Override
    public void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg, String nativeError) {
        RPC$RPCHeader$ErrorResponse$Builder error = RPC$RPCHeader$ErrorResponse.newBuilder()
                .setErrorType(type).setPosixErrno(errno).setErrorMessage(msg == null ? "" : msg);
        if (nativeError != null) {
            error.setDebugInfo(nativeError);
        }
        sendErrorResponse(error.build());
    }

    @Override
    public void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg) {
        sendError(type, errno, msg, null);
    }

    /** Sends bytes of a serialized response message as they are. */
    @Override
    public void sendRawData(byte[] data) {
        try {
            // Parsing into Empty keeps the bytes as unknown fields, which are serialized again
            // with the response; bytes that are not a valid message give an INTERNAL_SERVER_ERROR
            // instead.
            sendResponse(Empty.parseFrom(data), null);
        } catch (InvalidProtocolBufferException e) {
            sendError(RPC$ErrorType.INTERNAL_SERVER_ERROR, RPC$POSIXErrno.POSIX_ERROR_NONE,
                    "unserializable response: " + e.getMessage());
        }
    }

    private void send(RPC$RPCHeader responseHeader, Message responseMessage, List attachments,
            ResultHandler writeDoneHandler) {
        // Check and set under one lock, so of two threads answering only one succeeds and the
        // other gets IllegalStateException.
        synchronized (this) {
            if (response != null) {
                throw new IllegalStateException("request " + header.getCallId() + " answered twice");
            }
            response = new RpcResponse(responseHeader, responseMessage, attachments);
            response.request = this;
        }
        // The received buffers are freed before sending; getMessage and getData return null from
        // here on.
        BufferPool.free(message);
        message = null;
        BufferPool.free(data);
        data = null;
        if (connection == null) {
            // Kept so responseSent can report the write result to it.
            rdmaWriteDoneHandler = writeDoneHandler;
            try {
                rdmaConnection.sendResponse(response, responseHeader, responseMessage, attachments);
            } catch (IOException e) {
                // A failed RDMA send is reported as an unsuccessful send, which runs the cancel
                // listeners.
                responseSent(false);
            }
            return;
        }
        connection.sendResponse(this, responseHeader, responseMessage, attachments, writeDoneHandler);
    }

    /** The connection wrote the response (or could not). */
    public void responseSent(boolean successful) {
        synchronized (this) {
            sendSuccessful = successful;
        }
        // Set only for RDMA requests; the queue pair learns the request id is done, whether or not
        // the send worked.
        if (queuePairState != null) {
            queuePairState.requestFinished(rdmaConnection, getRequestId());
        }
        if (rdmaWriteDoneHandler != null) {
            if (successful) {
                rdmaWriteDoneHandler.succeed(null);
            } else {
                rdmaWriteDoneHandler.fail(null);
            }
        }
        if (!successful) {
            // The client will not get the answer, so the cancel listeners are told.
            cancel();
        }
    }

    /** The client will not receive the answer: the cancel listeners are told. */
    public void cancel() {
        List<Cancellable> listeners;
        synchronized (this) {
            // Taken and cleared under the lock, then run outside it, so listener code never holds
            // this request's monitor and a second cancel finds nothing.
            listeners = cancelListeners;
            cancelListeners = null;
        }
        if (listeners != null) {
            for (Cancellable listener : listeners) {
                listener.cancel();
            }
        }
    }

    @Override
    public synchronized void addCancelListener(Cancellable callback) {
        if (cancelListeners == null) {
            cancelListeners = new ArrayList<>();
        }
        // Every listener gets the timeout 0 from getTimeoutMs.
        callback.setTimeoutMs(getTimeoutMs());
        cancelListeners.add(callback);
    }

    /** Frees the request's buffers when it is dropped without an answer. */
    public void free() {
        // For requests dropped before send; send frees the same buffers itself.
        BufferPool.free(message);
        message = null;
        BufferPool.free(data);
        data = null;
    }

    @Override
    public void setTarget(String target) {
        this.rpcTarget = target;
    }

    @Override
    public String getRpcTarget() {
        return rpcTarget;
    }

    @Override
    public ClientIdentity getClientIdentity() {
        // The identity comes from whichever connection the request arrived on.
        return connection != null ? connection.getClientIdentity() : rdmaConnection.getClientIdentity();
    }

    @Override
    public RPC$UserCredentials getDelegationCredentials() {
        // Null when the request header holds no delegation credentials.
        return header.getRequestHeader().hasDelegationCredentials()
                ? header.getRequestHeader().getDelegationCredentials() : null;
    }

    @Override
    public long getRequestId() {
        return header.getRequestHeader().getRequestId();
    }

    /** Requests carry no timeout; 0 stands for none. */
    @Override
    public long getTimeoutMs() {
        return 0;
    }

    @Override
    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @Override
    public Object getAttachment() {
        return attachment;
    }

    @Override
    public String toString() {
        // Shows interface id, procedure id, call id and the peer: the remote address, or the RDMA
        // connection.
        return "RpcRequest " + header.getRequestHeader().getInterfaceId() + "/"
                + header.getRequestHeader().getProcId() + " call " + header.getCallId() + " from "
                + (connection != null ? connection.getRemoteAddress() : rdmaConnection);
    }

    /** Where a request came from. */
    public static class Origin {
        private final String prefix;
        private final InetSocketAddress address;

        Origin(String prefix, InetSocketAddress address) {
            this.prefix = prefix;
            this.address = address;
        }

        public String getPrefix() {
            return prefix;
        }

        public InetSocketAddress getAddress() {
            return address;
        }
    }
}
