/*
 * Gives UdpSender's ThreadLocal a new heap buffer of UdpTransport.packetBufferSize bytes, so each
 * sending thread serializes into its own reusable buffer.
 */
package com.peldavik.foundation.pbrpc.availability;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

class ByteBufferSupplier implements Supplier<ByteBuffer> {
    final UdpSender sender;

    ByteBufferSupplier(UdpSender sender) {
        this.sender = sender;
    }

    public ByteBuffer allocate() {
        return ByteBuffer.allocate(UdpTransport.packetBufferSize.get());
    }

    @Override
    public ByteBuffer get() {
        return allocate();
    }
}
