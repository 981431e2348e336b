/*
 * Holds the state of one client connection: any thread queues requests through enqueue, and the
 * loop thread's doWrite moves them into the pending map by call id and writes them out, while
 * doRead matches complete response frames back to them by call id. The PendingEvent that enqueue
 * returns tells the loop thread whether to register a new channel (registerChannel, then doConnect
 * once it completes) or to write. closeAndDrainRequests tears the channel down and returns every
 * unanswered request, backing off after a failed connect, and removeTimedOutRequests and
 * isKeepAliveMissing let the loop drop requests that waited too long. Most state is guarded by the
 * object's monitor; endpointAvailable is volatile so that availability updates need no lock.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.concurrent.WorkerGroup;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.framing.FrameHeader;
import com.peldavik.foundation.pbrpc.framing.PendingBuffers;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.foundation.pbrpc.tls.NetworkConnection;
import com.peldavik.foundation.pbrpc.tls.TlsConnection;
import com.peldavik.foundation.pbrpc.tls.WriteStatus;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One TCP (or TLS) connection of an RpcClient to a server. Requests are queued by any thread;
 * connecting, writing and reading happen on the client's loop thread. Requests are matched to
 * responses by call id. The server sends keep-alive frames (call id 0) while the connection is
 * open.
 */
class Connection {

    /** Without any frame from the server for this long, requests in flight are given up. */
    static final TimeConstant KEEP_ALIVE_TIMEOUT =
            new TimeConstant("rpc.client.keepAliveTimeout", 60, TimeUnit.SECONDS);

    /**
     * Starting backoff after a failed connect; closeAndDrainRequests doubles it up to
     * MAX_RECONNECT_DELAY and doConnect resets it. Example: waits of 100, 200, 400, 800, 1600 and
     * 3200 ms, then min(6400, 5000) gives 5000 ms from then on.
     */
    private static final long INITIAL_RECONNECT_DELAY_MS = 100;
    private static final TimeConstant MAX_RECONNECT_DELAY =
            new TimeConstant("rpc.client.maxReconnectDelay", 5, TimeUnit.SECONDS);

    private final Selector selector;
    private final InetSocketAddress address;
    private final SslConfig sslConfig;
    private final boolean encrypt;
    private final long rpcTimeoutMs;
    private final int priority;
    private final WorkerGroup eventLoop;
    private final QueueMetrics queueMetrics;

    /**
     * Null while no connection attempt is open; the next accepted request opens a new channel in
     * queue.
     */
    private SocketChannel channel;
    /**
     * Created by doConnect only after the channel connected, as TLS or plain according to encrypt.
     */
    private NetworkConnection connection;
    private SelectionKey key;
    /**
     * True only from a finished doConnect until closeAndDrainRequests; doWrite and doRead do
     * nothing while it is false.
     */
    private boolean connected;
    /**
     * Volatile because setEndpointAvailable writes it without the monitor; while false, queue
     * refuses every new request with DEVICE_NOT_AVAILABLE.
     */
    private volatile boolean endpointAvailable = true;

    /** Set while a connect is in progress, else 0. */
    private long connectStartTime;
    /**
     * Compared with service start times in hasServerRestarted.
     */
    private long connectedSince;
    private long reconnectDelay = INITIAL_RECONNECT_DELAY_MS;
    /**
     * Time before which queue refuses to open a new channel; it starts at 0, so the first connect
     * is never delayed.
     */
    private long reconnectNotBefore;

    private long lastUseTime;
    /**
     * Set when a connection is made and again by doRead for each complete frame, keep-alives
     * included; isKeepAliveMissing measures the silence from here.
     */
    private long lastReceiveTime;

    /** Requests not written yet, in order. */
    private final List<RpcClientRequest> toSend = new ArrayList<>();
    /** Requests written (or being written) and waiting for their response, by call id. */
    private final Map<Integer, RpcClientRequest> pending = new LinkedHashMap<>();
    /**
     * Buffers of requests already taken from toSend, with the count of bytes written;
     * closeAndDrainRequests replaces it, so bytes of a half-written request never reach the next
     * channel.
     */
    private PendingBuffers writeBuffers = new PendingBuffers();
    /**
     * The array from the latest append, passed to writeBuffers on every write round until the next
     * append replaces it.
     */
    private ByteBuffer[] writeArray;

    /**
     * Fixed-size frame header, filled over as many reads as the socket needs.
     */
    private final ByteBuffer frameBuffer = ByteBuffer.allocate(FrameHeader.HEADER_SIZE);
    /**
     * Header of the frame being read, null between frames; with body it lets doRead resume a
     * partly received frame on the next read readiness.
     */
    private FrameHeader frame;
    private ReusableBuffer body;

    Connection(Selector selector, InetSocketAddress address, SslConfig sslConfig, boolean encrypt,
            long rpcTimeoutMs, int priority, WorkerGroup eventLoop, QueueMetrics queueMetrics) {
        this.selector = selector;
        this.address = address;
        this.sslConfig = sslConfig;
        this.encrypt = encrypt;
        this.rpcTimeoutMs = rpcTimeoutMs;
        this.priority = priority;
        this.eventLoop = eventLoop;
        this.queueMetrics = queueMetrics;
        this.lastUseTime = System.currentTimeMillis();
    }

    /**
     * Queues the request. Returns what the loop thread must do: CONNECT for a new channel, WRITE
     * on an established connection, nothing while a connect is under way. RpcClient.send has
     * handed the request over: one refused here (endpoint unavailable, reconnect delayed) is failed.
     */
    PendingEvent enqueue(RpcClientRequest request) throws IOException, ErrorResponseException {
        // A refused request is failed here, so the caller only sees null (nothing to do); an
        // IOException from opening the channel still propagates.
        try {
            return queue(request);
        } catch (ErrorResponseException e) {
            request.fail(e.getErrorType(), e.getMessage());
            return null;
        }
    }

    private synchronized PendingEvent queue(RpcClientRequest request) throws IOException, ErrorResponseException {
        // Availability is checked before the backoff, so an unavailable endpoint always reports
        // DEVICE_NOT_AVAILABLE.
        if (!endpointAvailable) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                    "endpoint %s is currently unavailable", address);
        }
        final long now = System.currentTimeMillis();
        // Applies only while no channel exists. Example: a connect failed at t=1000 with a delay
        // of 200 ms; a request at t=1150 is failed with NETWORK_ERROR saying 50 ms.
        if (channel == null && now < reconnectNotBefore) {
            throw new ErrorResponseException(RPC$ErrorType.NETWORK_ERROR,
                    "server %s not reachable, next connect attempt in %d ms", address, reconnectNotBefore - now);
        }
        // Buffers are prepared before the request enters toSend, since doWrite appends them
        // without further work.
        request.prepareBuffers();
        lastUseTime = now;
        // The metrics receive the queue length before this request is added.
        queueMetrics.onEnqueue(toSend.size());
        toSend.add(request);
        if (channel == null) {
            // Non-blocking connect: the call normally returns before the connection exists, and
            // connectStartTime marks the attempt as under way; the CONNECT event makes the loop
            // thread call registerChannel.
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.socket().setTcpNoDelay(true);
            connectStartTime = now;
            channel.connect(address);
            return PendingEvent.connectEvent(this);
        }
        // While a connect is under way the request just waits in toSend; doConnect calls doWrite
        // itself when the channel is ready.
        return connected ? PendingEvent.writeEvent(this) : null;
    }

    /** Loop thread: registers the new channel for the end of its connect. */
    synchronized void registerChannel() throws ClosedChannelException {
        // The connection is the key's attachment, so the loop finds it again from the selected
        // key.
        key = channel.register(selector, SelectionKey.OP_CONNECT, this);
    }

    /** Loop thread: the channel finished connecting. */
    void doConnect() throws IOException {
        synchronized (this) {
            // finishConnect returning false means the connect is still pending and OP_CONNECT
            // stays registered; a null channel means it was closed meanwhile.
            if (channel == null || !channel.finishConnect()) {
                return;
            }
            connected = true;
            connectStartTime = 0;
            reconnectDelay = INITIAL_RECONNECT_DELAY_MS;
            connectedSince = System.currentTimeMillis();
            // The keep-alive clock starts at the connect, not at the first frame.
            lastReceiveTime = connectedSince;
            connection = encrypt ? new TlsConnection(channel, sslConfig, true, true) : new NetworkConnection(channel);
            // Writes are asked for right away for the requests queued during the connect; doWrite
            // drops OP_WRITE once nothing is left.
            key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "connected to %s", address);
        }
        doWrite();
    }

    /** Loop thread: writes as much of the queued requests as the socket takes. */
    synchronized void doWrite() throws IOException {
        // An unfinished TLS handshake leaves everything queued; a later readiness event continues
        // it.
        if (!connected || !connection.doHandshake(key)) {
            return;
        }
        // Bytes already in the connection's own output buffer go first; OP_WRITE stays set so the
        // loop returns once the socket drains.
        if (connection.flushWriteBuffer() == WriteStatus.INCOMPLETE) {
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            return;
        }
        if (!toSend.isEmpty()) {
            for (RpcClientRequest request : toSend) {
                // Requests enter pending before they are written, so an early response finds them
                // and a close hands them back; a request with a call id already pending replaces
                // the earlier one.
                pending.put(request.getRpcHeader().getCallId(), request);
                request.recordSendStart();
                queueMetrics.onDequeue();
            }
            writeArray = writeBuffers.append(toSend);
            toSend.clear();
        }
        if (writeBuffers.isPending()) {
            // A negative count means the peer closed the channel, which is treated like any other
            // IO failure.
            long written = connection.writeBuffers(writeArray);
            if (written < 0) {
                throw new IOException("connection closed by " + address);
            }
            writeBuffers.collectCompleted(written);
        }
        // OP_WRITE stays set only while something is unwritten; otherwise the selector would
        // report the writable socket again and again.
        final boolean more = writeBuffers.isPending() || connection.hasBufferedOutput();
        key.interestOps(more ? key.interestOps() | SelectionKey.OP_WRITE
                : key.interestOps() & ~SelectionKey.OP_WRITE);
    }

    /** Loop thread: reads all complete frames and hands the responses to their requests. */
    void doRead() throws IOException {
        // Reads frame after frame until the socket has no complete one left; every return leaves
        // the partial frame in frameBuffer or body for the next call.
        while (true) {
            RpcClientRequest request;
            RPC$RPCHeader header;
            ReusableBuffer responseData = null;
            ReusableBuffer data = null;
            synchronized (this) {
                if (!connected || !connection.doHandshake(key)) {
                    return;
                }
                // Two phases: the fixed header first, then a body buffer sized by the sizes it
                // declares.
                if (frame == null) {
                    if (connection.read(frameBuffer) < 0) {
                        throw new IOException("connection closed by " + address);
                    }
                    // Header still incomplete: the bytes stay in frameBuffer until more arrive.
                    if (frameBuffer.hasRemaining()) {
                        return;
                    }
                    frameBuffer.flip();
                    frame = new FrameHeader(frameBuffer);
                    frameBuffer.clear();
                    // Math.max(1, ...) still allocates for a frame whose three sizes are all 0;
                    // the limit is the exact total. Example: header 20, message 100, data 4096
                    // give a limit of 4216.
                    body = BufferPool.allocate(Math.max(1,
                            frame.getHeaderSize() + frame.getMessageSize() + frame.getDataSize()));
                    body.limit(frame.getHeaderSize() + frame.getMessageSize() + frame.getDataSize());
                }
                // The read is skipped when the body is already complete, which includes a
                // zero-length body.
                if (body.hasRemaining() && connection.read(body.getBuffer()) < 0) {
                    throw new IOException("connection closed by " + address);
                }
                if (body.hasRemaining()) {
                    return;
                }
                // Any complete frame, keep-alive included, counts as a sign of life for
                // isKeepAliveMissing.
                lastReceiveTime = System.currentTimeMillis();
                try {
                    // The header is parsed first because its message type decides what the other
                    // parts mean.
                    body.position(0).limit(frame.getHeaderSize());
                    header = RpcMessage.parseHeader(body.getBuffer());
                    if (header.getMessageType() == RPC$MessageType.RPC_RESPONSE_SUCCESS
                            && frame.getMessageSize() > 0) {
                        // The message view spans from the header's end to the message's end; with
                        // header 20 and message 100 that is positions 20 to 120.
                        body.limit(frame.getHeaderSize() + frame.getMessageSize()).position(frame.getHeaderSize());
                        responseData = body.createRemainingViewBuffer();
                    }
                    // the data part (e.g. the bytes of a read) goes to the request beside the message
                    if (header.getMessageType() == RPC$MessageType.RPC_RESPONSE_SUCCESS && frame.getDataSize() > 0) {
                        // With the numbers above, start is 120 and the data view spans 120 to
                        // 4216.
                        int start = frame.getHeaderSize() + frame.getMessageSize();
                        data = body.limit(start + frame.getDataSize()).position(start).createRemainingViewBuffer();
                    }
                } catch (ErrorResponseException e) {
                    // An unreadable header becomes an IOException, so the loop handles it like a
                    // broken connection.
                    throw new IOException("unreadable response from " + address + ": " + e.getMessage(), e);
                } finally {
                    // Runs even when parsing failed, so the next frame always starts from an empty
                    // state.
                    BufferPool.free(body);
                    body = null;
                    frame = null;
                }
                // An interim response leaves the request pending for the responses still to come;
                // the final one removes it.
                request = header.getInterimResponse()
                        ? pending.get(header.getCallId()) : pending.remove(header.getCallId());
            }
            if (request == null) {
                // keep-alive (call id 0) or the answer to a request given up already
                BufferPool.free(responseData);
                BufferPool.free(data);
            } else {
                // Completion runs outside the monitor, so the request's callbacks never run while
                // holding the connection's lock.
                request.complete(header, responseData, data);
            }
        }
    }

    /**
     * Closes the channel; returns every request not answered yet. A connect that did not finish
     * delays the next one (doubling up to the maximum).
     */
    synchronized Collection<RpcClientRequest> closeAndDrainRequests() {
        // A connect under way, or a channel that never finished connecting, counts as a failed
        // connect and sets the backoff; closing an established connection leaves the delay as it
        // is.
        if (connectStartTime > 0 || (channel != null && !connected)) {
            reconnectNotBefore = System.currentTimeMillis() + reconnectDelay;
            reconnectDelay = Math.min(2 * reconnectDelay, MAX_RECONNECT_DELAY.getInMs());
        }
        connectStartTime = 0;
        connected = false;
        if (key != null) {
            key.cancel();
            key = null;
        }
        try {
            if (connection != null) {
                connection.close();
            } else if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "closing connection to %s: %s", address, e);
        }
        connection = null;
        channel = null;
        BufferPool.free(body);
        body = null;
        frame = null;
        frameBuffer.clear();
        // A fresh PendingBuffers discards the remains of half-written requests along with the old
        // channel.
        writeBuffers = new PendingBuffers();
        writeArray = null;
        // Written requests come first, in the order the LinkedHashMap keeps, then the ones never
        // written.
        List<RpcClientRequest> drained = new ArrayList<>(pending.values());
        drained.addAll(toSend);
        // Only the queued requests are counted out here; the pending ones were counted out by
        // doWrite.
        for (int i = 0; i < toSend.size(); i++) {
            queueMetrics.onDequeue();
        }
        pending.clear();
        toSend.clear();
        return drained;
    }

    /**
     * Takes the requests out whose deadline (or, without one, the RPC timeout) has passed. The
     * returned list may be added to.
     */
    synchronized Collection<RpcClientRequest> removeTimedOutRequests(long now) {
        final long current = System.currentTimeMillis();
        List<RpcClientRequest> timedOut = new ArrayList<>();
        // Both requests already written and those still queued can time out.
        for (Collection<RpcClientRequest> requests : List.of(pending.values(), toSend)) {
            Iterator<RpcClientRequest> it = requests.iterator();
            while (it.hasNext()) {
                RpcClientRequest request = it.next();
                if (request.isStreaming()) {
                    // an open stream: interim responses keep coming, keep-alives watch the server
                    continue;
                }
                // Example: created at 10000 ms with rpcTimeoutMs 30000 gives a deadline of 40000;
                // the request is removed once the current time passes 40000, not when it equals
                // it.
                long deadline = request.hasDeadline() ? request.getDeadline()
                        : request.getCreationTimeMillis() + rpcTimeoutMs;
                if (deadline < current) {
                    it.remove();
                    // Only requests still in toSend are counted in the queue metrics, matching
                    // doWrite.
                    if (requests == toSend) {
                        queueMetrics.onDequeue();
                    }
                    timedOut.add(request);
                }
            }
        }
        return timedOut;
    }

    /**
     * Only reported while connected with requests outstanding; an idle connection never raises it.
     * Example: last frame at t=0 with a 60 s timeout reports true from t=60001 ms.
     */
    synchronized boolean isKeepAliveMissing(long now) {
        return connected && !pending.isEmpty()
                && System.currentTimeMillis() - lastReceiveTime > KEEP_ALIVE_TIMEOUT.getInMs();
    }

    /** True if the server (re)started after this connection was made. */
    synchronized boolean hasServerRestarted(long serviceStartTimestamp) {
        // A start time of 0 (unknown) never counts, since connectedSince is a positive clock time.
        return connected && serviceStartTimestamp > connectedSince;
    }

    synchronized boolean isIdle() {
        return pending.isEmpty() && toSend.isEmpty();
    }

    /**
     * Oldest creation time among written requests only, 0 when there is none; queued requests are
     * not counted.
     */
    synchronized long getOldestRequestTime() {
        long oldest = 0;
        for (RpcClientRequest request : pending.values()) {
            if (oldest == 0 || request.getCreationTimeMillis() < oldest) {
                oldest = request.getCreationTimeMillis();
            }
        }
        return oldest;
    }

    void setEndpointAvailable(boolean available) {
        this.endpointAvailable = available;
    }

    synchronized boolean isChannelOpen() {
        return channel != null && channel.isOpen();
    }

    synchronized boolean isConnected() {
        return connected;
    }

    synchronized SelectionKey getSelectionKey() {
        return key;
    }

    synchronized long getConnectStartTime() {
        return connectStartTime;
    }

    synchronized long getReconnectDelay() {
        return reconnectDelay;
    }

    synchronized long getLastUseTime() {
        return lastUseTime;
    }

    InetSocketAddress getAddress() {
        return address;
    }

    String getEndpointName() {
        return address.toString();
    }

    String getEndpointHost() {
        return address.getHostString();
    }

    String getEndpointPort() {
        return Integer.toString(address.getPort());
    }

    @Override
    public synchronized String toString() {
        // A connection shows as connecting only while a connect attempt has started and not
        // finished.
        return address + (connected ? " connected" : connectStartTime > 0 ? " connecting" : " closed")
                + (encrypt ? ", TLS" : "") + ", prio " + priority + ", " + pending.size() + " pending, "
                + toSend.size() + " queued";
    }
}
