package com.peldavik.foundation.pbrpc.dispatch;

import com.google.protobuf.Message;
import com.peldavik.proto.RPC$RPCHeader;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Sends single RPC messages (no response expected), e.g. over UDP.
 */
public interface RequestDispatcher {
    void sendMessage(RPC$RPCHeader header, Message message, InetSocketAddress destination)
            throws IOException;
}
