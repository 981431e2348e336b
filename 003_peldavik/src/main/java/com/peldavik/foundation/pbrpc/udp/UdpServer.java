package com.peldavik.foundation.pbrpc.udp;

import com.peldavik.foundation.pbrpc.availability.UdpTransport;

import java.net.InetAddress;

/**
 * A UDP socket whose datagrams go to one handler (e.g. a DNS server).
 */
public class UdpServer extends UdpTransport {

    /** @param threads receiving threads; datagrams are received by one */
    public UdpServer(int port, InetAddress[] addresses, String threadName, int threads) {
        super(port, addresses, threadName);
    }

}
