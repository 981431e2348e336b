/*
 * Runs a non-blocking NIO server: start binds one listening channel per configured address, or the
 * wildcard address, on a shared selector, then launches a daemon socket thread. That thread loops
 * over select, queued tasks, ready keys and keep-alive frames. Each accepted channel is wrapped in
 * a plain or TLS network connection and a ServerConnection attached to its selection key. Those
 * connections call back here to dispatch requests, record finished calls, consult admission
 * control and schedule writes. Other threads reach the socket thread only through the task queue,
 * which execute fills before waking the selector. shutdown only sets a flag; the loop then closes
 * every connection, every listener and the selector.
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.foundation.pbrpc.tls.NetworkConnection;
import com.peldavik.foundation.pbrpc.tls.TlsConnection;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.rpc.RpcServiceHandler;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.AdmissionFilter;
import com.peldavik.rpc.server.RpcDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The TCP server of a service: accepts client connections (TLS ones too, with an SSL
 * configuration), reads requests, lets admission control pause connections and hands the
 * requests to the dispatcher, whose handlers answer through the RpcRequest. One socket thread
 * does all network I/O and sends keep-alive frames to the clients.
 */
public class RpcServer {
    /**
     * The socket thread checks this period against wall-clock milliseconds once per loop pass;
     * since select waits at most one second, frames can go out up to about a second late.
     */
    static final TimeConstant KEEP_ALIVE_INTERVAL =
            new TimeConstant("rpc.server.keepAliveInterval", 15, TimeUnit.SECONDS);

    private final int port;
    private final InetAddress[] addresses;
    private final RpcDispatcher dispatcher;
    private final SslConfig sslConfig;
    private final AdmissionControl admissionControl;
    private final CallHistory callHistory;
    private final String name;

    /**
     * Filled by start and closed by the socket thread once its loop ends.
     */
    private final List<ServerSocketChannel> listeners = new ArrayList<>();
    /**
     * Guarded by its own monitor, because the status getters copy it from other threads while the
     * socket thread adds and removes connections.
     */
    private final List<ServerConnection> connections = new ArrayList<>();
    /**
     * Lock-free queue that lets any thread hand work to the socket thread through execute.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Counted down at the very start of run, so awaitStartup returns once the thread runs, whether
     * or not any client has connected.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private Selector selector;
    private Thread socketThread;
    /**
     * Volatile so that the socket thread sees the flag set by shutdown from another thread.
     */
    private volatile boolean shutdown;

    /**
     * @param addresses the addresses to listen on; null or empty for all
     * @param sslConfig with it, clients may connect with TLS
     */
    public RpcServer(int port, InetAddress[] addresses, RpcDispatcher dispatcher, SslConfig sslConfig,
            AdmissionControl admissionControl, CallHistory callHistory, String name) {
        this.port = port;
        this.addresses = addresses;
        this.dispatcher = dispatcher;
        this.sslConfig = sslConfig;
        // Without admission control the server uses an AdmissionFilter built with null, so
        // getAdmissionControl never returns null.
        this.admissionControl = admissionControl != null ? admissionControl : new AdmissionFilter(null);
        this.callHistory = callHistory;
        this.name = name;
    }

    public void registerService(RpcServiceHandler handler) {
        dispatcher.registerService(handler);
    }

    public void registerService(RpcServiceHandler handler, int workers) {
        dispatcher.registerService(handler, workers);
    }

    /** Binds the listening sockets and starts the socket thread. */
    public synchronized void start() throws IOException {
        // A second call returns at once; because start is synchronized, two concurrent calls
        // cannot both pass this check.
        if (socketThread != null) {
            return;
        }
        selector = Selector.open();
        List<InetSocketAddress> bindAddresses = new ArrayList<>();
        if (addresses == null || addresses.length == 0) {
            bindAddresses.add(new InetSocketAddress(port));
        } else {
            for (InetAddress address : addresses) {
                bindAddresses.add(new InetSocketAddress(address, port));
            }
        }
        try {
            for (InetSocketAddress address : bindAddresses) {
                ServerSocketChannel listener = ServerSocketChannel.open();
                // Added to the list before bind, so the catch block below also closes it if bind
                // or register fails.
                listeners.add(listener);
                // SO_REUSEADDR lets a restarted server bind the port again while old connections
                // linger in TIME_WAIT.
                listener.socket().setReuseAddress(true);
                listener.bind(address);
                listener.configureBlocking(false);
                listener.register(selector, SelectionKey.OP_ACCEPT);
            }
        } catch (IOException | RuntimeException e) {
            // On any failure, the listeners opened so far and the selector are closed, with close
            // errors attached as suppressed exceptions. socketThread stays null, so start can be
            // called again.
            for (ServerSocketChannel listener : listeners) {
                try {
                    listener.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
            }
            listeners.clear();
            try {
                selector.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        // Daemon thread, so the server alone does not keep the JVM alive.
        socketThread = new Thread(this::run, name + "-RpcServer");
        socketThread.setDaemon(true);
        socketThread.start();
        Logging.logMessage(Logging.LEVEL_INFO, this, "RPC server %s listening on %s", name, bindAddresses);
    }
    /**
     * Blocks until run has begun; if start never succeeds, the latch is never counted down.
     */
    public void awaitStartup() throws InterruptedException {
        started.await();
    }

    public void shutdown() {
        // Called before start, selector is null and only the flag is set; a later start then runs
        // a loop that ends at once and goes straight to cleanup.
        shutdown = true;
        if (selector != null) {
            selector.wakeup();
        }
    }

    public void awaitShutdown() throws InterruptedException {
        Thread thread;
        // Reads socketThread under the same monitor start writes it with; returns at once if start
        // never ran.
        synchronized (this) {
            thread = socketThread;
        }
        if (thread != null) {
            thread.join();
        }
    }
    private void run() {
        started.countDown();
        long nextKeepAlive = System.currentTimeMillis() + KEEP_ALIVE_INTERVAL.getInMs();
        try {
            while (!shutdown) {
                // Waits at most one second, so the shutdown flag and the keep-alive deadline are
                // checked even without traffic.
                selector.select(1000);
                // Polls until the queue is empty, so tasks added while draining also run in this
                // pass.
                for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
                    task.run();
                }
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never clears its selected-key set itself; without this removal
                    // the key would be reported again on the next pass.
                    it.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    // Only listener keys are acceptable; every other key carries the
                    // ServerConnection that accept attached.
                    if (key.isAcceptable()) {
                        accept((ServerSocketChannel) key.channel());
                        continue;
                    }
                    ServerConnection connection = (ServerConnection) key.attachment();
                    try {
                        if (key.isReadable()) {
                            connection.doRead();
                        }
                        // isValid is checked again because doRead may have closed the connection
                        // and cancelled the key, and isWritable throws CancelledKeyException on a
                        // cancelled key.
                        if (key.isValid() && key.isWritable()) {
                            connection.doWrite();
                        }
                    } catch (IOException | RuntimeException e) {
                        // A failure closes just this connection; the loop goes on with the
                        // remaining keys.
                        closeConnection(connection, String.valueOf(e.getMessage()));
                    }
                }
                long now = System.currentTimeMillis();
                if (now >= nextKeepAlive) {
                    // The next deadline counts from now, not from the old deadline, so a late pass
                    // does not send a burst of keep-alives.
                    nextKeepAlive = now + KEEP_ALIVE_INTERVAL.getInMs();
                    for (ServerConnection connection : connectionList()) {
                        connection.sendKeepAlive();
                    }
                }
            }
        } catch (Throwable t) {
            // Any Throwable ends the loop but still falls through to the cleanup below.
            Logging.logError(this, "RPC server " + name + " crashed", t);
        }
        // Iterates a copy, because closeConnection removes each entry from the shared list.
        for (ServerConnection connection : connectionList()) {
            closeConnection(connection, "server shutdown");
        }
        for (ServerSocketChannel listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "closing %s: %s", listener, e);
            }
        }
        try {
            selector.close();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "closing selector: %s", e);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "RPC server %s stopped", name);
    }

    private void accept(ServerSocketChannel listener) {
        try {
            // On a non-blocking channel, accept returns null when no connection is waiting; the
            // key then simply fires again later.
            SocketChannel channel = listener.accept();
            if (channel == null) {
                return;
            }
            channel.configureBlocking(false);
            // Nagle's algorithm is off, so small RPC frames are sent without waiting to be merged.
            channel.socket().setTcpNoDelay(true);
            // With an SSL configuration every accepted socket is wrapped for TLS; without one, the
            // connection is plain.
            NetworkConnection network = sslConfig == null ? new NetworkConnection(channel)
                    : new TlsConnection(channel, sslConfig, false, false);
            // Registered for reads only; ServerConnection.doWrite adds OP_WRITE only while output
            // is left over.
            SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
            ServerConnection connection = new ServerConnection(this, network, key);
            // The key is attached on the socket thread before the next select, so run always finds
            // a connection on a readable key.
            key.attach(connection);
            synchronized (connections) {
                connections.add(connection);
            }
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "accepting a connection failed: %s", e);
        }
    }

    void closeConnection(ServerConnection connection, String reason) {
        // close returns at once for a connection that is already closed, so calling this twice
        // only repeats the list removal.
        connection.close(reason);
        synchronized (connections) {
            connections.remove(connection);
        }
    }

    private List<ServerConnection> connectionList() {
        synchronized (connections) {
            // Copied under the lock so callers can iterate without holding it while the socket
            // thread changes the list.
            return new ArrayList<>(connections);
        }
    }

    /** Runs the task on the socket thread. */
    void execute(Runnable task) {
        tasks.add(task);
        // Wakeup makes a blocked select return, so the task runs in the next pass rather than
        // after the one-second timeout.
        selector.wakeup();
    }

    /** The connection has responses to write. */
    void requestWrite(ServerConnection connection) {
        // The write is always deferred to the socket thread, even when the caller is that thread,
        // and runs in the next loop pass.
        execute(() -> {
            try {
                connection.doWrite();
            } catch (IOException | RuntimeException e) {
                closeConnection(connection, String.valueOf(e.getMessage()));
            }
        });
    }

    void dispatch(RpcRequest request) {
        dispatcher.dispatch(request);
    }

    void recordCall(RpcRequest request) {
        // Without a call history nothing is recorded; otherwise every answered request is
        // recorded, and an error-type response also as a failure with its error response.
        if (callHistory == null) {
            return;
        }
        callHistory.recordRequest(request);
        if (request.getResponse().getHeader().getMessageType() == RPC$MessageType.RPC_RESPONSE_ERROR) {
            callHistory.recordFailure(request, request.getResponse().getHeader().getErrorResponse());
        }
    }

    /** The peer of a connection as the dispatcher's access filter identifies it. */
    ClientIdentity authenticate(ClientIdentity identity) {
        // Delegates to the dispatcher, which maps the connection's raw identity to the one the
        // rest of the server uses.
        return dispatcher.authenticate(identity);
    }

    AdmissionControl getAdmissionControl() {
        return admissionControl;
    }

    public CallHistory getCallHistory() {
        return callHistory;
    }

    public List<ConnectionInfo> getConnections() {
        List<ConnectionInfo> result = new ArrayList<>();
        for (ServerConnection connection : connectionList()) {
            result.add(connection.getInfo());
        }
        return result;
    }

    /** The one socket worker of this server. */
    public List<SocketWorkerInfo> getSocketWorkers() {
        // One worker is reported because a single thread serves all connections. For example, with
        // two connections, one of them holding a 4096-byte partial request, this gives
        // activeConnections 2 and memoryUsage 4096.
        SocketWorkerInfo worker = new SocketWorkerInfo();
        for (ServerConnection connection : connectionList()) {
            ConnectionInfo info = connection.getInfo();
            worker.activeConnections++;
            worker.memoryUsage += info.memoryUsage;
            if (connection.isBlocked()) {
                worker.blockedConnections.add(info.endpoint + " (" + info.rpcTarget + ")");
            }
        }
        // The limit reported is the JVM's maximum heap, not a limit specific to this server.
        worker.memoryShareLimit = Runtime.getRuntime().maxMemory();
        return List.of(worker);
    }

    public List<String> getAdmissionControlInfo() {
        return admissionControl.getAdmissionControlInfo();
    }

    @Override
    public String toString() {
        return "RpcServer " + name + " port " + port;
    }
}
