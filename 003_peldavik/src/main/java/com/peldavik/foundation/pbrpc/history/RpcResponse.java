package com.peldavik.foundation.pbrpc.history;

import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$RPCHeader;

import java.util.List;

/**
 * The response a server sent for an RpcRequest.
 */
public class RpcResponse {
    private final RPC$RPCHeader header;
    private final Message message;
    private final int dataSize;
    private final long receiveTime = System.nanoTime();
    RpcRequest request;

    RpcResponse(RPC$RPCHeader header, Message message, List attachments) {
        this.header = header;
        this.message = message;
        int size = 0;
        if (attachments != null) {
            for (Object attachment : attachments) {
                size += ((ReusableBuffer) attachment).limit();
            }
        }
        this.dataSize = size;
    }

    /** The transport finished sending the response (RDMA send completion). */
    public void onSendCompleted(boolean success) {
        if (request != null) {
            request.responseSent(success);
        }
    }

    public RPC$RPCHeader getHeader() {
        return header;
    }

    /** The header, which identifies the call. */
    public RPC$RPCHeader getContext() {
        return header;
    }

    public Message getMessage() {
        return message;
    }

    public int getDataSize() {
        return dataSize;
    }

    /** When the response was handed over for sending (ns). */
    public long getReceiveTime() {
        return receiveTime;
    }
}
