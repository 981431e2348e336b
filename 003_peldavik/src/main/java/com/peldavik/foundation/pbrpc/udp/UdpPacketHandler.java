/*
 * Bridges the datagram listener callback to a receive method: onDatagram hands each buffer and
 * sender address straight to receive.
 */
package com.peldavik.foundation.pbrpc.udp;

import com.peldavik.foundation.pbrpc.availability.DatagramListener;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Handles the datagrams a UdpServer receives.
 */
public interface UdpPacketHandler extends DatagramListener {

    void receive(ByteBuffer message, InetSocketAddress sender);

    @Override
    default void onDatagram(ByteBuffer buffer, InetSocketAddress remoteAddress) {
        // The same buffer object is passed, with the position and limit the caller left.
        receive(buffer, remoteAddress);
    }
}
