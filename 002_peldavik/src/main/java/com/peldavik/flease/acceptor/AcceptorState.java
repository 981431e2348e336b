package com.peldavik.flease.acceptor;

import static com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType.MSG_LEARN;

import com.peldavik.flease.message.FleaseMessage;

/**
 * Paxos state for mFlease acceptor. Keeps track of state related to the paxos
 * roles: prepared, accepted, learned.
 */
public class AcceptorState {

    /** Last message known to be learned by a majority. */
    private volatile FleaseMessage learned;

    /** Last prepared message. */
    private FleaseMessage prepared;

    /** Lastly accepted message. */
    private FleaseMessage accepted;

    /** Last time access to this entry (for expiring old entries). */
    private volatile long lastAccess;

    /** The view id of this acceptor */
    private volatile int viewId;

    public FleaseMessage getLearned() {

        return learned;
    }

    public void setLearned(FleaseMessage learned) {
        // Only LEARN messages may be stored as learned.
        assert learned.getType() == MSG_LEARN;
        this.learned = learned;
    }

    FleaseMessage getPrepared() {
        return prepared;
    }

    public void setPrepared(FleaseMessage prepared) {
        // The first prepare or accept sets this field, and it is never cleared.
        assert prepared != null;
        this.prepared = prepared;
    }

    public FleaseMessage getAccepted() {
        return accepted;
    }

    public void setAccepted(FleaseMessage accepted) {
        // An accepted value always has a holder and a positive timeout. handleReturn relies on the
        // holder being non-null.
        assert accepted.getLeaseHolderId() != null;
        assert accepted.getLeaseTimeoutMs() > 0;
        this.accepted = accepted;
    }

    void clearAccepted(FleaseMessage msg) {
        assert msg.getLeaseHolderId() != null;
        assert msg.getLeaseTimeoutMs() > 0;

        // learned is dropped together with accepted, while prepared stays, so later prepares are
        // still ordered against it.
        accepted = null;
        learned = null;
    }

    public void setLastAccess(long lastAccess) {
        assert lastAccess > 0;
        this.lastAccess = lastAccess;
    }

    /**
     * timeout is a cutoff time, not a duration. For example, lastAccess 5000 with cutoff 5000
     * counts as expired.
     */
    public boolean isExpired(long timeout) {
        assert timeout > 0;
        return lastAccess <= timeout;
    }

    @Override
    public String toString() {
        return "prepared " + getPrepared() + "\n" + "accepted "
                + getAccepted() + "\n" + "learned " + getLearned()
                + "\n" + "last access " + lastAccess;
    }

    /**
     * Acceptor treats -1 as a view that is not initialized yet. A new instance starts at 0.
     */
    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
