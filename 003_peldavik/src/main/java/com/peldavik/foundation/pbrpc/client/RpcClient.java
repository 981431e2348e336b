/*
 * Carries RPC requests from many caller threads over shared non-blocking connections that a single
 * selector thread drives. A caller's send finds or creates the Connection for its key under this
 * object's monitor and hands the request to it. When the connection returns an event, send queues
 * it and wakes the selector. Each loop round drains queued reset, connect and write events, then
 * serves ready keys, then, at most once per select timeout, expires connections whose connect,
 * idle, keep-alive or RPC deadlines passed. Both connection indexes are shared between caller
 * threads and the loop and are touched only under the monitor. On shutdown the loop fails every
 * remaining connection's requests with CANCELLED and closes the selector.
 */
package com.peldavik.foundation.pbrpc.client;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.WorkerGroup;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.ManagedExecutor;
import com.peldavik.foundation.concurrent.RecordHolder;
import com.peldavik.foundation.concurrent.TaggedRecord;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ClientTarget;
import com.peldavik.util.BinaryCodec;
import com.peldavik.util.DurationFormat;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A single thread handles all network traffic of this client over shared
 * connections.
 * 
 * Connections are established per rpc target, priority, FIFO flag, target
 * address and encryption setting (see ConnectionKey).
 */
public class RpcClient extends LifecycleThread implements ManagedExecutor, RpcEndpoint, EndpointStateListener {

    /**
     * Set by expireConnections to the age in milliseconds of the oldest outstanding request across
     * all connections, or 0 when there is none, labelled with this client's name.
     */
    private final static Gauge oldestRequestAgeMetric = new Gauge("/rpc_client/oldest_request_age",
            Metrics$MetricDescription$Unit.MILLISECONDS, "Age of oldest request, by client.");
    
    /**
     * Primary index, one connection per distinct key. getOrCreateConnection adds entries, and
     * expireConnections removes idle and RPC-timed-out ones together with their address entry.
     */
    final private Map<ConnectionKey, Connection> connectionsByKey;
    /**
     * Secondary index from address to every connection for it, since keys differing in target,
     * priority or flags give several connections per address. It lets endpoint-wide resets find
     * all of them.
     */
    final private HashMultimap<InetSocketAddress, Connection> connectionsByAddress;

    /**
     * Half the smallest of the RPC, idle, connect and keep-alive timeouts. It bounds each select
     * and also serves as the minimum spacing between expiry passes.
     */
    final private long selectTimeoutMs;
    
    final private long idleTimeoutMs;
    final private long connectTimeoutMs;

    
    /**
     * Passed to every Connection created here. Only the run thread selects on it; other threads
     * only call wakeup to cut a select short after queueing an event.
     */
    final private Selector selector;

    /**
     * Volatile because shutdown writes it from another thread while the loop reads it on every
     * round.
     */
    volatile private boolean shutdownRequested;
    /**
     * Lock-free handoff from caller and listener threads to the loop thread, which drains it
     * completely at the start of each round.
     */
    final private ConcurrentLinkedQueue<PendingEvent> pendingEvents;
    final private ClientRegistry registry;
    final private PeriodicScheduler worker;
    /**
     * Single-worker group used for busy and idle accounting around each loop round, and shared
     * with every connection.
     */
    final private WorkerGroup eventLoop;
    
    final private QueueMetrics queueMetrics;
    final private SslConfig tlsConfig;
    final private long rpcTimeoutMs;
    final private int priority;
    /**
     * Read once from FORCE_ENCRYPT_CONNECTIONS at construction. When true, every new connection is
     * encrypted whatever the target asks for.
     */
    final private boolean encryptTraffic;

    /**
     * Time of the last completed expiry pass. Only the loop thread reads and writes it.
     */
    private long lastExpiryCheck;
    private String clientLabels[];

    /**
     * Core to pin the loop thread to; -1 means no pinning. run reads it once at startup, so later
     * changes have no effect on a running loop.
     */
    private int cpuCore;

    /**
     * SneakyThrows lets the IOException from Selector.open leave the constructor without being
     * declared.
     */
    @SneakyThrows
    public RpcClient(SslConfig tlsConfig, long rpcTimeoutMs, long idleTimeoutMs,
                     long connectTimeoutMs, int prio, String name, ClientRegistry registry) {
        super(name);
        eventLoop = new WorkerGroup(name, /* nrOfWorkers= */1);
        queueMetrics = new QueueMetrics(name, prio);

        this.registry = registry;
        this.idleTimeoutMs = idleTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.tlsConfig = tlsConfig;
        this.encryptTraffic = FORCE_ENCRYPT_CONNECTIONS.get();
        worker = PeriodicScheduler.create("RPCClient");
        connectionsByKey = new HashMap();
        connectionsByAddress = HashMultimap.create();
        selector = Selector.open();
        shutdownRequested = false;
        pendingEvents = Queues.newConcurrentLinkedQueue();

        // Worked example: with an RPC timeout of 30000, idle 60000, connect 5000 and a keep-alive
        // timeout of 10000, the minimum is 5000, so each select waits at most 2500 ms.
        selectTimeoutMs = Math.min(rpcTimeoutMs,
                Math.min(Math.min(idleTimeoutMs, connectTimeoutMs), Connection.KEEP_ALIVE_TIMEOUT.getInMs())) / 2;
        this.priority = prio;
        this.rpcTimeoutMs = rpcTimeoutMs;
        // Hands this client to the registry, which later answers isAvailable for new connections
        // and receives onConnectionReset notices.
        registry.register(this);

        clientLabels = new String[]{"client=" + name};
        
        cpuCore = -1;
    }

    /**
     * Called when network probes detect that the given endpoint became (un)available.
     * If it became unavailable, all connections to it are reset.
     */
    @Override
    public void markEndpointUnavailable(final boolean available, final InetSocketAddress endpoint) {
        // Despite the name, true marks the endpoint's connections available and false resets them.
        // The reason text attributes the change to UDP pings.
        this.markEndpointUnavailable(available, endpoint,
            "Detected endpoint " + endpoint + " to be unavailable via UDP pings");
    }
    
    private void markEndpointUnavailable(final boolean available,
	    final InetSocketAddress endpoint, final String reason) {
        // Works on a snapshot, so the loop below runs without the monitor and is unaffected by
        // concurrent changes to the address index.
        final Collection<Connection> affectedConnections = connectionsFor(endpoint);
        for (final Connection c : affectedConnections) {
            // The availability flag is set on every matching connection, in both directions.
            c.setEndpointAvailable(available);
            if (!available) {
                // The reset is not done here but queued as DEVICE_NOT_AVAILABLE for the loop
                // thread. wakeup makes a blocked select return at once instead of waiting out its
                // timeout.
                final PendingEvent event = PendingEvent.resetEvent(c, RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                	reason);
                pendingEvents.add(event);
                selector.wakeup();
            }
        }
    }

    /**
     * Called when a service restart of the server was detected.
     * 
     * All connections to the server that are affected by the restart are reset.
     */
    @Override
    public void onServiceRestart(long nodeUid, final InetSocketAddress endpoint) {
        // Only connections for which hasServerRestarted(nodeUid) is true are counted and queued
        // for reset. Other connections to the same address are left alone.
        Collection<Connection> affectedConnections = connectionsFor(endpoint);
        for (final Connection c : affectedConnections) {
            if (c.hasServerRestarted(nodeUid)) {
                closedServerRestartMetric.increment();
                
                final PendingEvent event = PendingEvent.resetEvent(c,
                        RPC$ErrorType.DEVICE_NOT_AVAILABLE, "reconnect due to service restart");
                pendingEvents.add(event);
                selector.wakeup();
            }
        }
    }

    /**
     * Synchronized copy of the address index entry, so callers can iterate it after the monitor is
     * released.
     */
    private synchronized Collection<Connection> connectionsFor(final InetSocketAddress networkEndpoint) {
        // Returns a copy of the connection for endpoint to be used where calling the function and acting upon
        // them happens in the same synchronized block.
        return new ArrayList<>(connectionsByAddress.get(networkEndpoint));
    }

    /**
     * May be called from any thread. It either hands the request to a connection or fails it
     * immediately; it never throws to the caller.
     */
    @Override
    public void send(RpcClientRequest request) {
        try {
            final ClientTarget target = request.getTarget();
            final InetSocketAddress targetAddress = target.getAddress();
            assert targetAddress != null;

            final String rpcTarget = request.getRpcHeader().getRequestHeader().getRpcTarget();
            final long callNo = request.getRpcHeader().getCallId();
            request.markQueued();
            request.addTrace("RPCClient:sendRq:enqueue (%s)", callNo);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "sending request %s no %d", request, callNo);
            }
  
            // The connection is encrypted when either the target or the global flag asks for it.
            // This throws ErrorResponseException when encryption is required but no TLS
            // configuration exists.
            final Connection c = getOrCreateConnection(rpcTarget, request.getPriority(), request.isOverwriteFifo(),
                    targetAddress, target.getEncryptTraffic() || encryptTraffic);
            
            // We must remove the request from the local reference to avoid the catch block
            // from handling a Cancelled request.
            final RpcClientRequest pendingRequest = request;
            
            // Clearing the local reference makes every catch block below skip failing the request
            // once the connection owns it.
            request = null; // Handover complete, from here we can not fail the request anymore.
            // A non-null event needs the loop thread, so it is queued and the selector woken; null
            // requires no loop action.
            PendingEvent event = c.enqueue(pendingRequest);
            
            if (event != null) {
                pendingEvents.add(event);
                selector.wakeup();
            }
        } catch (ErrorResponseException ex) {
            // The error type and message carried by the exception are passed straight to the
            // request.
            if (request != null) {
                request.fail(ex.getErrorType(), ex.getMessage());
            }
        } catch (IOException ex) {
            // An IOException at this stage is reported as a serialization problem with
            // INVALID_ARGUMENTS.
            if (request != null) {
                request.fail(RPC$ErrorType.INVALID_ARGUMENTS, "Request could not be serialized: " + ex.toString());
            }
        } catch (Throwable t) {
            // Anything else is logged with its stack trace and reported to the request as
            // IO_ERROR.
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Unexpected error during sendRequest: %s %s", t,
                    BinaryCodec.formatStackTrace(t));
            if (request != null) {
                request.fail(RPC$ErrorType.IO_ERROR,
                        "Unexpected error during sendRequest: " + t.toString()
                                + " " + BinaryCodec.formatStackTrace(t));
            }
        }
    }
    
    /**
     * Synchronized so that two callers with equal keys get the same Connection and both indexes
     * change together.
     */
    @SneakyThrows
    synchronized private Connection getOrCreateConnection(
            String rpcTarget, int prio, boolean overwriteFifo,
            InetSocketAddress targetAddress, boolean encryptTraffic) {
        final ConnectionKey requestTypeKey = new ConnectionKey(rpcTarget, prio, overwriteFifo, targetAddress, encryptTraffic);
        Connection c = connectionsByKey.get(requestTypeKey);
        if (c == null) {
            // Checked before any connection exists, so a missing TLS configuration never leaves an
            // entry behind in either index.
            if (encryptTraffic && tlsConfig == null) {
                throw new ErrorResponseException(RPC$ErrorType.NETWORK_ERROR, "RPC target " +
                        rpcTarget + " requires encryption, but there is no TLS configuration. " +
                        "Please configure a CA.");
            }

            // The connection gets the client's priority, not the request's prio; prio only
            // separates keys.
            c = new Connection(selector, targetAddress, tlsConfig, encryptTraffic,
                    rpcTimeoutMs, this.priority, eventLoop, queueMetrics);
            connectionsByKey.put(requestTypeKey, c);

            // put on the multimap returns false only for a pair already present, which cannot
            // happen for a freshly created connection.
            boolean r = connectionsByAddress.put(targetAddress, c);
            assert r;

            if (targetAddress.isUnresolved()) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Created new connection %s to unresolved address %s. " +
                        "This will likely not work. Please check your local resolver settings and " +
                        " ExampleFS configuration." , requestTypeKey, targetAddress);
            }

            // A connection to an address the registry reports unavailable starts marked
            // unavailable instead of opening its channel.
            if (!registry.isAvailable(targetAddress)) {
                /*
                 * only open channel if we know that its up
                 */
                c.setEndpointAvailable(false);
            }
        }
        return c;
    }

    @Override
    public void run() {
        notifyStarted();
        
        lastExpiryCheck = TimeSync.getMillis();
        // Pinning failure is only logged; the loop runs unpinned.
        if (cpuCore != -1) {
            if (!CpuPinning.pinToCore(cpuCore)) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not pin client socket worker thread to CPU %d",
                        cpuCore);
            }
        }

        try {
            while (!shutdownRequested) {
                int selected = 0;
                try {
                    // The timeout makes expiry run even without traffic, and wakeup or interrupt
                    // ends the wait early.
                    selected = selector.select(selectTimeoutMs);
                } catch (CancelledKeyException | IOException ex) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Exception while selecting: %s", ex);
                    // A failed select skips event processing and expiry for this round and
                    // retries.
                    continue;
                }
                // markBusy and markIdle bracket the work of one round for the event loop's
                // statistics.
                eventLoop.markBusy();

                // Process pending operations
                PendingEvent event = pendingEvents.poll();
                while (event != null) {
                    switch (event.type) {
                    case RESET:
                        failConnection(event.connection, event.errorType, event.message);
                        break;

                    case CONNECT:
                        // A CONNECT event on a closed channel is only logged.
                        if (!event.connection.isChannelOpen()) {
                            Logging.logMessage(Logging.LEVEL_ERROR, this, "channel is not connected to: %s",
                                    event.connection.getEndpointName());
                        } else {
                            try {
                                // Registration adds the channel to the selector. If the channel
                                // closed meanwhile, the connection and its requests are failed
                                // with IO_ERROR.
                                event.connection.registerChannel();
                            } catch (ClosedChannelException ex) {
                                failConnection(event.connection, RPC$ErrorType.IO_ERROR,
                                        "channel could not be registered: " + ex.getMessage());
                            }
                        }
                        break;

                    case WRITE:
                        // A WRITE event is skipped when the connection has no selection key.
                        final SelectionKey key = event.connection.getSelectionKey();
                        if (key != null) {
                            handleWrite(key);
                        }
                        break;
                    }

                    event = pendingEvents.poll();
                }

                if (selected > 0) {
                    // Each key is removed from the selected set as it is taken; the selector never
                    // removes them itself, so a key left in the set would be processed again.
                    final Iterator it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        try {
                            final SelectionKey key = (SelectionKey) it.next();
                            it.remove();

                            // A key can be ready for several operations, handled in the order
                            // connect, read, write. If an earlier handler cancelled the key by
                            // failing the connection, the later ready checks throw
                            // CancelledKeyException, which is ignored here.
                            if (key.isConnectable()) {
                                handleConnect(key);
                            }
                            if (key.isReadable()) {
                                handleRead(key);
                            }

                            if (key.isWritable()) {
                                handleWrite(key);
                            }
                        } catch (CancelledKeyException ex) {
                            /*
                             * key was closed in meantime, no need to do something ...
                             */
                        }
                    }
                }

                // Called every round but returns early unless a full selectTimeoutMs has passed
                // since the last pass.
                expireConnections();

                eventLoop.markIdle();
            }
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "PBRPC Client CRASHED!");
            handleCrash(t);
        }

        // Connections are copied under the monitor and failed outside it, so request failure
        // handling does not run with the lock held.
        Collection<Connection> connectionsLeft = Lists.newArrayList();
        synchronized(this) {
            connectionsLeft.addAll(connectionsByKey.values());
        }

        for (Connection conn: connectionsLeft) {
            failConnection(conn, RPC$ErrorType.CANCELLED, "RPC cancelled due to client shutdown");
        }

        try {
            selector.close();
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Exception while closing selector: %s", ex.toString());

        }
        notifyStopped();
    }

    private void handleRead(final SelectionKey key) {
        assert key != null;
        // The key's attachment is the owning Connection.
        final Connection connection = (Connection) key.attachment();
        try {
            connection.doRead();
        } catch (CancelledKeyException|IOException|NotYetConnectedException ex) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Error during read(): %s", BinaryCodec.formatStackTrace(ex));
            }
            // Any read failure closes the whole connection and fails all its requests with
            // IO_ERROR.
            failConnection(connection, RPC$ErrorType.IO_ERROR,
                    "server closed connection (" + ex.getMessage() + ")");
        }
    }

    private void handleWrite(final SelectionKey key) {
        assert key != null;
        final Connection connection = (Connection) key.attachment();
        try {
            connection.doWrite();
        } catch (CancelledKeyException|IOException|NotYetConnectedException ex) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Error during write(): %s", BinaryCodec.formatStackTrace(ex));
            }
            failConnection(connection, RPC$ErrorType.IO_ERROR,
                    "server closed connection (" + ex.getMessage() + ")");
        }
    }

    private void handleConnect(final SelectionKey key) {
        assert key != null;
        Connection connection = (Connection) (key.attachment());
        try {
            connection.doConnect();
        } catch (CancelledKeyException|IOException|NotYetConnectedException ex) {
            // A failed connect is reported as NETWORK_ERROR and includes the endpoint name.
            failConnection(connection, RPC$ErrorType.NETWORK_ERROR,
                    "server '" + connection.getEndpointName() + "' not reachable (" +
                    ex.getMessage() + ")");
        }
    }

    /*
     * Closes the connection and fails all of its requests.
     */
    private void failConnection(Connection connection, RPC$ErrorType errorType, String reason) {
        // Drains every request from the connection while closing it, logs how many there were,
        // then fails each one with the same error type and reason.
        Collection<RpcClientRequest> pendingRequests = null;
        try {
            pendingRequests = connection.closeAndDrainRequests();
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, BinaryCodec.formatStackTrace(t));
            assert false;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "closing connection to %s with %d requests due to error (%s)",
                connection.getEndpointName(), pendingRequests.size(), reason);
        for (RpcClientRequest request : pendingRequests) {
            request.fail(errorType, reason);
        }
    }

    /**
     * When true, a missing keep-alive marks the whole endpoint unavailable, which resets every
     * connection to that address. When false, only the silent connections are failed.
     */
    private static final BooleanConstant RESET_ON_KEEP_ALIVE_ERROR =
            new BooleanConstant("rpc.resetAllConnectionsToEndpoingOnKeepAliveError", true);

    /**
     * Defaults to false; read once per client in the constructor.
     */
    private static final BooleanConstant FORCE_ENCRYPT_CONNECTIONS =
            new BooleanConstant("rpc.forceEncryptConnections", false);

    /**
     * Connections are sorted into at most one category under the monitor, checked in the order
     * connect timeout, idle, missing keep-alive, RPC timeout. The categories are then acted on
     * after the lock is released.
     */
    private void expireConnections() {
        // Ensure that all timeouts are execute _together_
        final long now = TimeSync.getMillis();

        // Throttle: with lastExpiryCheck 10000 and selectTimeoutMs 2500, a call at now 11000
        // returns, while one at 12500 or later proceeds.
        if (now < lastExpiryCheck + selectTimeoutMs)
            return;

        // Shared empty collections stand in until the first entry, so a pass that finds nothing
        // allocates no lists.
        Collection<Connection> connectTimedout = Collections.emptyList();
        Collection<Connection> idleTimeouts = Collections.emptyList();
        Collection<Connection> rpcTimeouts  = Collections.emptyList();
        Collection<Connection> keepAliveMissing = Collections.emptyList();
        Collection<RpcClientRequest> toBeFailedRequests = Collections.emptyList();
        Collection<InetSocketAddress> keepAliveAddresses = Collections.emptySet();

        synchronized(this) {
            long oldestRequest = 0;

            Iterator<Map.Entry<ConnectionKey, Connection>> iterator =
                    connectionsByKey.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<ConnectionKey, Connection> entry = iterator.next();
                final Connection conn = entry.getValue();

                final long connectStart = conn.getConnectStartTime();
                // A positive connect start means an attempt is in progress. With a connect timeout
                // of 5000, a start at 1000 and now 7000, 6000 ms have passed, so the attempt is
                // aborted.
                if ((connectStart > 0) && (connectTimeoutMs < now - connectStart)) {
                    abortedConnectMetric.increment();

                    if (connectTimedout.isEmpty()) {
                        connectTimedout = new LinkedList<Connection>();
                    }
                    connectTimedout.add(conn);
                    
                    // The reconnect delay is only reported in the log.
                    long reconnectDelay = conn.getReconnectDelay();
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Could not establish connection to %s within %d" +
                            " ms, aborting attempt and failing to-be-sent requests. " +
                            "Next attempt will be delayed by at least %d ms.", entry.getKey(), connectTimeoutMs,
                            reconnectDelay);
                } else if ((conn.getLastUseTime() < now - idleTimeoutMs) && (conn.isIdle())) {
                    closedIdleMetric.increment();
                    if (Logging.isDebug()) {
                        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Removing idle connection");
                    }
                    if (idleTimeouts.isEmpty()) {
                        idleTimeouts = new LinkedList<Connection>();
                    }
                    idleTimeouts.add(conn);
                    iterator.remove();
                    
                    final boolean removeSuccess = connectionsByAddress.remove(conn.getAddress(), conn);
                    assert removeSuccess;
                } else if (conn.isKeepAliveMissing(now)) {
                    if (keepAliveMissing.isEmpty()) {
                        keepAliveMissing = new LinkedList<Connection>();
                    }
                    if (keepAliveAddresses.isEmpty()) {
                        keepAliveAddresses = new HashSet<InetSocketAddress>();
                    }

                    keepAliveMissing.add(conn);
                    keepAliveAddresses.add(conn.getAddress());
                    closedMissingKeepAliveMetric.incrementBy(1);
                    if (conn.isConnected()) {
                        closedConnectedMissingKeepAliveMetric.incrementBy(1);
                    }
                } else {
                    // Expired requests are taken out of the connection here and failed after the
                    // lock is released. A connection with any of them is dropped from both
                    // indexes.
                    final Collection<RpcClientRequest> timeouts = conn.removeTimedOutRequests(now);
                    if (!timeouts.isEmpty()) {
                        closedWithRpcTimeoutsMetric.increment();
                        if (toBeFailedRequests.isEmpty())
                            toBeFailedRequests = timeouts;
                        else
                            toBeFailedRequests.addAll(timeouts);

                        if (rpcTimeouts.isEmpty()) {
                            rpcTimeouts = new LinkedList<Connection>();
                        }
                        rpcTimeouts.add(conn);
                        iterator.remove();
                        final boolean removeSuccess
                                = connectionsByAddress.remove(conn.getAddress(), conn);
                        assert removeSuccess;
                    }
                }

                // Tracks the earliest positive request start across every connection visited,
                // including ones just removed.
                final long requestStart = conn.getOldestRequestTime();
                if (requestStart > 0 && (oldestRequest == 0 || requestStart < oldestRequest))
                    oldestRequest = requestStart;
            }

            if (oldestRequest > 0) {
                oldestRequestAgeMetric.set(clientLabels, now - oldestRequest);
            } else {
                oldestRequestAgeMetric.set(clientLabels, 0.0);
            }
        }

        // Connect timeouts close the connections and fail their requests, but do not notify the
        // registry.
        if (!connectTimedout.isEmpty()) {
            failConnectionsWithRequests(connectTimedout, RPC$ErrorType.NETWORK_ERROR,
                    "its connection's initial connect() attempt timed out (" +
                    connectTimeoutMs + " ms)");
        }

        if (!keepAliveMissing.isEmpty()) {
            assert !keepAliveAddresses.isEmpty();
            // Otherwise only the listed connections are closed. The reset path instead queues
            // resets for all connections to each affected address.
            if (RESET_ON_KEEP_ALIVE_ERROR.get()) {
                for (InetSocketAddress endpoint : keepAliveAddresses) {
                    markEndpointUnavailable(false, endpoint,
                            "Detected endpoint " + endpoint
                            + " unavailable because a connection did not"
                            + " receive keep-alive messages within "
                            + Connection.KEEP_ALIVE_TIMEOUT.getInMs() + " ms");
                }
            } else {
                failConnectionsWithRequests(keepAliveMissing,
                        RPC$ErrorType.NETWORK_ERROR, "we did not get a keep-alive " +
                        		"message from the server within " + 
                        		Connection.KEEP_ALIVE_TIMEOUT.getInMs() + " ms");
            }
        }

        if (!idleTimeouts.isEmpty()) {
            // Idle connections are reset through resetConnections, which also reports each address
            // to the registry; their requests, if any, are failed.
            resetConnections(idleTimeouts, RPC$ErrorType.NETWORK_ERROR,
                    "its connection was idle for too long (" + idleTimeoutMs +
                    " ms)");
        }

        if (!rpcTimeouts.isEmpty()) {
            // Connections that had timed-out requests are closed too, failing any other requests
            // still on them.
            resetConnections(rpcTimeouts, RPC$ErrorType.NETWORK_ERROR,
                    "its connection had at least one request with RPC timeout");
        }

        if (!toBeFailedRequests.isEmpty()) {
            final String reason = "RPC timed out after " + rpcTimeoutMs + " ms";
            for (RpcClientRequest request : toBeFailedRequests) {
                // Long-poll requests have their own timeout, so the reason quotes that value
                // instead of rpcTimeoutMs.
                if (request.isLongPoll()) {
                    // Long-poll requests report their own timeout.
                    String longPollReason =
                            "RPC timed out after " + request.getTimeoutMs() + " ms";
                    failRequest(request, RPC$ErrorType.TIMEOUT, longPollReason);
                } else {
                    failRequest(request, RPC$ErrorType.TIMEOUT, reason);
                }
            }
        }

        // Updated only after a full pass, so the next pass comes at least selectTimeoutMs later.
        lastExpiryCheck = now;
    }

    /**
     * Closes each connection. Its requests are failed with the endpoint host and port appended to
     * the reason; connections with no requests are only closed.
     */
    private void failConnectionsWithRequests(Collection<Connection> connections,
            RPC$ErrorType errorType, String reason) {
        for (Connection conn : connections) {
            String endpointHost = conn.getEndpointHost();
            String endpointPort = conn.getEndpointPort();

            Collection<RpcClientRequest> canceledRequests =
                    conn.closeAndDrainRequests();
            if (canceledRequests.isEmpty())
                continue;

            String fatalError = reason + " (" + endpointHost + ", " + endpointPort + ")";
            for (RpcClientRequest request : canceledRequests) {
                failRequest(request, errorType, fatalError);
            }
        }
    }

    private void resetConnections(Collection<Connection> connections,
            RPC$ErrorType errorType, String reason) {
        for (Connection conn : connections) {
            String endpointHost = conn.getEndpointHost();
            String endpointPort = conn.getEndpointPort();
            // Unlike failConnectionsWithRequests, each connection's address is reported to the
            // registry, even when it has no requests to fail.
            registry.onConnectionReset(conn.getAddress());

            Collection<RpcClientRequest> canceledRequests =
                    conn.closeAndDrainRequests();
            if (canceledRequests.isEmpty())
                continue;

            String fatalError = reason + " (" + endpointHost + ", " + endpointPort + ")";
            for (RpcClientRequest request : canceledRequests) {
                failRequest(request, errorType, fatalError);
            }
        }
    }

    private void failRequest(RpcClientRequest request, RPC$ErrorType errorType, String reason) {
        // Uses log level 4 for requests with non-negative priority and 7 otherwise.
        Logging.logMessage(
                request.getRpcHeader().getRequestHeader().getPriority() >= 0 ?
                        4 : 7,
                this,
                "Failing request (target %s/%s, %d/%d, callid %d, shard %d, "
                        + "priority %d, created %s ago, streaming %s), because %s",
                request.getRpcHeader().getRequestHeader().getRpcTarget(),
                request.getTarget(),
                request.getRpcHeader().getRequestHeader().getInterfaceId(),
                request.getRpcHeader().getRequestHeader().getProcId(), request.getRpcHeader().getCallId(),
                request.getRpcHeader().getRequestHeader().getShardId(), request.getRpcHeader().getRequestHeader().getPriority(),
                DurationFormat.formatDuration(
                        System.currentTimeMillis() - request.getCreationTime()),
                request.isStreaming(), reason);
        request.fail(errorType, "Failing request because " + reason);
    }
    
    /**
     * Shuts down this client.
     */
    @Override
    public void shutdown() {
        // The flag ends the loop after its current round. The interrupt also makes a blocked
        // select return at once.
        shutdownRequested = true;

        interrupt();
        worker.shutdown();
    }

    /**
     * Snapshot of key and connection descriptions taken under the monitor, safe to read from any
     * thread.
     */
    public Map describeConnections() {
        Map rv = Maps.newHashMap();
        synchronized (this) {
            for (Map.Entry<ConnectionKey, Connection> entry: connectionsByKey.entrySet()) {
                rv.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return rv;
    }

    @Override
    public PeriodicScheduler getWorker() {
        return this.worker;
    }
    
    /**
     * Fails every connection while holding the monitor. Entries stay in both indexes.
     */
    public void closeAllForTesting() {
        synchronized (this) {
            for (Connection conn : connectionsByKey.values()) {
                failConnection(conn, RPC$ErrorType.CANCELLED, "Closed for testing");
            }
        }
    }

    /**
     * Returns the endpoint port of each indexed connection, not a name.
     */
    public List connectionNames() {
        List rv = Lists.newArrayList();
        synchronized (this) {
            for (Connection conn : connectionsByKey.values()) {
                rv.add(conn.getEndpointPort());
            }
        }
        return rv;
    }
    
    @Override
    public RecordHolder getWorkerStatus() {
        return eventLoop.getStats();
    }

    @Override
    public TaggedRecord getQueueStatus() {
        // Snapshot of this client's queue metrics with no extra labels.
        return queueMetrics.snapshot(Collections.<String,String>emptyMap());
    }
    
    @Override
    public RpcClient[] getClients() {
	// This client alone, in place of the interface's empty default.
	return new RpcClient[] { this };
    }
    
    /* ------------------------------------------------------------------ */
    /* instrumentation                                                    */
    /* ------------------------------------------------------------------ */
    
    private final static Counter2 closedWithRpcTimeoutsMetric = new Counter2(
            "/rpc_client/closed_connections_with_rpc_timeouts", Metrics$MetricDescription$Unit.NO_UNIT,
            "Connections that have RPCs with timeouts and have "
            + "been closed.");
    /**
     * Incremented in expireConnections for each connection closed as idle.
     */
    private final static Counter2 closedIdleMetric = new Counter2(
            "/rpc_client/closed_idle_connections", Metrics$MetricDescription$Unit.NO_UNIT,
            "Connections that were idle and have been closed.");
    /**
     * Incremented for each connect attempt that exceeded connectTimeoutMs.
     */
    private final static Counter2 abortedConnectMetric = new Counter2(
            "/rpc_client/aborted_connect_attempts", Metrics$MetricDescription$Unit.NO_UNIT,
            "Connect attempts that were not successful within permitted time.");

    /**
     * Incremented in onServiceRestart for each connection queued for reset.
     */
    private final static Counter2 closedServerRestartMetric = new Counter2(
            "/rpc_client/close_due_to_server_restart", Metrics$MetricDescription$Unit.NO_UNIT,
            "Connections closed due to server restart.");
    /**
     * Incremented for each connection found missing keep-alives, whether or not it was connected.
     */
    private final static Counter2 closedMissingKeepAliveMetric = new Counter2(
            "/rpc_client/close_due_to_missing_keep_alive", Metrics$MetricDescription$Unit.NO_UNIT,
            "Connections closed due to server not see for too long.");
    
    /**
     * Subset of the above, counted only when the silent connection was connected.
     */
    private final static Counter2 closedConnectedMissingKeepAliveMetric = 
        new Counter2("/rpc_client/close_connected_due_to_missing_keep_alive",
            Metrics$MetricDescription$Unit.NO_UNIT, "Connections closed due to server not see for too long.");

    /**
     * Takes effect only if called before run starts, since run reads the value once.
     */
    void setCpuCore(int cpuCore) {
        this.cpuCore = cpuCore;
    }
}
