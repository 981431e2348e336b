package com.peldavik.foundation.pbrpc.availability;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Receives the datagrams of a UdpTransport. The buffer is only valid during the call.
 */
public interface DatagramListener {
    void onDatagram(ByteBuffer buffer, InetSocketAddress remoteAddress);
}
