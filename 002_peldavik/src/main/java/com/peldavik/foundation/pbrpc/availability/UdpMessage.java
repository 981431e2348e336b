/*
 * Holds a received RPC header, the pooled buffer with the rest of the packet and the sender's
 * address. release returns the buffer to BufferPool, after which the buffer must not be read.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;

public class UdpMessage {
  private final RPC$RPCHeader header;
  private final ReusableBuffer buffer;
  private final InetSocketAddress address;

  UdpMessage(RPC$RPCHeader header, ReusableBuffer buffer, InetSocketAddress address) {
    this.header = header;
    this.buffer = buffer;
    this.address = address;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  public ReusableBuffer getBuffer() {
    return buffer;
  }

  public RPC$RPCHeader getHeader() {
    return header;
  }

  public void release() {
    BufferPool.free(buffer);
  }
}
