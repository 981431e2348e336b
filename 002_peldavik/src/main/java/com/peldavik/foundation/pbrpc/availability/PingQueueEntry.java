/*
 * Carries one received ping packet and its sender address from the receive thread to the monitor
 * thread. Each constructor sets exactly one of request or response, and isRequest tells them
 * apart.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.peldavik.proto.SERVICEPING$ServicePingRequest;
import com.peldavik.proto.SERVICEPING$ServicePingResponse;

import java.net.InetSocketAddress;

class PingQueueEntry {
    InetSocketAddress address;
    SERVICEPING$ServicePingRequest request;
    SERVICEPING$ServicePingResponse response;

    PingQueueEntry(InetSocketAddress address, SERVICEPING$ServicePingRequest request) {
        this.address = address;
        this.request = request;
    }

    PingQueueEntry(InetSocketAddress address, SERVICEPING$ServicePingResponse response) {
        this.address = address;
        this.response = response;
    }

    boolean isRequest() {
        return request != null;
    }

    /** The reply goes to the sender's host, on the port given in the request if there is one. */
    InetSocketAddress getReplyAddress() {
        // Valid only for requests. Example: a request from host H, port 40000, with respondToPort
        // 32640 is answered at H:32640; with 0 the reply goes back to H:40000.
        assert request != null;
        if (request.getRespondToPort() != 0) {
            return new InetSocketAddress(address.getAddress(), request.getRespondToPort());
        } else {
            return address;
        }
    }
}
