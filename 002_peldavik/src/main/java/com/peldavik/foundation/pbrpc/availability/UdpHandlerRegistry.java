/*
 * Keeps handlers keyed by interface and procedure id and calls the matching one for each incoming
 * message. Constructing it hooks it into the sender's receive path through
 * RegistryListenerAdapter, so dispatch runs on the thread that delivers datagrams.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.google.common.collect.Maps;
import com.google.protobuf.CodedInputStream;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

/**
 * Dispatcher for UDP messages received by UdpReceiver.
 *
 * Handlers are looked up by interface id and procedure id.
 */
public class UdpHandlerRegistry {
    private final Map<Long, UdpMessageHandler> handlers;

    public UdpHandlerRegistry(MessageSender sender) {
        // The synchronized map lets register, unregister and dispatch run on different threads.
        this.handlers = Collections.synchronizedMap(Maps.<Long, UdpMessageHandler>newHashMap());
        sender.registerListener(new RegistryListenerAdapter(this));
    }

    /**
     * Register a service handler
     */
    public void registerHandler(final int interfaceId, final int procId, final UdpMessageHandler handler) {
        // A second registration for the same ids replaces the first.
        handlers.put(handlerKey(interfaceId, procId), handler);
    }

    public void unregisterHandler(final int interfaceId, final int procId) {
        handlers.remove(handlerKey(interfaceId, procId));
    }

    /**
     * Called by RegistryListenerAdapter to process the message.
     */
    protected void dispatch(RPC$RPCHeader header, InetSocketAddress address, CodedInputStream is) {
        try {
            UdpMessageHandler handler = handlers.get(handlerKey(header.getRequestHeader().getInterfaceId(),
                    header.getRequestHeader().getProcId()));
            // Messages for unregistered ids are logged and dropped.
            if(handler == null) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Received UDP request for "
                        + "unknown interface id %d", header.getRequestHeader().getInterfaceId());
                return;
            }
            handler.handleMessage(header, address, is);
        } catch(Throwable t) {
            // Handler failures are logged and swallowed here, so they never reach UdpReceiver,
            // which would count them as parse errors.
            Logging.logError(this, "Processing UDP message failed", t);
        }
    }

    /**
     * Puts interfaceId in the upper 32 bits and adds procId; e.g. 10001 and 1 give 10001 × 2^32 +
     * 1 = 42953967927297.
     */
    static Long handlerKey(int interfaceId, int procId) {
        long k = (long)interfaceId;
        k <<= 32;
        k += procId;
        return k;
    }
}
