package com.peldavik.foundation.pbrpc.client;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import lombok.SneakyThrows;

/**
 * One response held by an RpcControl: either the checksummed message part of a success response,
 * parsed when first asked for, or the error response.
 */
class BufferedResponse {

    /** An interim response; more responses follow. */
    final boolean interim;

    private final RPC$RPCHeader$ErrorResponse errorResponse;
    private ReusableBuffer responseData;
    private ReusableBuffer rdmaMask;
    /** The default instance of the response type, the RpcControl's "request". */
    private Message prototype;
    private Message message;

    BufferedResponse(ReusableBuffer responseData, ReusableBuffer rdmaMask, boolean interim) {
        this.responseData = responseData;
        this.rdmaMask = rdmaMask;
        this.interim = interim;
        this.errorResponse = null;
    }

    BufferedResponse(RPC$RPCHeader$ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
        this.interim = false;
    }

    /** Null for a success response. */
    RPC$RPCHeader$ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    void setRequest(Message prototype) {
        this.prototype = prototype;
    }

    ReusableBuffer getRdmaMask() {
        return rdmaMask;
    }

    /**
     * Parses the response with the prototype's type, once; the buffers are freed then. An empty
     * body gives the default instance. A corrupt body throws a PBRPCException.
     */
    @SneakyThrows
    synchronized Message getMessage() {
        if (message == null && prototype != null) {
            try {
                message = responseData == null
                        ? prototype.getDefaultInstanceForType()
                        : RpcMessage.parseMessage(responseData.getBuffer(), prototype.getDefaultInstanceForType());
            } catch (ErrorResponseException e) {
                throw new PBRPCException(e.getErrorResponse());
            } finally {
                BufferPool.free(responseData);
                responseData = null;
                BufferPool.free(rdmaMask);
                rdmaMask = null;
            }
        }
        return message;
    }
}
