/*
 * Supplies the RPC header parser to UdpReceiver's ThreadLocal.withInitial, so each receiving
 * thread gets its parser on first use and reuses it for every later datagram.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.Parser;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;

import java.util.function.Supplier;

class HeaderParserSupplier implements Supplier<Parser<RPC$RPCHeader>> {
    final UdpReceiver receiver;

    HeaderParserSupplier(UdpReceiver receiver) {
        this.receiver = receiver;
    }

    public Parser<RPC$RPCHeader> createParser() {
        return RPC$RPCHeader.parser();
    }

    @Override
    public Parser<RPC$RPCHeader> get() {
        return createParser();
    }
}
