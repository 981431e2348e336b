/*
 * Turns each incoming datagram into a parsed RPC header plus a stream positioned at the message
 * body, and passes both to the RpcListener.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Parser;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.framing.FrameHeader;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Parses the header of incoming UDP messages and hands them over.
 */
class UdpReceiver implements DatagramListener {
    private final RpcListener listener;
    /**
     * One header parser per thread, created on first use by HeaderParserSupplier.
     */
    private final ThreadLocal<Parser<RPC$RPCHeader>> parserLocal;

    UdpReceiver(RpcListener listener) {
        this.listener = listener;
        parserLocal = ThreadLocal.withInitial(new HeaderParserSupplier(this));
    }

    @Override
    public void onDatagram(ByteBuffer buffer, InetSocketAddress remoteAddress) {
        try {
            // The header size read from the frame here bounds the RPC header parse below.
            FrameHeader h = new FrameHeader(buffer);
            if(Logging.isDebug()) {
                Logging.logMessage(8, this, "rm: %d/%d data: %d %s",
                    new Object[]{h.getHeaderSize(), h.getMessageSize(), buffer.limit(), buffer.toString()});
            }
            // Skip the 12-byte frame header
            buffer.position(12);

            CodedInputStream is = CodedInputStream.newInstance(buffer);

            // The limit stops the parse at the end of the header, so body bytes are not read as
            // header fields. popLimit restores the outer limit and leaves the stream at the first
            // body byte.
            final int limit = is.pushLimit(h.getHeaderSize());
            Parser<RPC$RPCHeader> parser = parserLocal.get();
            RPC$RPCHeader header = parser.parseFrom(is);
            is.popLimit(limit);

            listener.onMessage(header, remoteAddress, is);
        } catch(Throwable t) {
            // Any failure here or in the listener counts as a parse error and is logged; the
            // datagram is dropped and the receive thread carries on.
            UdpSender.parseErrors.increment();
            Logging.logMessage(Logging.LEVEL_WARN, this, "Error while processing UDP message from %s", remoteAddress);
        }
    }
}
