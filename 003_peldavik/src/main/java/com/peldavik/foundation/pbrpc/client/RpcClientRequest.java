/*
 * Represents one outgoing RPC call on the client side. The constructor builds the request header
 * from the call ids, target, credentials, shard and priority, and keeps the sink that later gets
 * the outcome. The header may then be signed while no buffers exist yet. After that it is
 * serialized into reusable buffers, which the transport reads through getBuffers or
 * fillParentBuffers. Once sending starts, recordSendStart marks the time, and complete or fail
 * then hands the result to the sink and releases the buffers.
 */
package com.peldavik.foundation.pbrpc.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.BufferPool2;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.framing.PendingWrite;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$MessageSignature;
import com.peldavik.proto.RPC$MessageSignature$SignatureType;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$Builder;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader;
import com.peldavik.proto.RPC$RPCHeader$RequestHeader$Builder;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.ClientTarget;
import com.peldavik.rpc.RequestSigner;
import com.peldavik.rpc.ResponseSink;

import java.nio.ByteBuffer;
import java.util.List;

public class RpcClientRequest extends RpcMessage implements PendingWrite {

    // NO_DEADLINE specifies that no deadline is required
    public static final long NO_DEADLINE = -1;

    // the endpoint this is sent to
    private final ClientTarget rpcTarget;

    /**
     * Receives timings, responses and failures; the constructor asserts it is non-null.
     */
    private final ResponseSink responseSink;

    // time we captured when request was created
    private long creationTimeMillis;
    /**
     * Set by recordSendStart; complete subtracts it from the arrival time and subtracts
     * creationNanos from it to split send time from queue time.
     */
    private long sendStartNanos;
    private long creationNanos;

    /**
     * Null until prepareBuffers or setBuffers runs, and null again after releaseBuffers;
     * signRequestHeader requires it to be null.
     */
    private ReusableBuffer[] buffers;
    private final Long shardId;
    /**
     * Kept only on the request; the separate byte estimate goes into the header instead.
     */
    private int estimatedResponseSize;
    /**
     * NO_DEADLINE (-1) means the request has none.
     */
    private final long deadline;
    /**
     * Volatile so a value written by complete is visible to other threads reading it without a
     * lock.
     */
    private volatile boolean interimResponse;
    /** Sent over a connection of its own, which keeps the order of such requests. */
    private boolean overwriteFifo;


    /**
     * The header is built by a static helper because super must be called before any instance
     * state exists.
     */
    public RpcClientRequest(RPC$UserCredentials credentials, final int callId,
            final int interfaceId, final int procId, final ClientTarget rpcTarget,
            final Message requestBody, List dataBuffers, ResponseSink responseSink,
            long requestId, int priority,
            boolean traceCall, Long shardId, int estimatedResponseSize,
            int estimatedResponseDataSizeBytes, long deadline) {
        super(buildHeader(credentials, callId, interfaceId, procId, rpcTarget
                .getRpcTarget(), requestId, priority, traceCall, shardId, estimatedResponseDataSizeBytes),
                requestBody, dataBuffers);

        assert (responseSink != null);

        this.rpcTarget = rpcTarget;
        this.responseSink = responseSink;
        this.shardId = shardId;
        this.estimatedResponseSize = estimatedResponseSize;
        this.creationTimeMillis = System.currentTimeMillis();
        this.creationNanos = System.nanoTime();
        this.deadline = deadline;
        // Priority is also written into the header by buildHeader.
        setPriority(priority);
    }

    @Override
    protected String getName() {
        return "RPCClientRequest";
    }

    public void prepareBuffers() {
        // The cast picks the BufferPool2 overload of serializeBuffers.
        buffers = serializeBuffers((BufferPool2) null);
    }

    public void setBuffers(BufferPool2 pool) throws java.io.IOException {
        buffers = serialize(pool);
    }

    /**
     * Optional fields are left unset when absent: null credentials, null shardId, a size estimate
     * of 0 and traceCall false add nothing, while priority and requestId are always set.
     */
    private static RPC$RPCHeader buildHeader(RPC$UserCredentials credentials,
            final int callId, final int interfaceId, final int procId,
            final String rpcTarget, long requestId, int priority, boolean traceCall, Long shardId,
            int estimatedResponseDataSizeBytes) {
        final RPC$RPCHeader$RequestHeader$Builder request = RPC$RPCHeader$RequestHeader
                .newBuilder().setInterfaceId(interfaceId).setProcId(procId).setRpcTarget(rpcTarget);
        if (credentials != null) {
            request.setDelegationCredentials(credentials);
        }
        if (shardId != null) {
            request.setShardId(shardId);
        }
        if (estimatedResponseDataSizeBytes != 0) {
            request.setEstimatedResponseDataSizeBytes(estimatedResponseDataSizeBytes);
        }
        if (traceCall) {
            request.setTraceCall(traceCall);
        }
        request.setPriority(priority);
        request.setRequestId(requestId);

        return RPC$RPCHeader.newBuilder().setCallId(callId).setMessageType(
                RPC$MessageType.RPC_REQUEST).setRequestHeader(request.build())
                .build();
    }

    @Override
    public int getByteCount() {
        return buffers.length;
    }

    @Override
    public ByteBuffer[] getBuffers() {
        // Builds a new array on each call, so the buffers must already be serialized.
        ByteBuffer[] b = new ByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            b[i] = buffers[i].getBuffer();
        }
        return b;
    }

    /**
     * Fills three parallel arrays with each buffer's parent and its slice range; a slice at offset
     * 64 with capacity 100 gives offsets 64 and ends 164. The asserts require each slice to span
     * its whole capacity.
     */
    public void fillParentBuffers(ByteBuffer[] addTo, int[] offsets, int[] ends) {
        assert (addTo.length == buffers.length);
        assert (offsets.length == buffers.length);
        assert (ends.length == buffers.length);

        for (int i = 0; i < buffers.length; i++) {
            assert (buffers[i].position() == 0);
            assert (buffers[i].limit() == buffers[i].capacity());
            addTo[i] = buffers[i].getOriginalParent();
            offsets[i] = buffers[i].getOffsetFromOriginalParent();
            ends[i] = buffers[i].getOffsetFromOriginalParent() + buffers[i].capacity();
        }
    }

    /**
     * Must run before serialization, because the serialized buffers hold the header and would not
     * include the signature.
     */
    public void signRequestHeader(byte[] secret) {
        assert (buffers == null); // header is final, serialization of the buffers have not
                                  // begun
        assert (header.getRequestHeader().getDelegationCredentials().hasAccessKeyId());

        // The timestamp is added before signing so the signature covers it.
        RPC$RPCHeader$Builder builder = header.toBuilder();
        builder.setRequestHeader(header.getRequestHeader().toBuilder().setTimestampS(
                TimeSync.getMillisFromMicros()));

        // The signature is computed over the header without the signature field, then attached to
        // it as SIPHASH_16.
        final ByteString signature = RequestSigner.sign(builder.build(), secret);
        header = builder.setRequestHeaderSignature(
                RPC$MessageSignature.newBuilder().setSignature(signature).setSignatureType(
                        RPC$MessageSignature$SignatureType.SIPHASH_16)).build();
    }

    @Override
    public void logDebugInfo() {
        // Checks only that no serialized buffer has been freed yet.
        assert (buffers != null);
        for (ReusableBuffer buffer : buffers) {
            if (buffer != null) {
                buffer.checkBufferNotFreed();
            }
        }
    }

    public void releaseBuffers() {
        // Serialized buffers are freed one by one and the array dropped; if serialization never
        // happened, only the data buffers passed to the constructor are freed.
        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                BufferPool.free(buffers[i]);
                buffers[i] = null;
            }
            buffers = null;
        } else {
            freeDataBuffers();
        }
    }

    RPC$RPCHeader getHeader2() {
        return header;
    }

    long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public ClientTarget getTarget() {
        return rpcTarget;
    }

    public void complete(RPC$RPCHeader header, ReusableBuffer responseData, ReusableBuffer data) {
        try {
            // Reflects only the latest response header, so a final response resets it to false.
            if (header.getInterimResponse()) {
                interimResponse = true;
            } else {
                interimResponse = false;
            }

            // With creation at 1000 ns, send start at 3000 ns and arrival at 10000 ns, the queue
            // time is 2000 and the send time is 7000.
            final long sendDuration = System.nanoTime() - sendStartNanos;
            final long queueDuration = sendStartNanos - creationNanos;
            responseSink.recordTiming(queueDuration, sendDuration);
            responseSink.responseReceived(rpcTarget.getEndpointId(), header, responseData, data);
        } finally {
            // Buffers are released even when the sink throws.
            releaseBuffers();
        }
    }

    public void fail(RPC$ErrorType errorType, String reason) {
        try {
            // A null reason is replaced by the error type's name.
            responseSink.requestFailed(rpcTarget.getEndpointId(), errorType, "sending RPC failed: " + (reason != null ? reason : errorType.name()));
        } catch (Throwable e) {
            // Exceptions from the sink are logged and swallowed, so fail does not throw them to
            // its caller.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Canceling a RPC due to a %s error failed: %s",
                   errorType, e);
        } finally {
            releaseBuffers();
        }
    }

    public boolean isInterimResponse() {
        return interimResponse;
    }

    boolean hasShardId() {
        return shardId != null;
    }

    public Long getShardId() {
        return shardId;
    }

    int getEstimatedResponseSize() {
        return estimatedResponseSize;
    }

    boolean hasDeadline() {
        return deadline != NO_DEADLINE;
    }

    public long getDeadline() {
        return deadline;
    }

    void markQueued() {
        // Records the enqueue event under the name from getName.
        enqueue(getName());
    }

    void addTrace(String format, Object... args) {
        trace(format, args);
    }

    boolean isOverwriteFifo() {
        return overwriteFifo;
    }

    public void setOverwriteFifo(boolean overwriteFifo) {
        this.overwriteFifo = overwriteFifo;
    }

    long getCreationTime() {
        return creationTimeMillis;
    }

    /** A request with its own deadline, such as a long poll, reports its own timeout. */
    boolean isLongPoll() {
        return hasDeadline();
    }

    long getTimeoutMs() {
        // Meaningful only when hasDeadline is true; a request created at 1000 with deadline 6000
        // gives 5000.
        return deadline - creationTimeMillis;
    }

    /** Whether interim responses arrived for it. */
    boolean isStreaming() {
        return interimResponse;
    }

    /** capture the time at which the request actually starts transmitting for latency measures */
    public void recordSendStart() {
        // If this is never called, sendStartNanos stays 0 when complete computes its timings.
        sendStartNanos = System.nanoTime();
    }
}
