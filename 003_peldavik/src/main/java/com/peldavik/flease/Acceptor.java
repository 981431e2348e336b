/*
 * Entry point and acceptor of the flease protocol on this node. Messages arrive through route,
 * processMessages or fireTimer and all pass through processEvent. The three request types are
 * answered from the AcceptorCell state kept in the shared CellTable, while every other type is
 * handed to the cell's ProposerCell via the DeviceHandler. Replies go in-process to a local
 * proposer or over the MessageProcessor, and leases are reported through the FleaseCallback. The
 * remaining methods start, retarget, release or close cells in the same CellTable.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.AcceptorCell;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.proposer.DeviceHandler;
import com.peldavik.flease.proposer.ProposerCell;
import com.peldavik.flease.timer.LeaseTimers;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.MetricDefinition;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType;

import java.util.List;

/**
 * The acceptor of a flease instance and the router of its messages. Requests (prepare, accept,
 * learn) are answered from the cell's acceptor state: a ballot is promised and accepted only if no
 * higher one is known. Replies and timer events go to the cell's local proposer. Runs on the
 * flease thread only.
 */
class Acceptor extends CellRouter {
    /** Set while the current thread is a flease thread. */
    static final ThreadLocal<Boolean> IN_FLEASE_THREAD = ThreadLocal.withInitial(() -> Boolean.FALSE);

    static final MetricDefinition PROCESSING_METRIC = new MetricDefinition("/flease/message_processing",
            "Duration of sending flease messages", LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Static, so every Acceptor records into one metric; recordQueueLatency feeds it microseconds.
     */
    private static final LatencyMetric QUEUE_LATENCY = new LatencyMetric("/flease/queue_latency",
            "Time flease tasks waited in the queue", LatencyMetric.DEFAULT_BUCKETS);

    private final CellTable cells;
    private final FleaseConfig config;
    private final LeaseTimers timers;
    private final DeviceHandler proposers;
    private final FleaseCallback callback;
    private final CallbackScheduler scheduler;
    private final MessageProcessor network;
    private final AcceptorDatabase db;
    /**
     * Volatile because setEnabled may run on another thread. While false, prepare, accept and
     * learn requests are dropped without any reply, but replies and timer events still reach the
     * proposers.
     */
    private volatile boolean enabled = true;

    Acceptor(CellTable cells, FleaseConfig config, LeaseTimers timers, DeviceHandler proposers,
            FleaseCallback callback, CallbackScheduler scheduler, MessageProcessor network, AcceptorDatabase db) {
        super(null);
        this.cells = cells;
        this.config = config;
        this.timers = timers;
        this.proposers = proposers;
        this.callback = callback;
        this.scheduler = scheduler;
        this.network = network;
        this.db = db;
    }

    // ---------------------------------------------------------------------------------------------
    // routing

    @Override
    public void route(FleaseMessage event) {
        // Tags the event with the local endpoint, as reply() does for replies delivered
        // in-process.
        event.setEndpoint(FleaseEndpoint.LOCAL);
        processEvent(event);
    }

    @Override
    public FleaseMessage createMessage(ByteString key) {
        // Gets or creates the acceptor cell for the key, stamped with the current time in
        // microseconds, and returns its state as a message.
        return cells.getAcceptorCell(key, TimeSync.getMicros()).toMessage();
    }
    void processMessages(ByteString cellId, List messages) {
        // Messages are handled in list order. Each element must be a FleaseMessage, or the cast
        // throws ClassCastException.
        for (Object m : messages) {
            processEvent((FleaseMessage) m);
        }
    }

    /** A request from a proposer, a reply to a local proposer, or a timer event of one. */
    void processEvent(FleaseMessage m) {
        switch (m.getType()) {
        case MSG_PREPARE:
            if (enabled) {
                onPrepare(m);
            }
            break;
        case MSG_ACCEPT:
            if (enabled) {
                onAccept(m);
            }
            break;
        case MSG_LEARN:
            if (enabled) {
                onLearn(m);
            }
            break;
        // These two types are only logged; no state changes and nothing is forwarded.
        case MSG_LEASE_RETURN:
        case MSG_WRONG_VIEW:
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "A ignored %s", m);
            break;
        // Everything else (acks, nacks, timer events) is proposer input.
        default:
            toProposer(m);
        }
    }

    void fireTimer(long now, FleaseMessage timer) {
        // The fire time is stamped before routing, so the proposer can see when the timer actually
        // went off.
        timer.setFiredAt(now);
        processEvent(timer);
    }

    @Override
    void deliverMessage(long time, FleaseMessage message) {
        fireTimer(time, message);
    }

    @Override
    void deliverLease(ByteString value, long timestamp, Lease lease) {
        callback.onResult(value, lease);
    }

    @Override
    void notifyLease(Lease lease, long localTimeMs) {
        callback.onResult(lease.getValue(), lease);
    }

    /**
     * Schedules a local event of a cell whose lease ends at the given time: a renewal half-way,
     * any other event at that time.
     */
    @Override
    void scheduleEvent(FleaseMessage event, long leaseEndMs, long nowMs) {
        // Example: lease end 10000 ms and now 4000 ms give a delay of 6000, and a renewal is
        // scheduled after 3000.
        long delay = leaseEndMs - nowMs;
        if (event.getType() == FLEASE$SerializedFleaseMessage$MsgType.EVENT_RENEW) {
            delay /= 2;
        }
        // Marks the event as coming from this node and records when it was scheduled.
        event.setSender(FleaseEndpoint.LOCAL);
        event.setTimestampMs(nowMs);
        // Math.max keeps the delay at 1 ms or more, even when the lease end is already past and
        // the delay is zero or negative.
        scheduler.scheduleCallback(config.getOwner(), (int) Math.max(1, delay), event);
    }

    private void toProposer(FleaseMessage m) {
        ProposerCell proposer = cells.getProposer(m.getCellId());
        // A message for a cell without a local proposer is dropped; it is logged only when tracing
        // is on.
        if (proposer == null) {
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "P drop message for unknown cell %s", m.getCellId().toStringUtf8());
            }
            return;
        }
        proposers.deliver(proposer, m);
    }

    // ---------------------------------------------------------------------------------------------
    // acceptor

    private void onPrepare(FleaseMessage m) {
        AcceptorCell cell = cells.getAcceptorCell(m.getCellId(), TimeSync.getMicros());
        FleaseMessage reply;
        // The promise is stored before the reply goes out, so any later request with a lower
        // ballot is nacked.
        if (cell.admits(m.getBallotNumber())) {
            cell.setPromised(m);
            reply = new FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE_ACK, m);
            FleaseMessage accepted = cell.getAccepted();
            if (accepted != null) {
                // A proposer that gets a previously accepted value must carry it forward rather
                // than propose its own.
                reply.setHighestAcceptedProposalNo(accepted.getBallotNumber().toProposalNumber());
                reply.setLeaseHolder(accepted.getLeaseHolderId());
                reply.setLeaseTimeoutMs(accepted.getLeaseTimeoutMs());
            } else {
                // No holder and a zero timeout tell the proposer that nothing has been accepted in
                // this cell yet.
                reply.setLeaseHolder(null);
                reply.setLeaseTimeoutMs(0);
            }
        } else {
            reply = new FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE_NACK, m);
        }
        reply(m, reply);
    }

    private void onAccept(FleaseMessage m) {
        AcceptorCell cell = cells.getAcceptorCell(m.getCellId(), TimeSync.getMicros());
        // An accepted ballot also becomes the promise, so a later prepare with a lower ballot is
        // refused.
        boolean ok = cell.admits(m.getBallotNumber());
        if (ok) {
            cell.setPromised(m);
            cell.setAccepted(m);
        }
        reply(m, new FleaseMessage(ok ? FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT_ACK
                : FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT_NACK, m));
    }

    /** A lease learned from a proposer of another node is reported; local ones report their own. */
    private void onLearn(FleaseMessage m) {
        AcceptorCell cell = cells.getAcceptorCell(m.getCellId(), TimeSync.getMicros());
        cell.setLearned(m);
        // A learn with a null holder only updates the cell's state and triggers no callback.
        if (m.getLeaseHolderId() != null && cells.getProposer(m.getCellId()) == null) {
            callback.onResult(m.getCellId(), new Lease(m.getCellId(), m.getLeaseHolderId(), m.getLeaseTimeoutMs()));
        }
    }

    private void reply(FleaseMessage request, FleaseMessage reply) {
        // The send time is in microseconds, and the request's timestamp is echoed back so the
        // proposer can relate the reply to its request.
        reply.setSendTimestamp(TimeSync.getMicros());
        reply.setTimestampMs(request.getTimestamp());
        FleaseEndpoint to = request.getSender();
        // A null sender is treated like a local one.
        if (to == null || to == FleaseEndpoint.LOCAL) {
            reply.setEndpoint(FleaseEndpoint.LOCAL);
            toProposer(reply);
        } else {
            network.process(reply, to);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // cells

    /** Starts (or restarts) the proposer of the cell with the given acceptors. */
    void sendMessages(ByteString cellId, List targets, ExecutionContext context) {
        // When getOrCreateProposer returns a proposer, it is started at once with the given
        // context; a null result falls through to the existing proposer.
        ProposerCell proposer = cells.getOrCreateProposer(cellId, targets);
        if (proposer != null) {
            proposer.setContext(context);
            proposers.start(proposer);
            return;
        }
        proposer = cells.getProposer(cellId);
        proposer.setTargets(targets);
        // A proposer in a round keeps running; only its targets change.
        if (!proposer.isIdle()) {
            return;
        }
        Lease lease = proposer.getLease();
        // An idle proposer with a still-valid lease answers at once from that lease, with no new
        // round.
        if (lease != null && lease.isValid()) {
            callback.onResult(cellId, lease);
        } else {
            proposers.start(proposer);
        }
    }

    void updateReplicaList(ByteString cellId, List targets) {
        ProposerCell proposer = cells.getProposer(cellId);
        // Unknown cells are ignored.
        if (proposer != null) {
            proposer.setTargets(targets);
        }
    }

    /** true keeps the cell's lease renewed; false gives it up and closes the cell. */
    void updateFlag(ByteString cellId, boolean keep) {
        ProposerCell proposer = cells.getProposer(cellId);
        if (keep) {
            // keep=true only restarts a released proposer; one that is active is left alone.
            if (proposer != null && proposer.isReleased()) {
                proposers.start(proposer);
            }
            return;
        }
        if (proposer != null) {
            proposers.release(proposer);
        }
        // The cell is closed even when it had no local proposer.
        cells.closeCell(cellId, true);
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A remote acceptor lost its state: the cell is closed, so its lease is negotiated anew. */
    void applyUpdate(ByteString cellId, String remoteEntityId, long remoteInstanceId) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Acceptor %s restarted (instance %d), reopening cell %s", remoteEntityId,
                remoteInstanceId, cellId.toStringUtf8());
        cells.closeCell(cellId, true);
    }

    String getCellInfo(ByteString cellId) {
        AcceptorCell acceptor = cells.getAcceptor(cellId);
        ProposerCell proposer = cells.getProposer(cellId);
        // A side of the cell that is absent is shown as CellState.NONE_LABEL.
        return "acceptor: " + (acceptor == null ? CellState.NONE_LABEL : acceptor)
                + " proposer: " + (proposer == null ? CellState.NONE_LABEL : proposer);
    }

    /** Removes expired idle cells; returns the time taken (µs). */
    long cleanupCells() {
        long start = TimeSync.getNanos();
        int removed = cells.expireAcceptors();
        if (removed > 0 && Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "removed %d expired flease cells", removed);
        }
        // Nanoseconds to microseconds, e.g. 2,500,000 ns give 2500 µs.
        return (TimeSync.getNanos() - start) / 1000;
    }

    void recordQueueLatency(long micros) {
        QUEUE_LATENCY.record(micros);
    }

    void shutdown() {
        // Every cell is closed, with false passed where closeCell elsewhere gets true.
        cells.closeAll(false);
    }

    @Override
    public String toString() {
        // The database part appears only when a database was given.
        return "Acceptor " + config.getOwner() + (db == null ? "" : " " + db)
                + " instance " + timers.getInstanceId();
    }
}
