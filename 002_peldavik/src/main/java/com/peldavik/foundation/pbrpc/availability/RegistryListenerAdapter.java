/*
 * Passes each message that UdpReceiver has parsed a header for on to UdpHandlerRegistry.dispatch,
 * with the stream at the body. The registry creates it and registers it with the sender in its
 * constructor.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.CodedInputStream;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;

class RegistryListenerAdapter implements RpcListener {
    final UdpHandlerRegistry registry;

    RegistryListenerAdapter(UdpHandlerRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onMessage(RPC$RPCHeader header, InetSocketAddress address, CodedInputStream is) {
        registry.dispatch(header, address, is);
    }
}
