/*
 * Holds one lease-negotiation message or local timer event for a cell: the cell id, proposal
 * numbers, lease holder and expiry, timestamps, view id and sender. Three static sets sort every
 * message type into event, request or reply, and a static check asserts that each type is in
 * exactly one of them. toProtoBuilder and toBytes turn a non-event message into its protobuf form,
 * and the protobuf constructor reads it back. Partition id, renewal time and the timer scheduling
 * fields never go on the wire. Several accessor pairs read or write the same field.
 */
package com.peldavik.flease.message;

import com.google.protobuf.ByteString;
import com.peldavik.flease.FleaseEndpoint;
import com.peldavik.flease.messages.BallotNumber;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$Builder;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class FleaseMessage {
    public static final int NO_VIEW_ID = -1;
    final private ByteString cellId;
    private String leaseHolderId;
    private long leaseExpiryTimeMs;
    private ProposalNumber proposalNo;
    private final FLEASE$SerializedFleaseMessage$MsgType type;
    private long proposalTimestamp;
    private long sendTimestamp;
    private ProposalNumber highestAcceptedProposalNo;
    private FleaseEndpoint sender;
    private int viewId;

    /**
     * Is this a message which represents an external event, but no real message
     * that supposed to be sent over the wire.
     */
    public boolean isEventType() {
        return eventTypes.contains(type);
    }

    /** Is this type of message a request. */
    public boolean isRequestType() {
        return requestTypes.contains(type);
    }

    /** Is this type of message a reply. */
    public boolean isReplyType() {
        return replyTypes.contains(type);
    }

    /**
     * Creates a shallow copy of the message passed in.
     */
    public FleaseMessage(FleaseMessage msg) {
        // Shares every wire field and the sender with msg. ProposalNumber is immutable, so the two
        // copies cannot change each other's proposal numbers. The timer fields firedAtMs,
        // scheduled and retries are not copied and start at zero or false.
        this.type = msg.type;
        this.sender = msg.sender;
        this.proposalNo = msg.proposalNo;
        this.proposalTimestamp = msg.proposalTimestamp;
        this.cellId = msg.cellId;
        this.leaseHolderId = msg.leaseHolderId;
        this.leaseExpiryTimeMs = msg.leaseExpiryTimeMs;
        this.sendTimestamp = msg.sendTimestamp;
        this.highestAcceptedProposalNo = msg.highestAcceptedProposalNo;
        this.viewId = msg.viewId;
        this.partitionId = msg.partitionId;
        this.renewalTimeMs = msg.renewalTimeMs;
    }

    /**
     * Copies msg under a new type, except that sender and sendTimestamp are not copied and stay
     * null and 0 until set.
     */
    public FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType type, FleaseMessage msg) {
        this.type = type;
        this.proposalNo = msg.proposalNo;
        this.proposalTimestamp = msg.proposalTimestamp;
        this.cellId = msg.cellId;
        this.leaseHolderId = msg.leaseHolderId;
        this.leaseExpiryTimeMs = msg.leaseExpiryTimeMs;
        this.highestAcceptedProposalNo = msg.highestAcceptedProposalNo;
        this.viewId = msg.viewId;
        this.partitionId = msg.partitionId;
        this.renewalTimeMs = msg.renewalTimeMs;
    }

    public FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType type, ByteString cellId) {
        // An empty cell id fails here only when assertions are on. The view id, timestamps and
        // lease fields keep their defaults of 0 or null.
        assert !cellId.isEmpty();
        this.type = type;
        this.cellId = cellId;
        // Both proposal numbers start as EMPTY (0;0) rather than null, so comparisons and
        // toProtoBuilder work before any proposal is set.
        this.proposalNo = ProposalNumber.EMPTY;
        this.highestAcceptedProposalNo = ProposalNumber.EMPTY;
    }

    /**
     * Checks only by assertion, so it does nothing without -ea. proposalTimestamp must already
     * hold a positive value.
     */
    public void validate() {
        assert (type != null) : this;
        assert (proposalNo != null) : this;
        assert (cellId != null) : this;
        assert (proposalTimestamp> 0) : this;
    }

    public ProposalNumber getHighestAcceptedProposalNo() {
        return highestAcceptedProposalNo;
    }

    public void setHighestAcceptedProposalNo(ProposalNumber highestAcceptedProposalNo) {
        this.highestAcceptedProposalNo = highestAcceptedProposalNo;
    }

    public int getViewId() {
      return viewId;
    }

    public void setViewId(int viewId) {
      this.viewId = viewId;
    }

    public ProposalNumber getProposalNo() {
        return proposalNo;
    }

    public void setProposalNo(ProposalNumber proposalNo) {
        this.proposalNo = proposalNo;
    }

    public FLEASE$SerializedFleaseMessage$MsgType getType() {
        return this.type;
    }

    public String getLeaseHolderId() {
        return leaseHolderId;
    }

    public void setLeaseHolderId(String leaseHolderId) {
        this.leaseHolderId = leaseHolderId;
    }

    /**
     * Returns the absolute expiry time, not a duration. Both setLeaseExpiryTimeMs and
     * setLeaseTimeoutMs write this field.
     */
    public long getLeaseTimeoutMs() {
        return leaseExpiryTimeMs;
    }

    public void setLeaseExpiryTimeMs(long leaseExpiryTimeMs) {
        this.leaseExpiryTimeMs = leaseExpiryTimeMs;
    }

    public ByteString getCellIdBytes() {
        return cellId;
    }

    public long getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public FleaseEndpoint getSender() {
        return sender;
    }

    public void setSender(FleaseEndpoint sender) {
        this.sender = sender;
    }

    /**
     * Compares full proposal numbers, ballot first and sender id as tie-breaker, while
     * hasLowerBallot looks only at the ballot. For example, (3;1) is before (3;2), yet neither has
     * a lower ballot than the other.
     */
    public boolean isBefore(FleaseMessage o) {
        return proposalNo.isLessThan(o.proposalNo);
    }

    public boolean hasLowerBallot(FleaseMessage o) {
        return proposalNo.hasLowerBallot(o.proposalNo);
    }

    public boolean isAfter(FleaseMessage o) {
        return proposalNo.isGreaterThan(o.proposalNo);
    }

    /**
     * Debug representation of all fields of the message.
     */
    @Override
    public String toString() {
        // A null sender prints as none, and both times are also shown as dates.
        assert type != null;
        return String
                .format("FleaseMessage(type=%s cell=%s v=%d proposal_time=%d b=%s lease=%s/%d(%s) prevb=%s ts=%d(%s) sender=%s)",
                        type.toString(), cellId.toStringUtf8(), viewId, proposalTimestamp, proposalNo,
                        leaseHolderId, leaseExpiryTimeMs, new Date(leaseExpiryTimeMs),
                        highestAcceptedProposalNo, sendTimestamp, new Date(sendTimestamp),
                        sender == null ? "none" : sender.getName());
    }

    public long getProposalTimestamp() {
        return proposalTimestamp;
    }

    public void setProposalTimestamp(long proposalTimestamp) {
        this.proposalTimestamp = proposalTimestamp;
    }

    /**
     * These types stay off the wire: toProtoBuilder and the protobuf constructor reject them by
     * assertion.
     */
    private static final Set<FLEASE$SerializedFleaseMessage$MsgType> eventTypes;
    static {
        eventTypes =
                Collections.unmodifiableSet(EnumSet.of(FLEASE$SerializedFleaseMessage$MsgType.EVENT_RESTART, FLEASE$SerializedFleaseMessage$MsgType.EVENT_TIMEOUT_ACCEPT,
                        FLEASE$SerializedFleaseMessage$MsgType.EVENT_TIMEOUT_PREPARE, FLEASE$SerializedFleaseMessage$MsgType.EVENT_RENEW));
    }

    private static final Set<FLEASE$SerializedFleaseMessage$MsgType> requestTypes;
    static {
        requestTypes =
                Collections.unmodifiableSet(EnumSet.of(FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT, FLEASE$SerializedFleaseMessage$MsgType.MSG_LEARN, FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE,
                        FLEASE$SerializedFleaseMessage$MsgType.MSG_LEASE_RETURN));
    }

    private static final Set<FLEASE$SerializedFleaseMessage$MsgType> replyTypes;
    static {
        replyTypes =
                Collections.unmodifiableSet(EnumSet.of(FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT_ACK, FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT_NACK,
                        FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE_ACK, FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE_NACK, FLEASE$SerializedFleaseMessage$MsgType.MSG_WRONG_VIEW));
    }

    static {
        // check that all messages are either event, request or reply messages
        Set<FLEASE$SerializedFleaseMessage$MsgType> othertypes = EnumSet.allOf(FLEASE$SerializedFleaseMessage$MsgType.class);
        // This block must stay below the three set initializers, because static blocks run in text
        // order and the sets would otherwise still be null. The second check fails if a request
        // type is also an event type. The last check fails if any type is in none of the sets.
        othertypes.removeAll(eventTypes);
        assert othertypes.size() == FLEASE$SerializedFleaseMessage$MsgType.values().length - eventTypes.size();
        othertypes.removeAll(requestTypes);
        assert othertypes.size() == FLEASE$SerializedFleaseMessage$MsgType.values().length - eventTypes.size() - requestTypes.size();
        othertypes.removeAll(replyTypes);
        assert othertypes.size() == 0;
    }

    /**
     * Proposal number must be non-null. The highest accepted proposal and the lease holder are
     * skipped when null. Partition id, renewal time, sender and the timer fields are left out.
     */
    public FLEASE$SerializedFleaseMessage$Builder toProtoBuilder() {
        assert !eventTypes.contains(type);
        FLEASE$SerializedFleaseMessage$Builder result = FLEASE$SerializedFleaseMessage.newBuilder().setCellIdBytes(cellId);
        if (highestAcceptedProposalNo != null) {
            result.setHighestAcceptedProposalNo(highestAcceptedProposalNo.toBuilder());
        }
        result.setLeaseExpiryTimeGlobalMs(leaseExpiryTimeMs);
        if (leaseHolderId != null) {
            result.setLeaseHolderId(leaseHolderId);
        }
        result.setProposalTimestampMs(proposalTimestamp);
        result.setProposalNo(proposalNo.toBuilder()).setSendTimestampGlobalMs(sendTimestamp).setType(type);
        result.setViewId(viewId);

        return result;
    }

    /**
     * The assertions require a cell id, lease expiry, proposal number, send timestamp and
     * non-event type. Unlike the cell-id constructor, this one leaves highestAcceptedProposalNo
     * null when it is absent. Sender, partition id and renewal time keep their defaults.
     */
    public FleaseMessage(FLEASE$SerializedFleaseMessage in) {
        assert !in.getCellId().isEmpty();
        assert in.hasLeaseExpiryTimeGlobalMs();
        assert in.hasProposalNo();
        assert in.hasSendTimestampGlobalMs();
        assert in.hasType();
        assert !eventTypes.contains(in.getType());

        this.cellId = in.getCellIdBytes();
        if (in.hasHighestAcceptedProposalNo()) {
            this.highestAcceptedProposalNo =
                    new ProposalNumber(in.getHighestAcceptedProposalNo().getBallotNo(), in
                            .getHighestAcceptedProposalNo().getSenderId());
        }
        this.leaseExpiryTimeMs = in.getLeaseExpiryTimeGlobalMs();
        this.leaseHolderId = in.hasLeaseHolderId() ? in.getLeaseHolderId() : null;
        this.proposalNo = new ProposalNumber(in.getProposalNo());
        this.proposalTimestamp = in.getProposalTimestampMs();
        this.sendTimestamp = in.getSendTimestampGlobalMs();
        this.type = in.getType();
        this.viewId = in.getViewId();
    }

    /**
     * Expired only once time passes expiry plus margin: with expiry 10000 and margin 500, time
     * 10501 is expired but 10500 is not.
     */
    public boolean isLeaseExpired(int margin, long time) {
        assert leaseExpiryTimeMs > 0;
        assert leaseHolderId != null;

        return leaseExpiryTimeMs + margin < time;
    }

    /**
     * Valid only while time is below expiry minus margin: with expiry 10000 and margin 500, 9499
     * is valid and 9500 is not. From 9500 through 10500 the lease is therefore neither valid nor
     * expired.
     */
    public boolean isLeaseValid(int margin, long time) {
        assert leaseExpiryTimeMs > 0;
        assert leaseHolderId != null;

        return leaseExpiryTimeMs - margin > time;
    }

    // Fields of the cell-table form of the protocol: partition, renewal time and the local
    // scheduling state of timer events (never serialized).
    private int partitionId;
    /**
     * Like partitionId, this is copied by both copy constructors but is not part of the protobuf
     * form.
     */
    private long renewalTimeMs;
    private long firedAtMs;
    /**
     * No method here clears this flag once markScheduled has set it.
     */
    private boolean scheduled;
    private int retries;

    public ByteString getCellId() {
        return cellId;
    }

    /** The time the proposal was made (ms). */
    public long getTimestamp() {
        // Reads the same field as getProposalTimestamp, and setTimestampMs writes it like
        // setProposalTimestamp.
        return proposalTimestamp;
    }

    public void setTimestampMs(long timestampMs) {
        this.proposalTimestamp = timestampMs;
    }

    public void setBallotNumber(BallotNumber ballot) {
        // Stores the ballot as a ProposalNumber. getBallotNumber wraps the current number in a new
        // BallotNumber on each call.
        this.proposalNo = ballot.toProposalNumber();
    }

    public BallotNumber getBallotNumber() {
        return new BallotNumber(proposalNo);
    }

    public String getLeaseHolder() {
        return leaseHolderId;
    }

    public void setLeaseHolder(String holder) {
        this.leaseHolderId = holder;
    }

    public void setLeaseTimeoutMs(long timeoutMs) {
        this.leaseExpiryTimeMs = timeoutMs;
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

    public void setRenewalTimeMs(long renewalTimeMs) {
        this.renewalTimeMs = renewalTimeMs;
    }

    public void setEndpoint(FleaseEndpoint endpoint) {
        this.sender = endpoint;
    }

    public long getFiredAt() {
        return firedAtMs;
    }

    public void setFiredAt(long firedAtMs) {
        this.firedAtMs = firedAtMs;
    }

    public void markScheduled() {
        scheduled = true;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /** Counts one more retry of this (timer) event. */
    public void markRetry() {
        // Nothing here resets the count, so it grows over the life of this instance.
        retries++;
    }

    public int getRetries() {
        return retries;
    }

    /** The wire form of the message. */
    public FLEASE$SerializedFleaseMessage toBytes() {
        // Goes through toProtoBuilder, so event types fail its assertion and proposalNo must be
        // set.
        return toProtoBuilder().build();
    }
}
