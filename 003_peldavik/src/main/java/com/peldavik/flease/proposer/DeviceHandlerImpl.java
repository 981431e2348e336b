/*
 * Drives each cell's proposer through one round at a time, keeping the round's state on the
 * ProposerCell. deliver dispatches replies and timer events by type, and isCurrent drops any that
 * belong to another ballot or phase. newRound sends the prepare, onPrepareReply moves to accept at
 * a quorum, and onAcceptReply learns the lease and schedules a renewal or restart. roundFailed
 * either schedules a restart after a back-off or reports failure to the callback. Timeouts,
 * renewals and restarts are messages scheduled through the sender and handed back to deliver.
 */
package com.peldavik.flease.proposer;

import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.flease.FleaseCallback;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.FleaseEndpoint;
import com.peldavik.flease.FleaseThread;
import com.peldavik.flease.FleaseTransport;
import com.peldavik.flease.Lease;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.message.MessageHandler;
import com.peldavik.flease.messages.BallotNumber;
import com.peldavik.flease.timer.MessageRouter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The proposers of one flease instance. A round asks the local acceptor and the cell's targets to
 * promise its ballot (prepare); with a majority it proposes the lease (a still valid lease some
 * acceptor has accepted, else a new lease of this node) and, once a majority accepted it, the
 * lease is learned, reported to the callback and, if it is ours, renewed half a lease later.
 * Rounds that fail (rejected or timed out) are retried after a random back-off.
 */
public class DeviceHandlerImpl implements DeviceHandler {
    /**
     * nextAttempt counts failed rounds from 1, so with 5 the first four failures each schedule a
     * restart and the fifth reports failure.
     */
    private static final IntegerConstant maxAttempts =
            new IntegerConstant("flease.proposer.maxAttempts", 5);

    private final FleaseConfig config;
    private final MessageRouter router;
    private final MessageHandler sender;
    private final FleaseCallback callback;
    private final FleaseThread flease;
    private final FleaseTransport transport;

    public DeviceHandlerImpl(FleaseConfig config, MessageRouter router, MessageHandler sender,
            FleaseCallback callback, FleaseThread flease, FleaseTransport transport) {
        this.config = config;
        this.router = router;
        this.sender = sender;
        this.callback = callback;
        this.flease = flease;
        this.transport = transport;
    }

    @Override
    public void start(ProposerCell p) {
        // Clears an earlier release and attempt count, so a cell released or failed before can
        // compete again.
        p.setReleased(false);
        p.resetAttempts();
        newRound(p, false);
    }

    @Override
    public void release(ProposerCell p) {
        p.setReleased(true);
    }

    /**
     * Like release: queued renew and restart events are then dropped, and a failing round is not
     * retried.
     */
    @Override
    public void onClose(ProposerCell p) {
        p.setReleased(true);
    }

    @Override
    public void deliver(Proposer proposer, FleaseMessage m) {
        // Only ProposerCell instances are expected here; any other Proposer fails the cast.
        ProposerCell p = (ProposerCell) proposer;
        switch (m.getType()) {
        case MSG_PREPARE_ACK:
        case MSG_PREPARE_NACK:
            // Replies and timeouts of an earlier round carry an older ballot and are ignored, as
            // are those arriving after the phase moved on.
            if (isCurrent(p, m, ProposerCell.Phase.PREPARE)) {
                onPrepareReply(p, m);
            }
            break;
        case MSG_ACCEPT_ACK:
        case MSG_ACCEPT_NACK:
            if (isCurrent(p, m, ProposerCell.Phase.ACCEPT)) {
                onAcceptReply(p, m);
            }
            break;
        case EVENT_TIMEOUT_PREPARE:
            if (isCurrent(p, m, ProposerCell.Phase.PREPARE)) {
                roundFailed(p, "prepare timed out");
            }
            break;
        case EVENT_TIMEOUT_ACCEPT:
            if (isCurrent(p, m, ProposerCell.Phase.ACCEPT)) {
                roundFailed(p, "accept timed out");
            }
            break;
        case EVENT_RENEW:
            // A renew or restart that arrives while a round is running or after a release is
            // dropped.
            if (!p.isReleased() && p.isIdle()) {
                p.recordEvent(ProposerEvent.PROPOSER_SCHEDULED_RENEW);
                newRound(p, true);
            }
            break;
        case EVENT_RESTART:
            if (!p.isReleased() && p.isIdle()) {
                newRound(p, false);
            }
            break;
        default:
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "P ignored %s", m);
        }
    }

    private boolean isCurrent(ProposerCell p, FleaseMessage m, ProposerCell.Phase phase) {
        return p.phase == phase && p.getBallotNumber() != null
                && p.getBallotNumber().equals(m.getBallotNumber());
    }

    private void newRound(ProposerCell p, boolean renew) {
        long now = TimeSync.getMicros();
        BallotNumber ballot = new BallotNumber(now, config.getOwnerHash());
        // If the clock has not passed the previous ballot, the old ballot's next() is used, e.g.
        // previous (1000;7) and clock 1000 give (1001;7), so ballots of one proposer strictly
        // increase.
        if (p.getBallotNumber() != null && !p.getBallotNumber().isLessThan(ballot)) {
            ballot = p.getBallotNumber().next();
        }
        p.setBallotNumber(ballot);
        p.setInRenew(renew);
        // The partition is looked up again each round, so a change of it is picked up by the next
        // round.
        p.setPartitionId(transport.partitionOf(p.getCellId()));
        p.phase = ProposerCell.Phase.PREPARE;
        p.acks = 0;
        p.nacks = 0;
        // Clearing proposal matters: roundFailed uses a null proposal to tell a failed prepare
        // from a failed accept.
        p.highestAccepted = null;
        p.proposal = null;
        p.recordEvent(ProposerEvent.PROPOSER_PREPARE_START);
        sendToAll(p, message(FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE, p, now));
        schedule(p, FLEASE$SerializedFleaseMessage$MsgType.EVENT_TIMEOUT_PREPARE, config.getTwiceMessageTimeoutMs());
    }

    private void onPrepareReply(ProposerCell p, FleaseMessage m) {
        if (m.getType() == FLEASE$SerializedFleaseMessage$MsgType.MSG_PREPARE_NACK) {
            // Once nacks exceed the acceptors that may fail, a quorum of acks can no longer come:
            // 2 targets give 3 acceptors and quorum 2, so the second nack fails the round.
            if (++p.nacks > p.getTargets().size() + 1 - p.getQuorum()) {
                roundFailed(p, "prepare rejected");
            }
            return;
        }
        long now = TimeSync.getMicros();
        // Only acks reporting a holder, a lease timeout later than now and an accepted proposal
        // count, and of those the one with the highest accepted ballot is kept.
        if (m.getLeaseHolderId() != null && m.getLeaseTimeoutMs() > now && m.getHighestAcceptedProposalNo() != null
                && (p.highestAccepted == null || p.highestAccepted.getHighestAcceptedProposalNo()
                        .isLessThan(m.getHighestAcceptedProposalNo()))) {
            p.highestAccepted = m;
        }
        // After the quorum the phase becomes ACCEPT, so later prepare acks fail isCurrent and the
        // accept is sent only once.
        if (++p.acks < p.getQuorum()) {
            return;
        }
        p.recordEvent(ProposerEvent.PROPOSER_PREPARE_SUCCESS);
        FleaseMessage accept = message(FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT, p, now);
        FleaseMessage current = p.highestAccepted;
        // With no valid foreign lease, including when our own lease is reported, a fresh lease for
        // this node is proposed; this is how a renewal extends our lease.
        if (current != null && !config.getOwner().equals(current.getLeaseHolderId())) {
            // Another node holds a valid lease: it is proposed again, unchanged.
            accept.setLeaseHolder(current.getLeaseHolderId());
            accept.setLeaseTimeoutMs(current.getLeaseTimeoutMs());
        } else {
            accept.setLeaseHolder(config.getOwner());
            accept.setLeaseTimeoutMs(now + config.getMaxLeaseTimeoutMs());
        }
        p.phase = ProposerCell.Phase.ACCEPT;
        p.acks = 0;
        p.nacks = 0;
        p.proposal = accept;
        p.recordEvent(ProposerEvent.PROPOSER_ACCEPT_START);
        sendToAll(p, accept);
        schedule(p, FLEASE$SerializedFleaseMessage$MsgType.EVENT_TIMEOUT_ACCEPT, config.getTwiceMessageTimeoutMs());
    }

    private void onAcceptReply(ProposerCell p, FleaseMessage m) {
        if (m.getType() == FLEASE$SerializedFleaseMessage$MsgType.MSG_ACCEPT_NACK) {
            if (++p.nacks > p.getTargets().size() + 1 - p.getQuorum()) {
                roundFailed(p, "accept rejected");
            }
            return;
        }
        if (++p.acks < p.getQuorum()) {
            return;
        }
        p.recordEvent(ProposerEvent.PROPOSER_ACCEPT_SUCCESS);
        long now = TimeSync.getMicros();
        FleaseMessage accepted = p.proposal;
        // Going idle first makes later accept acks of this round fail isCurrent, and lets the
        // scheduled renew or restart start a new round.
        p.phase = ProposerCell.Phase.IDLE;
        p.resetAttempts();
        p.scheduleRenewal(now);
        Lease lease = new Lease(p.getCellId(), accepted.getLeaseHolderId(), accepted.getLeaseTimeoutMs());
        p.setLease(lease);
        p.recordEvent(ProposerEvent.PROPOSER_LEARN_START);
        // The learn carries the accepted proposal, so the acceptors learn exactly the lease that
        // won the quorum.
        FleaseMessage learn = new FleaseMessage(FLEASE$SerializedFleaseMessage$MsgType.MSG_LEARN, accepted);
        learn.setSendTimestamp(now);
        sendToAll(p, learn);
        callback.onResult(p.getCellId(), lease);
        // For example, with 8000 left on the lease a renewal fires after 4000; Math.max keeps both
        // delays at least 1 even when the lease has already run out.
        if (config.getOwner().equals(lease.getHolder())) {
            // Our lease: renewed half a lease duration from now.
            schedule(p, FLEASE$SerializedFleaseMessage$MsgType.EVENT_RENEW,
                    (int) Math.max(1, (lease.getLeaseTimeoutMs() - now) / 2));
        } else {
            // Another node's lease: competed for again once it has run out.
            schedule(p, FLEASE$SerializedFleaseMessage$MsgType.EVENT_RESTART,
                    (int) Math.max(1, lease.getLeaseTimeoutMs() - now + config.getMaxDriftMs()));
        }
    }

    private void roundFailed(ProposerCell p, String reason) {
        p.phase = ProposerCell.Phase.IDLE;
        p.recordEvent(p.proposal == null ? ProposerEvent.PROPOSER_PREPARE_FAILED : ProposerEvent.PROPOSER_ACCEPT_FAILED);
        // A released cell just goes idle: no retry and no failure report.
        if (p.isReleased()) {
            return;
        }
        if (p.nextAttempt() < maxAttempts.get()) {
            // The back-off lies between one and just under two message timeouts, e.g. 1000 to 1999
            // for a timeout of 1000, so competing proposers spread out.
            int backoff = config.getMessageTimeoutMs()
                    + ThreadLocalRandom.current().nextInt(Math.max(1, config.getMessageTimeoutMs()));
            schedule(p, FLEASE$SerializedFleaseMessage$MsgType.EVENT_RESTART, backoff);
        } else {
            // Nothing further is scheduled after the failure report; the cell waits for another
            // start or restart.
            p.resetAttempts();
            callback.onFailure(p.getCellId(), new FailureReason("lease for "
                    + p.getCellId().toStringUtf8() + " not acquired: " + reason));
        }
    }

    private FleaseMessage message(FLEASE$SerializedFleaseMessage$MsgType type, ProposerCell p, long now) {
        FleaseMessage m = new FleaseMessage(type, p.getCellId());
        m.setBallotNumber(p.getBallotNumber());
        m.setPartitionId(p.getPartitionId());
        m.setTimestampMs(now);
        m.setSendTimestamp(now);
        return m;
    }

    /** To the local acceptor and to every target. */
    private void sendToAll(ProposerCell p, FleaseMessage m) {
        // The local acceptor gets a new FleaseMessage built from m, while every target gets m
        // itself.
        router.route(new FleaseMessage(m));
        for (Object target : p.getTargets()) {
            sender.handle(m, (FleaseEndpoint) target);
        }
    }

    private void schedule(ProposerCell p, FLEASE$SerializedFleaseMessage$MsgType type, int delayMs) {
        // The event carries the current ballot, so when it comes back through deliver only the
        // round that scheduled it accepts it.
        FleaseMessage event = message(type, p, TimeSync.getMicros());
        event.setSender(FleaseEndpoint.LOCAL);
        sender.scheduleRetry(event, delayMs);
    }

    @Override
    public String toString() {
        return "proposers of " + flease.getDeviceName();
    }
}
