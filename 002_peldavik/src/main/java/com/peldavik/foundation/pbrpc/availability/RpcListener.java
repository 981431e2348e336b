package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.CodedInputStream;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;

/**
 * Receives the UDP messages a MessageSender got; the stream is positioned at the message body.
 */
public interface RpcListener {
    void onMessage(RPC$RPCHeader header, InetSocketAddress address, CodedInputStream is);
}
