/*
 * Adapts the generic UDP message handler callback to a lease-protocol listener, so implementers
 * write only receiveUdpMessage.
 */
package com.peldavik.foundation.pbrpc.udp;

import com.google.protobuf.CodedInputStream;
import com.peldavik.foundation.pbrpc.availability.UdpMessageHandler;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;

/**
 * Receives the UDP messages of the lease (flease) protocol.
 */
public interface FleaseListener extends UdpMessageHandler {

    void receiveUdpMessage(RPC$RPCHeader header, InetSocketAddress sender, CodedInputStream message);

    @Override
    default void handleMessage(RPC$RPCHeader header, InetSocketAddress address, CodedInputStream is) {
        // Header, sender address and the still undecoded message stream are passed on unchanged,
        // one call per message.
        receiveUdpMessage(header, address, is);
    }
}
