package com.peldavik.flease.proposer;

import com.google.protobuf.ByteString;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.Lease;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.messages.BallotNumber;
import com.peldavik.foundation.concurrent.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The proposer state of one cell: the acceptors it asks (besides the local one), its ballot, the
 * phase of the current round with the answers collected so far, and the lease it holds.
 */
public class ProposerCell implements Proposer {
    enum Phase { IDLE, PREPARE, ACCEPT }

    private final ByteString cellId;
    private List targets;
    private BallotNumber ballot;
    private Lease lease;
    private ExecutionContext context;
    private int partitionId;
    private long renewalTimeMs;
    private boolean inRenew;
    private boolean released;
    private int attempts;

    Phase phase = Phase.IDLE;
    int acks;
    int nacks;
    /** The accepted proposal with the highest ballot reported in the prepare phase. */
    FleaseMessage highestAccepted;
    /** The proposal of the accept phase. */
    FleaseMessage proposal;

    private final List<String> events = new ArrayList<>();

    public ProposerCell(ByteString cellId, List targets) {
        this.cellId = cellId;
        this.targets = targets;
    }

    @Override
    public ByteString getCellId() {
        return cellId;
    }

    public List getTargets() {
        return targets;
    }

    public void setTargets(List targets) {
        this.targets = targets;
    }

    /** Answers needed: a majority of the targets plus the local acceptor. */
    public int getQuorum() {
        return (targets.size() + 1) / 2 + 1;
    }

    public BallotNumber getBallotNumber() {
        return ballot;
    }

    public void setBallotNumber(BallotNumber ballot) {
        this.ballot = ballot;
        recordEvent(ProposerEvent.PROPOSER_SET_BALLOT_NO, String.valueOf(ballot));
    }

    public Lease getLease() {
        return lease;
    }

    public void setLease(Lease lease) {
        this.lease = lease;
    }

    public void setContext(ExecutionContext context) {
        this.context = context;
    }

    public ExecutionContext getContext() {
        return context;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public long getRenewalTimeMs() {
        return renewalTimeMs;
    }

    /**
     * Records the time the lease of this round is taken; its renewal is due half a lease later.
     * Returns that time.
     */
    public long scheduleRenewal(long nowMs) {
        renewalTimeMs = nowMs;
        return renewalTimeMs;
    }

    /** Applies the proposer's own accept or learn of a locally completed round. */
    public void applyLocalMessage(FleaseMessage message) {
        proposal = message;
        acks = getQuorum();
        phase = Phase.IDLE;
    }

    public boolean isIdle() {
        return phase == Phase.IDLE;
    }

    public boolean isInRenew() {
        return inRenew;
    }

    void setInRenew(boolean inRenew) {
        this.inRenew = inRenew;
    }

    public boolean isReleased() {
        return released;
    }

    void setReleased(boolean released) {
        this.released = released;
    }

    int nextAttempt() {
        return ++attempts;
    }

    void resetAttempts() {
        attempts = 0;
    }

    public void recordEvent(ProposerEvent event) {
        recordEvent(event, null);
    }

    public void recordEvent(ProposerEvent event, String detail) {
        if (FleaseConfig.isTraceEnabled()) {
            events.add(detail == null ? event.name() : event.name() + " " + detail);
        }
    }

    @Override
    public String toString() {
        return "cell=" + cellId.toStringUtf8() + " phase=" + phase + " ballot=" + ballot + " lease=" + lease
                + " targets=" + targets + (events.isEmpty() ? "" : " events=" + events);
    }
}
