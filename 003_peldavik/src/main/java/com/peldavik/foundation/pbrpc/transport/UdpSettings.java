/*
 * Holds the two configurable integer constants that set the socket buffer sizes of UDP transports.
 */
package com.peldavik.foundation.pbrpc.transport;

import com.peldavik.constants.IntegerConstant;

/**
 * Socket buffer sizes of UDP transports.
 */
public final class UdpSettings {
    /**
     * 4 * 1024 * 1024 = 4194304 bytes, four times the send size.
     */
    public static final IntegerConstant RECEIVE_BUFFER_SIZE =
            new IntegerConstant("rpc.udp.receiveBufferSize", 4 * 1024 * 1024);
    public static final IntegerConstant SEND_BUFFER_SIZE =
            new IntegerConstant("rpc.udp.sendBufferSize", 1024 * 1024);

    private UdpSettings() {
    }
}
