package com.peldavik.foundation.pbrpc.availability;

import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Entrance to the UDP RPC library: sets up transport, sender, handler registry
 * and the ping availability monitor.
 */
public class UdpRpcService {
    private final UdpTransport transport;
    private final UdpSender sender;
    private final UdpHandlerRegistry registry;
    private final PingAvailabilityMonitor monitor;
    private final InetAddress[] addresses;

    public UdpRpcService() {
        // Port 0 and null addresses bind a random port on all interfaces.
        this(0, null);
    }

    public UdpRpcService(int port, InetAddress[] addresses) {
        this(port, addresses, "default");
    }
    /**
     * Construct using an address and a transport.
     *
     * @param addresses use null to allow binding to all network interfaces. Use 0 as port
     *      to bind to a random port.
     * @param threadName a suffix for the different threads
     */
    public UdpRpcService(int port, InetAddress[] addresses, String threadName) {
        // The registry must exist before the monitor registers its handlers on it. Building the
        // registry also attaches a receiver to the transport.
        this.addresses = addresses;
        this.transport = new UdpTransport(port, addresses, threadName);
        this.sender = new UdpSender(this.transport);
        this.registry = new UdpHandlerRegistry(sender);
        this.monitor = new PingAvailabilityMonitor(this.sender);

        monitor.registerHandlers(this.registry);
    }

    public void start() {
        // The transport runs before the monitor starts, so the first ping round can be sent.
        transport.start();
        transport.setPriorityLevel(10);

        monitor.setPriority(10);
        monitor.start();
        // Returns only after the monitor thread has started.
        monitor.waitForStartup();
    }

    public void shutdown() {
        // The monitor is interrupted first and the transport stopped next; only then does this
        // wait for the monitor thread to exit.
        monitor.shutdown();
        transport.shutdown();
        monitor.waitForShutdown();
    }

    public AvailabilityMonitor getMonitor() {
        return monitor;
    }

    /** The monitor, as the availability tracker of RPC clients. */
    public AvailabilityMonitor getAvailabilityTracker() {
        return monitor;
    }

    public AvailabilityMonitor getEventLoop() {
        return monitor;
    }

    public AvailabilityMonitor getChannelFactory() {
        return monitor;
    }

    /** Where this service receives UDP messages (the first address, or the wildcard). */
    public InetSocketAddress getAddress() {
        return addresses == null || addresses.length == 0
                ? new InetSocketAddress(transport.getLocalPort())
                : new InetSocketAddress(addresses[0], transport.getLocalPort());
    }

    public void registerHandler(final int interfaceId, final int procId, final UdpMessageHandler handler) {
        registry.registerHandler(interfaceId, procId, handler);
    }

    public void unregisterHandler(final int interfaceId, final int procId) {
        registry.unregisterHandler(interfaceId, procId);
    }

    public MessageSender getSender() {
        return sender;
    }
}
