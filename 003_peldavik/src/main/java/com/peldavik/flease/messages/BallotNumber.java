package com.peldavik.flease.messages;

import com.peldavik.flease.message.ProposalNumber;

/**
 * The ballot of a proposer: a number taken from the (synced) clock when the proposer starts, so a
 * later proposer outbids an earlier one, together with the number that tells proposers of the
 * same ballot apart. next() is the ballot of the following round.
 */
public class BallotNumber implements Comparable<BallotNumber> {
    private final long ballot;
    private final long sender;

    public BallotNumber(long ballot, int sender) {
        this(ballot, (long) sender);
    }

    public BallotNumber(ProposalNumber proposal) {
        this(proposal.getBallotNo(), proposal.getSenderId());
    }

    private BallotNumber(long ballot, long sender) {
        this.ballot = ballot;
        this.sender = sender;
    }

    public BallotNumber next() {
        return new BallotNumber(ballot + 1, sender);
    }

    public long getBallot() {
        return ballot;
    }

    public ProposalNumber toProposalNumber() {
        return new ProposalNumber(ballot, sender);
    }

    public boolean isLessThan(BallotNumber other) {
        return compareTo(other) < 0;
    }

    @Override
    public int compareTo(BallotNumber o) {
        int c = Long.compare(ballot, o.ballot);
        return c != 0 ? c : Long.compare(sender, o.sender);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BallotNumber && compareTo((BallotNumber) o) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ballot * 31 + sender);
    }

    @Override
    public String toString() {
        return "(" + ballot + ";" + sender + ")";
    }
}
