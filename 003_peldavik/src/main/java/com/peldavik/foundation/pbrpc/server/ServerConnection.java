/*
 * Handles one accepted socket. doRead collects a fixed-size frame header and then a body holding
 * the header, message and data parts; each complete request frame becomes an RpcRequest that
 * passes admission control before the server dispatches it. Any thread can queue a response: it is
 * serialized into pooled buffers, put on toSend, and written by doWrite on the socket thread
 * through the server's task queue. When admission control refuses a request, read interest is
 * switched off until its callback turns reads back on through the server. close cancels the key,
 * frees the partly read body, reports each unsent response as failed and cancels each request
 * still pending.
 */
package com.peldavik.foundation.pbrpc.server;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.framing.FrameHeader;
import com.peldavik.foundation.pbrpc.framing.PendingBuffers;
import com.peldavik.foundation.pbrpc.framing.PendingWrite;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.foundation.pbrpc.tls.NetworkConnection;
import com.peldavik.foundation.pbrpc.tls.WriteStatus;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.rpc.admission.Target;
import com.peldavik.rpc.config.RequestLimits;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One client connection of an RpcServer. Reading, writing and closing happen on the server's
 * socket thread; responses are queued by any thread.
 */
public final class ServerConnection {

    private final RpcServer server;
    private final NetworkConnection connection;
    private final SelectionKey key;
    private final InetSocketAddress remoteAddress;

    /**
     * Holds exactly one frame header; a header that arrives in pieces builds up here over several
     * reads.
     */
    private final ByteBuffer frameBuffer = ByteBuffer.allocate(FrameHeader.HEADER_SIZE);
    /**
     * A null frame means the next bytes start a header; a non-null frame means body is still being
     * filled.
     */
    private FrameHeader frame;
    private ReusableBuffer body;

    /**
     * Filled by any thread and drained only by doWrite.
     */
    private final Queue<Response> toSend = new ConcurrentLinkedQueue<>();
    /**
     * Holds responses taken from toSend whose bytes are not fully written; writeArray is the array
     * it last produced, reused until new responses are appended.
     */
    private final PendingBuffers writeBuffers = new PendingBuffers();
    private ByteBuffer[] writeArray;
    /** Requests taken and not answered yet. */
    private final Set<RpcRequest> pending = new HashSet<>();

    /**
     * Volatile because sendResponse, isBlocked and getInfo read these flags from threads other
     * than the socket thread.
     */
    private volatile boolean closed;
    private volatile boolean blocked;
    private long blockedSince;
    private final ConnectionInfo info = new ConnectionInfo();

    ServerConnection(RpcServer server, NetworkConnection connection, SelectionKey key) {
        this.server = server;
        this.connection = connection;
        this.key = key;
        // The remote address is read once here, so logs can still show it after the channel is
        // closed.
        this.remoteAddress = (InetSocketAddress) connection.getChannel().socket().getRemoteSocketAddress();
        info.endpoint = String.valueOf(remoteAddress);
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public ClientIdentity getClientIdentity() {
        return server.authenticate(connection.getClientIdentity());
    }

    public boolean isEncrypted() {
        return connection.getSessionInfo().encrypted;
    }

    /** Socket thread: reads all complete requests and hands them to the server. */
    void doRead() throws IOException {
        // Nothing is read while doHandshake reports false; for a TLS connection this covers the
        // handshake exchange.
        if (!connection.doHandshake(key)) {
            return;
        }
        // Reads frame after frame until the connection closes, blocks, or a read leaves a buffer
        // unfilled.
        while (!closed && !blocked) {
            if (frame == null) {
                int n = connection.read(frameBuffer);
                // A count below zero means end of stream; the exception makes run close the
                // connection.
                if (n < 0) {
                    throw new IOException("connection closed by client");
                }
                info.bytesReceived += n;
                // Only part of the header has arrived; the rest comes with a later readable event.
                if (frameBuffer.hasRemaining()) {
                    return;
                }
                frameBuffer.flip();
                frame = new FrameHeader(frameBuffer);
                frameBuffer.clear();
                // A non-positive header size or a negative part size means the bytes are not
                // frames of this protocol.
                if (frame.getHeaderSize() <= 0 || frame.getMessageSize() < 0 || frame.getDataSize() < 0) {
                    throw new IOException("not an RPC client (" + frame.getClientType() + ")");
                }
                // Each part is bounded as RpcMessage.serialize bounds it on the sending side.
                int maxSize = RequestLimits.maxMessageSize.get();
                // Each part is checked on its own. For example, with sizes 100, 2000 and 0 under a
                // 16 MiB limit, all checks pass and the body below holds 2100 bytes.
                if (frame.getHeaderSize() > maxSize || frame.getMessageSize() > maxSize || frame.getDataSize() > maxSize) {
                    throw new IOException("too-large RPC request (" + frame.getHeaderSize() + "/"
                            + frame.getMessageSize() + "/" + frame.getDataSize() + " bytes)");
                }
                // A single pooled buffer holds the header, message and data parts in that order.
                body = BufferPool.allocate(frame.getHeaderSize() + frame.getMessageSize() + frame.getDataSize());
            }
            if (body.hasRemaining()) {
                int n = connection.read(body.getBuffer());
                if (n < 0) {
                    throw new IOException("connection closed by client");
                }
                info.bytesReceived += n;
            }
            // The body is still incomplete, so reading waits for the next event, keeping frame and
            // body for it.
            if (body.hasRemaining()) {
                return;
            }
            // onFrame resets frame and body, so the next loop pass starts on a new header.
            onFrame();
        }
    }

    private void onFrame() throws IOException {
        final FrameHeader f = frame;
        final ReusableBuffer b = body;
        // The fields are cleared before parsing, so close, which frees body, cannot free b a
        // second time after the finally block has freed it.
        frame = null;
        body = null;
        RPC$RPCHeader header;
        ReusableBuffer message = null;
        ReusableBuffer data = null;
        try {
            // With sizes 100, 2000 and 0, the header is parsed from bytes 0 to 100, the message
            // view covers bytes 100 to 2100, and no data view is made.
            b.position(0).limit(f.getHeaderSize());
            header = RpcMessage.parseHeader(b.getBuffer());
            if (f.getMessageSize() > 0) {
                b.limit(f.getHeaderSize() + f.getMessageSize()).position(f.getHeaderSize());
                message = b.createRemainingViewBuffer();
            }
            if (f.getDataSize() > 0) {
                b.limit(f.getHeaderSize() + f.getMessageSize() + f.getDataSize())
                        .position(f.getHeaderSize() + f.getMessageSize());
                data = b.createRemainingViewBuffer();
            }
        } catch (ErrorResponseException e) {
            // A header that cannot be parsed turns into an IOException, so run closes the
            // connection.
            throw new IOException("unreadable request: " + e.getMessage(), e);
        } finally {
            BufferPool.free(b);
        }
        // Frames other than requests are dropped after their message and data views are freed.
        if (header.getMessageType() != RPC$MessageType.RPC_REQUEST) {
            BufferPool.free(message);
            BufferPool.free(data);
            return;
        }
        RpcRequest request = new RpcRequest(this, header, message, data);
        Target target = targetOf(request);
        // unblock is passed as the callback. On refusal, reads are turned off and doRead's loop
        // stops after this frame, while this request is still admitted and dispatched below.
        if (!server.getAdmissionControl().tryAdmit(target, this::unblock)) {
            block();
        }
        server.getAdmissionControl().admit(target, request.getRequestId());
        // pending and the counters are shared with sendResponse and getInfo on other threads,
        // hence the lock on this.
        synchronized (this) {
            pending.add(request);
            info.totalRequests++;
            info.rpcTarget = request.getRpcTarget();
        }
        // Dispatched only after being added to pending, so a handler that answers at once finds
        // the request there to remove.
        server.dispatch(request);
    }

    private static Target targetOf(RpcRequest request) {
        // sendResponse builds its target the same way from the header before calling release.
        return new Target(request.getHeader().getRequestHeader().getRpcTarget(),
                request.getHeader().getRequestHeader().getPriority(), false);
    }

    private void block() {
        blocked = true;
        blockedSince = System.currentTimeMillis();
        info.timesBlocked++;
        // With OP_READ cleared the selector stops reporting this socket as readable, so unread
        // bytes stay in the socket buffer and TCP flow control slows the client.
        key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
    }

    /** Admission control lets requests of this connection in again. */
    private void unblock() {
        // The callback can come from any thread, so the change moves onto the socket thread; the
        // blocked and closed check makes a late or repeated callback do nothing.
        server.execute(() -> {
            if (blocked && !closed) {
                blocked = false;
                info.blockedMillis += System.currentTimeMillis() - blockedSince;
                key.interestOps(key.interestOps() | SelectionKey.OP_READ);
                try {
                    // Reads at once instead of waiting for the selector, picking up bytes that
                    // arrived while reads were off.
                    doRead();
                } catch (IOException e) {
                    server.closeConnection(this, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /** Any thread: queues the response of the request. */
    public void sendResponse(RpcRequest request, RPC$RPCHeader header, Message message, List attachments,
            ResultHandler writeDoneHandler) {
        // Removing the request first means close no longer cancels a request that already has an
        // answer.
        synchronized (this) {
            pending.remove(request);
        }
        // Admission release and call recording happen even on a closed connection, so they stay
        // matched with the admission in onFrame.
        server.getAdmissionControl().release(targetOf(request), request.getRequestId());
        server.recordCall(request);
        if (closed) {
            // On a closed connection the attachments are freed here and the request learns that
            // its response was not sent.
            BufferPool.free(attachments == null ? List.of() : attachments);
            request.responseSent(false);
            return;
        }
        try {
            // The serialized buffers belong to the queued Response, which frees them in sent.
            ReusableBuffer[] buffers = new RpcMessage(header, message, attachments).serialize(null);
            queue(new Response(buffers, request, writeDoneHandler));
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "cannot send response to %s: %s", request, e);
            BufferPool.free(attachments == null ? List.of() : attachments);
            request.responseSent(false);
        }
    }

    /** Any thread: queues an interim response; the request stays pending. */
    public void sendInterimResponse(RPC$RPCHeader header, Message message) {
        // An interim response leaves pending and admission untouched, and is silently dropped once
        // the connection is closed.
        if (closed) {
            return;
        }
        try {
            queue(new Response(new RpcMessage(header, message, null).serialize(null), null, null));
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "cannot send interim response to %s: %s", remoteAddress, e);
        }
    }

    /** Socket thread: sends a keep-alive frame (call id 0), which clients only take as a sign of life. */
    void sendKeepAlive() {
        try {
            // Built with the interim flag and no message body; call id 0 is the only mark of a
            // keep-alive frame.
            RPC$RPCHeader header = RPC$RPCHeader.newBuilder().setCallId(0)
                    .setMessageType(RPC$MessageType.RPC_RESPONSE_SUCCESS).setInterimResponse(true).build();
            queue(new Response(new RpcMessage(header, null, null).serialize(null), null, null));
            info.keepAlivesSent++;
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "cannot send keep-alive to %s: %s", remoteAddress, e);
        }
    }

    private void queue(Response response) {
        // Each queue call schedules a write task; the first task may send several queued
        // responses, and later tasks then find toSend empty.
        toSend.add(response);
        server.requestWrite(this);
    }

    /** Socket thread: writes what the socket takes. */
    void doWrite() throws IOException {
        // Tasks can still run after close, so a closed connection writes nothing.
        if (closed || !connection.doHandshake(key)) {
            return;
        }
        // Output the connection still buffers from an earlier write goes out first; if that is
        // incomplete, OP_WRITE is set and new responses wait, keeping bytes in order.
        if (connection.flushWriteBuffer() == WriteStatus.INCOMPLETE) {
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            return;
        }
        List<Response> batch = new ArrayList<>();
        // Moves every queued response into writeBuffers at once; writeArray changes only when
        // something was appended, otherwise the earlier array is reused as it stands.
        for (Response r = toSend.poll(); r != null; r = toSend.poll()) {
            batch.add(r);
        }
        if (!batch.isEmpty()) {
            writeArray = writeBuffers.append(batch);
        }
        if (writeBuffers.isPending()) {
            // Gathering write; collectCompleted takes the bytes written and returns the responses
            // whose bytes have all gone out, and each of those is freed and reported successful.
            long written = connection.writeBuffers(writeArray);
            if (written < 0) {
                throw new IOException("connection closed by client");
            }
            info.bytesSent += written;
            for (Object done : writeBuffers.collectCompleted(written)) {
                ((Response) done).sent(true);
            }
        }
        // OP_WRITE stays set only while writeBuffers or the connection still hold output;
        // otherwise it is cleared so the selector stops reporting a socket that is merely
        // writable.
        boolean more = writeBuffers.isPending() || connection.hasBufferedOutput();
        key.interestOps(more ? key.interestOps() | SelectionKey.OP_WRITE
                : key.interestOps() & ~SelectionKey.OP_WRITE);
    }

    /** Socket thread: closes the connection; requests still running are cancelled. */
    void close(String reason) {
        // A second call does nothing, so run, the write task and unblock may all try to close the
        // connection.
        if (closed) {
            return;
        }
        closed = true;
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "closing connection from %s: %s", remoteAddress, reason);
        // The key is cancelled before the channel closes, so the selector reports no further
        // events for it.
        key.cancel();
        try {
            connection.close();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "closing %s: %s", remoteAddress, e);
        }
        BufferPool.free(body);
        body = null;
        // Partly written responses are reported as failed first, then those never taken from
        // toSend.
        for (Object unsent : writeBuffers.getPendingWrites()) {
            ((Response) unsent).sent(false);
        }
        for (Response r = toSend.poll(); r != null; r = toSend.poll()) {
            r.sent(false);
        }
        List<RpcRequest> running;
        synchronized (this) {
            // The pending set is copied under the lock, and cancel is then called on each request
            // without holding the monitor.
            running = new ArrayList<>(pending);
        }
        for (RpcRequest request : running) {
            request.cancel();
        }
    }

    boolean isClosed() {
        return closed;
    }

    boolean isBlocked() {
        return blocked;
    }

    /**
     * Synchronized so the pending count and counters match the updates made under the same monitor
     * in onFrame and sendResponse.
     */
    synchronized ConnectionInfo getInfo() {
        ConnectionInfo copy = new ConnectionInfo();
        copy.endpoint = info.endpoint;
        copy.rpcTarget = info.rpcTarget;
        copy.totalRequests = info.totalRequests;
        copy.pendingRequests = pending.size();
        // Counts responses still queued plus those taken but not fully written.
        copy.pendingResponses = toSend.size() + writeBuffers.size();
        // Only the buffer of a request being read counts, so the value is 0 between frames.
        copy.memoryUsage = body == null ? 0 : body.capacity();
        copy.bytesReceived = info.bytesReceived;
        copy.bytesSent = info.bytesSent;
        copy.closed = closed;
        // A cancelled key, as after close, reports 0 instead of throwing.
        copy.interestOps = key.isValid() ? key.interestOps() : 0;
        copy.timesBlocked = info.timesBlocked;
        copy.blockedMillis = info.blockedMillis;
        copy.keepAlivesSent = info.keepAlivesSent;
        copy.security = connection.getSessionInfo();
        return copy;
    }

    /** A serialized response waiting to be written. */
    private static final class Response implements PendingWrite {
        private final ReusableBuffer[] buffers;
        private final RpcRequest request;
        private final ResultHandler writeDoneHandler;

        Response(ReusableBuffer[] buffers, RpcRequest request, ResultHandler writeDoneHandler) {
            this.buffers = buffers;
            this.request = request;
            this.writeDoneHandler = writeDoneHandler;
        }

        @Override
        public int getByteCount() {
            return buffers.length;
        }

        @Override
        public ByteBuffer[] getBuffers() {
            // Exposes the pooled buffers as plain ByteBuffers for the gathering write in doWrite.
            ByteBuffer[] b = new ByteBuffer[buffers.length];
            for (int i = 0; i < buffers.length; i++) {
                b[i] = buffers[i].getBuffer();
            }
            return b;
        }

        @Override
        public void logDebugInfo() {
            for (ReusableBuffer buffer : buffers) {
                buffer.checkBufferNotFreed();
            }
        }

        void sent(boolean successful) {
            // Frees every buffer, then tells the request and the handler; the handler gets null
            // both on success and on failure.
            for (ReusableBuffer buffer : buffers) {
                BufferPool.free(buffer);
            }
            if (request != null) {
                request.responseSent(successful);
            }
            if (writeDoneHandler != null) {
                if (successful) {
                    writeDoneHandler.succeed(null);
                } else {
                    writeDoneHandler.fail(null);
                }
            }
        }
    }
}
