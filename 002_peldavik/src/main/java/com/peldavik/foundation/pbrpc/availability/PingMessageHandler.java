/*
 * Parses the body of ping packets on the UDP receive thread and hands them to the monitor's queue,
 * where its run loop does all further work. It is registered through registerHandlers for
 * interface 10001, procedure 1, so it receives both requests and replies.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.CodedInputStream;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.SERVICEPING$ServicePingRequest;
import com.peldavik.proto.SERVICEPING$ServicePingResponse;

import java.io.IOException;
import java.net.InetSocketAddress;

class PingMessageHandler implements UdpMessageHandler {
    final PingAvailabilityMonitor monitor;

    PingMessageHandler(PingAvailabilityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void handleMessage(RPC$RPCHeader header, InetSocketAddress address, CodedInputStream stream) {
        try {
            // Requests are recognized by message type; every other type is parsed as a response.
            if (header.getMessageType() == RPC$MessageType.RPC_REQUEST) {
                SERVICEPING$ServicePingRequest request = PingAvailabilityMonitor.requestParser.parseFrom(stream);
                // offer never blocks: when the bounded queue is full, the packet is dropped,
                // logged and counted, so the receive thread is never held up.
                if (! monitor.queue.offer(new PingQueueEntry(address, request))) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "RPC availability monitor dropped UDP ping request from %s (queue overflow)",
                            address);
                    PingAvailabilityMonitor.overflowDropCounter.increment();
                }
            }else{
                SERVICEPING$ServicePingResponse response = PingAvailabilityMonitor.responseParser.parseFrom(stream);
                if (! monitor.queue.offer(new PingQueueEntry(address, response))) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "RPC availability monitor dropped UDP ping response from %s (queue overflow)",
                            address);
                    PingAvailabilityMonitor.overflowDropCounter.increment();
                }
            }
        } catch (IOException e) {
            // A body that fails to parse is dropped and counted on the same overflow-drop counter.
            Logging.logError(this, "Error while parsing UDP message, dropping packet", e);
            PingAvailabilityMonitor.overflowDropCounter.increment();
        }
    }
}
