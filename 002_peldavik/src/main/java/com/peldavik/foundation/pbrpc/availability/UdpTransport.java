/*
 * Opens one non-blocking datagram channel per configured address (or a single wildcard channel),
 * registers every channel with one selector, and runs a daemon thread that selects readable
 * channels and hands each received datagram to every registered listener. start must run before
 * send can transmit; until then send drops datagrams and getLocalPort reports the configured port.
 * shutdown only sets a flag and wakes the selector, and the receiving thread then closes the
 * channels and the selector itself.
 */
package com.peldavik.foundation.pbrpc.availability;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.transport.UdpSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UDP sockets on one port (on the given addresses, or on all) and a thread that hands every
 * received datagram to the registered listeners.
 */
public class UdpTransport {

    /** Largest datagram sent or received. */
    public static final IntegerConstant packetBufferSize =
            new IntegerConstant("rpc.udp.packetBufferSize", 64 * 1024);

    private final int port;
    private final InetAddress[] addresses;
    private final String threadName;
    /**
     * Copy-on-write so registerListener may run on another thread while the receiving thread
     * iterates over a snapshot.
     */
    private final List<DatagramListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Filled by start and read by channelFor and getLocalPort, all under this object's monitor.
     */
    private final List<DatagramChannel> channels = new ArrayList<>();
    private Selector selector;
    private Thread thread;
    private int priority = Thread.NORM_PRIORITY;
    /**
     * Volatile because shutdown is set on a caller's thread and read by the receiving thread.
     */
    private volatile boolean shutdown;

    /**
     * @param addresses null to bind all interfaces; port 0 binds a free port
     */
    public UdpTransport(int port, InetAddress[] addresses, String threadName) {
        this.port = port;
        this.addresses = addresses;
        this.threadName = threadName;
    }

    public void registerListener(DatagramListener listener) {
        listeners.add(listener);
    }

    /** Binds the sockets and starts receiving. */
    public synchronized void start() {
        try {
            selector = Selector.open();
            if (addresses == null || addresses.length == 0) {
                open(new InetSocketAddress(port));
            } else {
                // The first bind may use port 0; its actual port is passed to the next addresses
                // so that all sockets share one port, e.g. port 0 and two addresses both end up on
                // the port the first socket got.
                int boundPort = port;
                for (InetAddress address : addresses) {
                    boundPort = open(new InetSocketAddress(address, boundPort));
                }
            }
        } catch (IOException e) {
            // Every channel opened so far is closed and the list cleared before the failure is
            // rethrown unchecked, so no socket stays bound.
            for (DatagramChannel channel : channels) {
                try {
                    channel.close();
                } catch (IOException closeError) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "closing UDP socket: %s", closeError);
                }
            }
            channels.clear();
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException closeError) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "closing selector: %s", closeError);
                }
            }
            throw new IllegalStateException("cannot open UDP port " + port + ": " + e.getMessage(), e);
        }
        thread = new Thread(this::run, "UDP-" + threadName);
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }

    private int open(InetSocketAddress address) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        // Added before binding so that a failing bind or option still leaves the channel in the
        // list for start's cleanup.
        channels.add(channel);
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        channel.setOption(StandardSocketOptions.SO_RCVBUF, UdpSettings.RECEIVE_BUFFER_SIZE.get());
        channel.setOption(StandardSocketOptions.SO_SNDBUF, UdpSettings.SEND_BUFFER_SIZE.get());
        channel.bind(address);
        // A channel must be non-blocking before it can be registered with a selector.
        channel.configureBlocking(false);
        channel.register(selector, SelectionKey.OP_READ);
        // Returns the port actually bound, which differs from the requested one when that was 0.
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    /** Thread priority (1..10) of the receiving thread. */
    public synchronized void setPriorityLevel(int priority) {
        // Clamped to the valid thread priority range: 15 becomes 10, 0 becomes 1.
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        if (thread != null) {
            thread.setPriority(this.priority);
        }
    }

    public void shutdown() {
        shutdown = true;
        if (selector != null) {
            // Breaks a blocking select so the loop re-checks the shutdown flag.
            selector.wakeup();
        }
    }

    private void run() {
        // One buffer is reused for every datagram, so a datagram longer than it is cut to the
        // buffer size by receive.
        ByteBuffer buffer = ByteBuffer.allocate(packetBufferSize.get());
        try {
            while (!shutdown) {
                selector.select();
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // Removing the key keeps it from being handled again after the next select.
                    it.remove();
                    buffer.clear();
                    InetSocketAddress sender = (InetSocketAddress) ((DatagramChannel) key.channel()).receive(buffer);
                    // A non-blocking receive returns null when no datagram is waiting.
                    if (sender == null) {
                        continue;
                    }
                    buffer.flip();
                    for (DatagramListener listener : listeners) {
                        try {
                            // Each listener gets its own duplicate, so moving its position or
                            // limit does not affect the next listener; the bytes are shared and
                            // overwritten by the next receive.
                            listener.onDatagram(buffer.duplicate(), sender);
                        } catch (RuntimeException e) {
                            Logging.logError(this, "UDP listener in " + threadName + " failed", e);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Errors raised once shutdown is set are not logged.
            if (!shutdown) {
                Logging.logError(this, "UDP transport " + threadName + " failed", e);
            }
        }
        // Reached after shutdown or after an error ends the loop; both paths close all channels
        // and the selector.
        for (DatagramChannel channel : channels) {
            try {
                channel.close();
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "closing UDP socket: %s", e);
            }
        }
        try {
            selector.close();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "closing selector: %s", e);
        }
    }

    /** Sends the remaining bytes of the buffer as one datagram; failures are logged. */
    public void send(ByteBuffer buffer, InetSocketAddress destination) {
        DatagramChannel channel = channelFor(destination);
        if (channel == null) {
            // channelFor returns null only when no channel is open, that is before start or after
            // a failed start.
            Logging.logMessage(Logging.LEVEL_WARN, this, "UDP transport %s not started, dropping datagram to %s",
                    threadName, destination);
            return;
        }
        try {
            channel.send(buffer, destination);
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "sending UDP datagram to %s failed: %s", destination, e);
        }
    }

    /** A socket of the destination's address family, if there is one. */
    private synchronized DatagramChannel channelFor(InetSocketAddress destination) {
        for (DatagramChannel channel : channels) {
            try {
                InetAddress local = ((InetSocketAddress) channel.getLocalAddress()).getAddress();
                // A wildcard socket serves any destination, an unresolved destination takes the
                // first socket, and otherwise the local and destination addresses must be of the
                // same class, IPv4 or IPv6.
                if (local.isAnyLocalAddress() || destination.getAddress() == null
                        || local.getClass() == destination.getAddress().getClass()) {
                    return channel;
                }
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "UDP socket: %s", e);
            }
        }
        // With no matching family the first socket is used anyway.
        return channels.isEmpty() ? null : channels.get(0);
    }

    /** The bound port (after start), else the configured one. */
    public synchronized int getLocalPort() {
        if (channels.isEmpty()) {
            // Before start this is the configured port, which may be 0.
            return port;
        }
        try {
            return ((InetSocketAddress) channels.get(0).getLocalAddress()).getPort();
        } catch (IOException e) {
            return port;
        }
    }
}
