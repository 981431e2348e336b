/*
 * Immutable pair of ballot number and sender id that orders proposals by ballot first and sender
 * id second. EMPTY (0;0) serves as the unset value. The class converts to and from its protobuf
 * form and bases equality and hashing on both fields.
 */
package com.peldavik.flease.message;

import com.peldavik.proto.FLEASE$SerializedFleaseMessage;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$ProposalNumber;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$ProposalNumber$Builder;

public class ProposalNumber implements Cloneable {
    private final long ballotNo;
    private final long senderId;

    public static final ProposalNumber EMPTY = new ProposalNumber(0, 0);

    ProposalNumber(FLEASE$SerializedFleaseMessage$ProposalNumber in) {
        this(in.getBallotNo(), in.getSenderId());
    }

    public ProposalNumber(long ballotNo, long senderId) {
        this.ballotNo = ballotNo;
        this.senderId = senderId;
    }

    public long getBallotNo() {
        return ballotNo;
    }

    public long getSenderId() {
        return senderId;
    }

    /**
     * Returns the ProposalNumber for the next iteration of the negotiation.
     */
    public ProposalNumber next() {
        // Raises only the ballot and keeps the sender id, so (3;7) becomes (4;7).
        return new ProposalNumber(ballotNo + 1, senderId);
    }

    /**
     * Compares lexicographically: (3;1) is less than (3;2), and (4;0) is not less than (3;9).
     * Equal numbers are neither less nor greater.
     */
    public boolean isLessThan(ProposalNumber o) {
        if (ballotNo < o.ballotNo) {
            return true;
        }

        if (ballotNo > o.ballotNo) {
            return false;
        }

        return senderId < o.senderId;
    }

    public boolean hasLowerBallot(ProposalNumber o) {
        return ballotNo < o.ballotNo;
    }

    public boolean isGreaterThan(ProposalNumber o) {
        if (ballotNo > o.ballotNo) {
            return true;
        }

        if (ballotNo < o.ballotNo) {
            return false;
        }

        return senderId > o.senderId;
    }

    public boolean isEmpty() {
        // The identity check is only a shortcut; any instance holding (0;0) is also empty.
        if (this == EMPTY) {
            return true;
        }

        return sameAs(EMPTY);
    }

    /**
     * Returns true iff both ProposalNumbers identify the exactly same proposal.
     */
    private boolean sameAs(ProposalNumber o) {
        return senderId == o.senderId && ballotNo == o.ballotNo;
    }

    FLEASE$SerializedFleaseMessage$ProposalNumber$Builder toBuilder() {
        return FLEASE$SerializedFleaseMessage$ProposalNumber.newBuilder().setBallotNo(ballotNo).setSenderId(senderId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProposalNumber) {
            return sameAs((ProposalNumber) obj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds each long into an int and mixes the two, so numbers that are equal by equals get
        // equal hashes.
        return 31 * (int) (ballotNo ^ (ballotNo >>> 32)) + (int) (senderId ^ (senderId >>> 32));
    }

    @Override
    public String toString() {
        return "(" + ballotNo + ";" + senderId + ")";
    }
}
