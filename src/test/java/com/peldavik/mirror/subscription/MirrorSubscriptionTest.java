/*
 * Each test builds a fresh MirrorSubscription from an anonymous replication source and listener
 * that write into the test's own fields, so the assertions can read what the subscription did to
 * them. The tests cover four things: which RPC error types handleError allows to retry, how
 * restarting a stream resets the retry count and is announced, when the source gets closed, and
 * how a stopped pipeline answers a buffer. A fifth test checks the static backoff.
 */
package com.peldavik.mirror.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcChannel;
import com.peldavik.rpc.RpcChecks;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Error rules of a mirror subscription, its retry backoff and its stopped stream pipeline. */
class MirrorSubscriptionTest {

    /**
     * Listener callbacks land here as "<event> <stream id>". JUnit 5 creates a new test instance
     * for each method by default, so each test starts with an empty list and sourceClosed false.
     */
    final List<String> events = new ArrayList<>();
    boolean sourceClosed;

    /**
     * The source reports database "src" and target device 7. Together with device "d1" and volume
     * "vol", the tests expect the stream id "mirror:src>d:d1:vol".
     */
    MirrorSubscription subscription() {
        ReplicationSource source = new ReplicationSource() {
            public RpcChannel getChannel(long targetDeviceId) { return null; }
            public long getTargetDeviceId() { return 7; }
            public void reset() { }
            public String getDatabaseName() { return "src"; }
            public void close() { sourceClosed = true; }
            public boolean isClosed() { return sourceClosed; }
            public ChannelFactory getChannelFactory() { return null; }
        };
        SubscriptionListener listener = new SubscriptionListener() {
            public void onStarted(String id) { events.add("started " + id); }
            public void onStateChanged(String id, boolean enabled) { events.add("changed " + id); }
            public void onStopped(String id) { events.add("stopped " + id); }
        };
        ReplicaRequestFactory factory = new ReplicaRequestFactory("m");
        PullModeManager pull = new PullModeManager(null, null, null, factory, new DeviceId("d1", "m"));
        return new MirrorSubscription("d1", factory, "vol", null, null, source, null, null, null, pull,
                                      db -> true, listener);
    }

    static RPC$RPCHeader$ErrorResponse error(RPC$ErrorType type) {
        return RpcChecks.getErrorResponse(type, "x");
    }

    @Test
    void errorsDecideRetryAndDeletedSourceStopsStream() {
        MirrorSubscription s = subscription();
        assertEquals("mirror:src>d:d1:vol", s.getStreamId());
        // The second argument does not decide alone: RETRY_OTHER_IMMEDIATELY with true and
        // IO_ERROR with false are both expected to allow a retry, while QUEUE_FULL with true is
        // not.
        assertTrue(s.handleError(error(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY), true));
        assertTrue(s.handleError(error(RPC$ErrorType.IO_ERROR), false));
        assertFalse(s.handleError(error(RPC$ErrorType.QUEUE_FULL), true));
        assertTrue(events.isEmpty());
        // Of these four error types, only ENTITY_NOT_FOUND stops the stream, and the listener
        // hears of it exactly once.
        assertFalse(s.handleError(error(RPC$ErrorType.ENTITY_NOT_FOUND), true));
        assertEquals(List.of("stopped mirror:src>d:d1:vol"), events);
    }

    @Test
    void streamStartResetsRetriesAndLastReleaseClosesSource() {
        MirrorSubscription s = subscription();
        s.nextRetryCount();
        s.nextRetryCount();
        // After two retries, clearPendingStream resets the counter so the next call answers 0, and
        // it also reports onStarted.
        s.clearPendingStream();
        assertEquals(0, s.nextRetryCount());
        assertEquals(List.of("started mirror:src>d:d1:vol"), events);
        // Two acquisitions need two releases; the first release leaves the source open.
        s.acquire();
        s.acquire();
        s.release();
        assertFalse(sourceClosed);
        s.release();
        assertTrue(sourceClosed);
    }

    @Test
    void backoffDoublesUpToTheMaximum() {
        // A base of 1000 is doubled per retry and capped: 0 gives 1000, 2 gives 1000 × 2² = 4000,
        // and 40 hits the 60000 ceiling.
        assertEquals(1000, SubscriptionManager.computeBackoff(0));
        assertEquals(4000, SubscriptionManager.computeBackoff(2));
        assertEquals(60000, SubscriptionManager.computeBackoff(40));
    }

    @Test
    void stoppedPipelineFailsBuffersAsCancelled() {
        MirrorSubscription s = subscription();
        // Once stopUpdates has run, processBuffer passes the handler an error response of type
        // CANCELLED.
        s.stopUpdates();
        List<Object> errors = new ArrayList<>();
        s.processBuffer(BufferPool.allocate(16), new ResultHandler() {
            @Override
            public void accept(Object e) { errors.add(e); }
        });
        assertEquals(RPC$ErrorType.CANCELLED, ((RPC$RPCHeader$ErrorResponse) errors.get(0)).getErrorType());
    }
}
