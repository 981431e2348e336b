/*
 * Pairs a pooled ReusableBuffer with an InetSocketAddress; both are fixed at construction and only
 * read afterwards.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.net.InetSocketAddress;

class BufferWithAddress {
    private final ReusableBuffer buffer;
    private final InetSocketAddress address;
    
    public BufferWithAddress(ReusableBuffer buffer, InetSocketAddress address) {
        this.buffer = buffer;
        this.address = address;
    }
    
    public ReusableBuffer getBuffer() {
        return buffer;
    }
    
    public InetSocketAddress getAddress() {
        return address;
    }
}
