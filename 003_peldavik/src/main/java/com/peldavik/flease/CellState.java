package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.AcceptorCell;
import com.peldavik.flease.proposer.ProposerCell;
import com.peldavik.flease.proposer.ProposerEvent;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.List;
import java.util.function.Function;

/**
 * Stores the complete flease state for a given cell.
 */
class CellState {

    /**
     * Passed to computeIfAbsent. It builds an empty state with neither a proposer nor an acceptor.
     */
    static final Function FACTORY = new CellStateFactory();

    static final String         NONE_LABEL   = "none";
    static final GaugeMetric openCellsMetric = new GaugeMetric(
            "/flease/prop/cells",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of open flease proposer cells.");

    private final static Counter2 closedNonIdleMetric = new Counter2(
            "/flease/prop/closed_non_idle",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Incremented when a cell is closed that is not in renew and not idle."
            ); 

    private ProposerCell proposer;
    private AcceptorCell     acceptor;

    CellState(ProposerCell proposer, AcceptorCell acceptor) {
        super();
        this.proposer = proposer;
        this.acceptor = acceptor;
    }

    /**
     * Start a new proposer state machine if not already running.<br />
     * 
     * @return the proposer or null if a proposer instance is already running
     */
    ProposerCell startProposer(ByteString key, List targets) {
        // Only one proposer per cell. A second caller gets null and must not start its own state
        // machine.
        if (proposer == null) {
            // The open-cells gauge is raised here and lowered in tryClose(), so every proposer set
            // up here must leave through tryClose().
            openCellsMetric.increment();
            proposer = new ProposerCell(key, targets);
            return proposer;
        }
        return null;
    }

    /**
     * Return the proposer or null if none.
     */
    ProposerCell getProposer() {
        return proposer;
    }

    /**
     * Return the acceptor or null if none.
     */
    AcceptorCell getAcceptor() {
        return acceptor;
    }

    /**
     * If the acceptor is null (or has expired) this method will create a new 
     * acceptor and return it; otherwise, will return the current one.
     * 
     * @param key only used for logging
     */
    AcceptorCell prepareAcceptor(ByteString key, long maxLeaseTimeoutMs) {
        if (acceptor == null) {
            acceptor = new AcceptorCell();
        }
        // previous acceptor expired
        else if (acceptor.isExpired(maxLeaseTimeoutMs)) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "A GCed cell %s",
                        key.toStringUtf8());
            }
            acceptor = new AcceptorCell();
        }
        return acceptor;
    }

    /**
     * Close the proposer, if any.
     * 
     * @return true if there is no acceptor left, so this cell state
     *         can be removed
     */
    boolean tryClose() {
        // With no proposer there is nothing to close. The state is removable only if the acceptor
        // is also gone.
        if (proposer == null) {
            // only close if ready to be removed
            return acceptor == null;
        }
        proposer.recordEvent(ProposerEvent.PROPOSER_CELL_CLOSED);
        openCellsMetric.decrement();
        if (Logging.isDebug()) {
            Logging
                    .logMessage(Logging.LEVEL_DEBUG, this, "P closed cellId %s",
                               proposer.getCellId());
            if (!proposer.isInRenew() && !proposer.isIdle()) {
                closedNonIdleMetric.increment();
            }
        }
        // The proposer is dropped even when an acceptor remains. The cell then stays in the table
        // until its acceptor expires.
        proposer = null;
        return acceptor == null;
    }

    /**
     * Try expiring the acceptor.
     * 
     * @return true if the state is ready for removal
     */
    boolean expireAcceptor(long maxLeaseTimeoutMs) {
        // A state without an acceptor is never reported as removable here, even if its proposer is
        // gone too.
        if (acceptor == null) {
            return false;
        }
        if (acceptor.isExpired(maxLeaseTimeoutMs)) {
            acceptor = null;
            // The acceptor is already dropped at this point. Removal is signalled only if no
            // proposer is left either.
            return isIdle();
        }
        return false;
    }

    /**
     * Return a string describing the acceptor's state.
     */
    String acceptorStatus() {
        return acceptor == null ? NONE_LABEL : acceptor.toString();
    }

    /**
     * Return a string describing the proposer's state.
     */
    String proposerStatus() {
        return proposer == null ? NONE_LABEL : proposer.toString();
    }
    
    private boolean isIdle() {
        return acceptor == null && proposer == null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (acceptor != null) {
            builder.append("Acceptor state\n");
            builder.append(acceptor).append("\n");
        }
        if (proposer != null) {
            builder.append("Proposer state\n");
            builder.append(proposer);
        }
        return builder.toString();
    }
}
