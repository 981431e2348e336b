package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.dispatch.RequestDispatcher;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;

/**
 * Sends framed RPC messages as UDP datagrams and hands received ones to listeners.
 */
public interface MessageSender extends RequestDispatcher {

    void send(RPC$RPCHeader header, Message msgBody, InetSocketAddress dest);

    void registerListener(RpcListener rpcListener);

    /** The UDP port replies are to be sent to. */
    int getLocalPort();

    @Override
    default void sendMessage(RPC$RPCHeader header, Message message, InetSocketAddress destination) {
        send(header, message, destination);
    }
}
