package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;

import lombok.SneakyThrows;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

/**
 * Frames each message with a 12-byte header and sends it through the UdpTransport.
 */
public class UdpSender implements MessageSender {
    public static final Metric parseErrors = new Metric("/rpc/udp/parse_errors", NO_UNIT,
                                                     "Total number of parse errors.");
    
    private final UdpTransport transport;
    private final ThreadLocal<ByteBuffer> bufferLocal;

    public UdpSender(UdpTransport transport) {
        this.transport = transport;
        this.bufferLocal = ThreadLocal.withInitial(new ByteBufferSupplier(this));
    }

    /**
     * Serializes header and message into one frame and sends it to the given address.
     *
     */
    @Override
    @SneakyThrows
    public void send(

            RPC$RPCHeader header,
            Message msgBody,
            InetSocketAddress dest) {
        assert header.hasRequestHeader() : "All UDP messages must have a request header";
        assert msgBody != null;

        // One buffer per thread, so threads sending at the same time never share one.
        ByteBuffer buf = this.bufferLocal.get();
        buf.clear();
        // Leave room for the 12-byte frame header, written after the body
        // Pre-adjust the buffer position to not have to make copies here
        buf.position(12);

        CodedOutputStream os = CodedOutputStream.newInstance(buf);
        header.writeTo(os);
        // Byte counts start at 0 when the stream is created, so they exclude the 12 reserved
        // bytes.
        int headerLength = os.getTotalBytesWritten();
        msgBody.writeTo(os);
        os.flush();
        int bodyLength = os.getTotalBytesWritten() - headerLength;

        int pos = buf.position();
        buf.position(0);
        // Header length in the lower 24 bits, followed by the body length
        buf.putInt(0 | headerLength & 0xffffff);
        buf.putInt(bodyLength);
        buf.position(0);
        // The frame ends after the body. Example: a 20-byte header and 30-byte body give a limit
        // of 62.
        buf.limit(pos);

        this.transport.send(buf, dest);
    }

    @Override
    public void registerListener(RpcListener rpcListener) {
        transport.registerListener(new UdpReceiver(rpcListener));
    }

    @Override
    public int getLocalPort() {
        return transport.getLocalPort();
    }
}
