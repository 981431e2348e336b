package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.CodedInputStream;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;

/**
 * Handles UDP messages of one interface and procedure.
 */
public interface UdpMessageHandler {
    /**
     * The stream is positioned at the message body, just after the RPC header.
     */
    void handleMessage(RPC$RPCHeader header, InetSocketAddress address, CodedInputStream is);
}
