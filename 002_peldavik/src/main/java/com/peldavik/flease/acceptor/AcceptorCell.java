package com.peldavik.flease.acceptor;

import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.messages.BallotNumber;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType;

/**
 * The acceptor state of one cell: the highest ballot promised, the last accepted proposal (ballot
 * and lease) and the last learned lease.
 */
public class AcceptorCell {
    private FleaseMessage promised;
    private FleaseMessage accepted;
    private FleaseMessage learned;
    private long lastAccessMs;
    private int partitionId;

    public FleaseMessage getPromised() {
        return promised;
    }

    public void setPromised(FleaseMessage promised) {
        this.promised = promised;
    }

    public FleaseMessage getAccepted() {
        return accepted;
    }

    public void setAccepted(FleaseMessage accepted) {
        this.accepted = accepted;
    }

    public FleaseMessage getLearned() {
        return learned;
    }

    public void setLearned(FleaseMessage learned) {
        this.learned = learned;
    }

    public void setLastAccessMs(long lastAccessMs) {
        this.lastAccessMs = lastAccessMs;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    /** Whether a proposal with this ballot may be promised or accepted (no higher one is known). */
    public boolean admits(BallotNumber ballot) {
        return (promised == null || !ballot.isLessThan(promised.getBallotNumber()))
                && (accepted == null || !ballot.isLessThan(accepted.getBallotNumber()));
    }

    /**
     * Expired: the accepted lease (if any) ended before the cutoff and the cell was not used since
     * then.
     */
    public boolean isExpired(long cutoffMs) {
        long leaseEnd = accepted == null ? 0 : accepted.getLeaseTimeoutMs();
        return leaseEnd < cutoffMs && lastAccessMs < cutoffMs;
    }

    public FleaseMessage toMessage() {
        FleaseMessage source = accepted != null ? accepted : promised;
        if (source == null) {
            return null;
        }
        FleaseMessage m = new FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE_ACK, source);
        m.setPartitionId(partitionId);
        return m;
    }

    @Override
    public String toString() {
        return "promised=" + promised + " accepted=" + accepted + " learned=" + learned
                + " lastAccess=" + lastAccessMs;
    }
}
