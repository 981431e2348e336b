package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.AcceptorCell;
import com.peldavik.flease.messages.BallotNumber;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.proposer.ProposerCell;
import com.peldavik.flease.proposer.ProposerEvent;
import com.peldavik.flease.proposer.ProposerListener;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 * A Flease cell table maintaining both a <b>proposer</b> and an <b>acceptor</b> 
 * per cell using lazy initialization.
 * 
 * <b>Implementation details</b>
 * 
 * The {@link #cells} map is sparsely populated. Acceptors are lazily created
 * and cell states are removed once they're idle.
 */
public class CellTable {

    /**
     * Counts calls to openFastCell that found the key already present in the table.
     */
    private final static Counter2 fastOpenFailureMetric = new Counter2(
            "/flease/fast_open_cell_failure",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of failed fast open flease cell attempts.");

    /**
     * Shared and stateless, so one instance serves every table.
     */
    final static UnaryOperator idleRemover = new IdleCellCloser();
    private final static BiFunction idleRemoveIfPresent = new IdleCellRemover();

    /*
     * Maximum number of cells scanned per call of expireAcceptors().
     */
    final static int MAX_SCAN = 1000000;

    private final ConcurrentMap cells;
    private final String         ownerId;
    private final int            messageTimeoutMs;
    private final int            clockSkewMs;
    private final long           leaseDurationMs;
    private final FleaseTransport          transportLayer;
    private final BiFunction closeOnRemove;

    final UnaryOperator closeNotifier;
    
    /**
     * Survives between calls to expireAcceptors() to resume a partial scan. It is null when the
     * next call should start from the beginning.
     */
    private Iterator             scanIterator;

    public CellTable(String ownerId, int messageTimeoutMs, int clockSkewMs,
            long leaseDurationMs, FleaseTransport transport,
            ProposerListener proposerListener) {
        super();
        this.ownerId = ownerId;
        this.messageTimeoutMs = messageTimeoutMs;
        this.clockSkewMs = clockSkewMs;
        this.leaseDurationMs = leaseDurationMs;
        this.transportLayer = transport;
        this.cells = new ConcurrentHashMap();
        this.closeNotifier = new CloseNotifier(this, proposerListener);
        closeOnRemove = new NotifyingRemover(this);
    }

    /**
     * Open a new acquired lease.
     */
    Lease openFastCell(CellRouter router, ByteString key, long localTimeMs) {
        ExecutionContext context = null;  
        // Example: a local time of 100000 and a lease duration of 15000 give a lease timeout of
        // 115000.
        long timeoutMs = localTimeMs + leaseDurationMs;
        int partitionId = transportLayer.partitionOf(key);
        ProposerCell proposer = new ProposerCell(key, Collections.emptyList());
        proposer.setContext(context);
        // The ballot is derived from the local time and the message timeout. It is used for the
        // accept and learn below, and then advanced for renewal.
        proposer.setBallotNumber(new BallotNumber(localTimeMs, messageTimeoutMs));
        // Captured before the accept is applied. It is later used as the renewal time of the
        // scheduled renew event.
        long scheduledRenewalTimeMs = proposer.scheduleRenewal(localTimeMs);
        proposer.setPartitionId(partitionId);
        BallotNumber ballotNumber = proposer.getBallotNumber();
        if (FleaseConfig.isTraceEnabled()) {
            proposer.recordEvent(ProposerEvent.PROPOSER_CELL_OPENED);
            proposer.recordEvent(ProposerEvent.PROPOSER_ACQUIRE_LEASE);
            proposer.recordEvent(ProposerEvent.PROPOSER_SET_BALLOT_NO, ballotNumber.toString());
            proposer.recordEvent(ProposerEvent.PROPOSER_PREPARE_IMPLICIT_RENEW);
            proposer.recordEvent(ProposerEvent.PROPOSER_PREPARE_SUCCESS);
            proposer.recordEvent(ProposerEvent.PROPOSER_ACCEPT_START);
            proposer.recordEvent(ProposerEvent.PROPOSER_ACCEPT_SUCCESS);
            proposer.recordEvent(ProposerEvent.PROPOSER_LEARN_START);
            proposer.recordEvent(ProposerEvent.PROPOSER_SCHEDULED_RENEW);
        }
        // Acceptor
        AcceptorCell acceptor = new AcceptorCell();
        acceptor.setLastAccessMs(localTimeMs);
        acceptor.setPartitionId(partitionId);
        // Accept phase is done immediately
        FleaseMessage accept = new FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT, key);
        accept.setPartitionId(partitionId);
        accept.setBallotNumber(ballotNumber);
        accept.setRenewalTimeMs(proposer.getRenewalTimeMs());
        accept.setLeaseHolder(ownerId);
        accept.setLeaseTimeoutMs(timeoutMs);
        accept.setTimestampMs(localTimeMs);
        accept.setSender(FleaseEndpoint.LOCAL);
        // Prepare, accept and learn are all performed locally in one step. The proposer and
        // acceptor end up as if a full round had succeeded.
        proposer.applyLocalMessage(accept);
        acceptor.setPromised(accept);
        acceptor.setAccepted(accept);
        // Learn phase is done immediately
        FleaseMessage learn = new FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType.MSG_LEARN, key);
        learn.setPartitionId(partitionId);
        learn.setBallotNumber(ballotNumber);
        learn.setRenewalTimeMs(proposer.getRenewalTimeMs());
        learn.setLeaseHolder(ownerId);
        learn.setLeaseTimeoutMs(timeoutMs);
        learn.setTimestampMs(localTimeMs);
        learn.setSender(FleaseEndpoint.LOCAL);
        proposer.applyLocalMessage(learn);
        // Advance the ballot number for the renewal
        BallotNumber nextBallotNumber = ballotNumber.next();
        proposer.setBallotNumber(nextBallotNumber);
        acceptor.setLearned(learn);
        // Package into lease
        Lease lease = new Lease(key, ownerId, timeoutMs);
        proposer.setLease(lease);
        // After the local learn the proposer must be idle, ready for the scheduled renewal.
        assert proposer.isIdle();
        // Callbacks on a fresh but complete state
        CellState cell = new CellState(proposer, acceptor);
        // Publishing is atomic. If any state exists for the key, the fresh proposer and acceptor
        // are discarded, no callback or renewal is scheduled, and null is returned.
        if (cells.putIfAbsent(key, cell) == null) {
            // The lease is announced before the renewal is scheduled.
            router.notifyLease(lease, localTimeMs);
            // Start the next timeout
            FleaseMessage renew = new FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType.EVENT_RENEW, key);
            renew.setBallotNumber(nextBallotNumber);
            renew.setRenewalTimeMs(scheduledRenewalTimeMs);
            router.scheduleEvent(renew, timeoutMs, localTimeMs);
        }
        else {
            if (context != null) {
                context.trace("fl:acquireFast:failure", new Object[0]);
            }
            fastOpenFailureMetric.increment();
            return null;
        }
        if (context != null) {
            context.trace("fl:acquireFast:success", new Object[0]);
        }
        // Raised here because this state was built directly rather than through startProposer().
        // tryClose() will lower it again.
        CellState.openCellsMetric.increment();
        return lease;
    }
    
    /**
     * Create a {@link ProposerCell} for the given key.
     * 
     * @param cellId the flease key
     * @param targets initial set of endpoints to acquire this lease at
     * @return the new proposer or null if a proposer is already running
     */
    public ProposerCell getOrCreateProposer(ByteString cellId,
            List targets) {
        // The state entry is created even when a proposer already runs and null is returned.
        CellState state = (CellState) cells.computeIfAbsent(cellId, CellState.FACTORY);
        return state.startProposer(cellId, targets);
    }

    /**
     * Return the proposer for the given cellId.
     * 
     * @param k the cell id
     */
    public ProposerCell getProposer(ByteString k) {
        CellState s = (CellState) cells.get(k);
        if (s == null) {
            return null;
        }
        return s.getProposer();
    }

    /**
     * Remove and close the cell state for the given cellId.
     * 
     * @param key the cell key
     */
    void closeCell(ByteString key, boolean notifyListener) {
        // avoid allocating CellState entry
        cells.computeIfPresent(key, notifyListener ? closeOnRemove
                : idleRemoveIfPresent);
    }

    /**
     * Close all cells.
     */
    void closeAll(boolean notifyListener) {
        // The mapper's result is ignored. Every entry is removed below, whether or not its
        // acceptor is still alive.
        UnaryOperator mapper = notifyListener ? closeNotifier
                : idleRemover;
        // Close and remove the entries one by one.
        Iterator iterator = cells.values().iterator();
        while (iterator.hasNext()) {
            mapper.apply(iterator.next());
            iterator.remove();
        }
        // The old scan iterator would walk entries already removed, so the next expiry scan
        // restarts.
        scanIterator = null;
    }

    /**
     * Return the {@link AcceptorCell} for the given cellId, creating one if there's no 
     * <b>currently active one</b>.
     * 
     * @param k the key, must not be empty
     */
    public AcceptorCell getAcceptorCell(ByteString k, long localTimeMs) {
        // Empty keys are rejected. ByteString.EMPTY is the value of Lease.NONE.
        assert !k.isEmpty();
        CellState s = (CellState) cells.computeIfAbsent(k, CellState.FACTORY);
        // Shifted back by the clock skew, so an acceptor is treated as expired only a skew later.
        long cutoff = leaseCutoff(localTimeMs);
        AcceptorCell cell = s.prepareAcceptor(k, cutoff);
        // Partition and last access time are refreshed on every lookup, including for a freshly
        // created acceptor.
        cell.setPartitionId(transportLayer.partitionOf(k));
        cell.setLastAccessMs(localTimeMs);
        return cell;
    }

    /**
     * Convenience method that returns current acceptor state as a flease message.
     */
    public FleaseMessage getAcceptorMessage(ByteString k) {
        AcceptorCell a = getAcceptor(k);
        if (a == null) {
            return null;
        }
        return a.toMessage();
    }

    /**
     * Return the acceptor for the given cellId, return 
     * <code>null</code> if there's no acceptor info.
     * 
     * @param k the cell id
     */
    AcceptorCell getAcceptor(ByteString k) {
        CellState s = (CellState) cells.get(k);
        if (s == null) {
            return null;
        }
        return s.getAcceptor();
    }

    /**
     * Remove the cells whose acceptor has expired and which are idle.
     * <p>
     * At most {@link #MAX_SCAN} cells are checked per call; the next call
     * continues the scan where this one stopped.
     * 
     * @return the number of removed cells
     */
    int expireAcceptors() {
        long cutoff = leaseCutoff(TimeSync.getMicros());
        if (scanIterator == null) {
            scanIterator = cells.values().iterator();
        }
        int removed = 0;
        int iterations = 0;
        // The loop checks hasNext() first. iterations therefore exceeds MAX_SCAN only when the
        // limit, not the end of the table, stopped the scan.
        while (scanIterator.hasNext() && iterations++ < MAX_SCAN) {
            CellState state = (CellState) scanIterator.next();
            if (state.expireAcceptor(cutoff)) {
                scanIterator.remove();
                ++removed;
            }
        }
        // Exactly MAX_SCAN cells still counts as a finished scan. The iterator is kept only when
        // more cells were left.
        if (iterations <= MAX_SCAN) {
            scanIterator = null;
        }
        return removed;
    }

    int cellCount() {
        return cells.size();
    }

    /**
     * Return a sorted tree which maps a string description of the cell key
     * to its cell state.
     */
    SortedMap statusMap() {
        // Sorted by the UTF-8 text of each key, so the output order is stable between calls.
        SortedMap result = new TreeMap();
        Set<Map.Entry> entries = cells.entrySet();
        for (Map.Entry entry : entries) {
            result.put(((ByteString) entry.getKey()).toStringUtf8(),
                       ((CellState) entry.getValue()).toString());
        }
        return result;
    }

    void logStatus(ByteString key) {
        CellState state = (CellState) cells.get(key);
        // A missing state is logged as "none" rather than skipped.
        String acceptor = state == null ? CellState.NONE_LABEL : state
                .acceptorStatus();
        Logging.logMessage(Logging.LEVEL_ERROR, this,
                "Flease acceptor status for %s: %s", key.toStringUtf8(),
                acceptor);
        String proposer = state == null ? CellState.NONE_LABEL : state
                .proposerStatus();
        Logging.logMessage(Logging.LEVEL_ERROR, this,
                "Flease proposer status for %s: %s", key.toStringUtf8(),
                proposer);
    }
    
    void clearCells() {
        // Entries are dropped without tryClose(), so no listener is called and the open-cells
        // gauge is not lowered.
        cells.clear();
    }

    private long leaseCutoff(long localTimeMs) {
        // Example: a local time of 10000 with a 500 ms skew gives a cutoff of 9500.
        return localTimeMs - clockSkewMs;
    }
}
