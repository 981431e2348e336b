package com.peldavik.foundation.pbrpc.transport;

import com.peldavik.foundation.pbrpc.availability.UdpRpcService;

import java.net.InetAddress;

/**
 * The UDP endpoint of a service ({@link UdpRpcService}: pings and UDP messages), under the name
 * its service uses.
 */
public class RpcServerEndpoint extends UdpRpcService {
    public RpcServerEndpoint(int port, InetAddress[] addresses, String threadName) {
        super(port, addresses, threadName);
    }
}
