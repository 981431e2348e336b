/*
 * Answers paxos messages for the cells of one stage. handle filters each message by clock drift,
 * the recovery window and the cell's view id, then dispatches on the message type. Per-cell state
 * comes from the stage context and is created on first use. Prepare and accept compare the
 * incoming message with the cell's prepared message and produce an ACK or NACK. Learn records the
 * value and writes it to the lease store, while return clears an accepted lease only on an exact
 * match. handle returns null when no reply is to be sent.
 */
package com.peldavik.flease.acceptor;

import static com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType.*;
import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

import com.peldavik.flease.FleaseConflictHandler;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.StageContext;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.message.ProposalNumber;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.Metric;

/**
 * @brief mFlease acceptor implementation. Mainly deals with validation of
 *        current paxos state. Decides which actions to return to the proposer
 *        (nacks, current value) and when a paxos run was successfully
 *        completed.
 */
public class Acceptor {

    private static final Metric droppedOutOfSync = new Metric(
            "/flease/acc/dropped_out_of_sync", NO_UNIT,
            "Number of flease messages dropped due time difference exceeding dmax.");

    private static final Metric outdatedViewId = new Metric(
            "/flease/acc/outdated_viewid", NO_UNIT,
            "Number of flease messages dropped due to outdated view id.");

    private static final Metric messagesReceived = new Metric(
            "/flease/acc/messages_received", NO_UNIT,
            "Total number of messages received (before discarding any outdated/invalid messages).");


    /**
     * Source of per-cell AcceptorState; getOrCreateState receives the cell id and the current
     * time.
     */
    private final StageContext context;
    private final FleaseConfig config;
    private final FleaseConflictHandler conflictHandler;
    /**
     * Gets a cell's holder and timeout whenever a learn is applied, and a null holder with timeout
     * 0 when a lease is returned.
     */
    private final LeaseStore leaseStore;
    /**
     * Fixed at construction; until this time only learn messages are processed.
     */
    private final long recoveryUntil;


    /**
     * Creates the acceptor of a stage.
     *
     * @param ctx
     * @param leaseStore
     * @param config
     * @param conflictHandler
     * @param recoveryUntil
     */
    public Acceptor(StageContext ctx, LeaseStore leaseStore,
            FleaseConfig config, FleaseConflictHandler conflictHandler, long recoveryUntil) {
        this.context = ctx;
        this.leaseStore = leaseStore;
        this.config = config;
        this.conflictHandler = conflictHandler;
        this.recoveryUntil = recoveryUntil;
    }

    /**
     * Handles a prepare message and generates an appropriate response if
     * needed.
     *
     * @param state
     *            - the current paxos state
     *
     * @param msg
     *            - the prepare message
     *
     */
    private FleaseMessage handlePrepare(AcceptorState state,FleaseMessage msg) {
        // The NACK carries the prepared proposal number, echoes the incoming proposal timestamp,
        // and reports no lease holder and expiry 0.
        if ((state.getPrepared() != null) &&
            (state.getPrepared().isAfter(msg))) {

            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                    this,
                    "A prepare NACK p:%s is after %s",
                    state.getPrepared() == null ? ProposalNumber.EMPTY : state
                            .getPrepared().getProposalNo(), msg.getProposalNo());
            }

            FleaseMessage response = new FleaseMessage(
                    MSG_PREPARE_NACK, msg);
            response.setHighestAcceptedProposalNo(state.getPrepared()
                    .getProposalNo());
            response.setProposalTimestamp(msg.getProposalTimestamp());
            response.setLeaseHolderId(null);
            response.setLeaseExpiryTimeMs(0);
            response.setSendTimestamp(Clock.now());
            response.setViewId(state.getViewId());
            return response;
        } else {
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                    this,
                    "A prepare ACK  p:%s -> %s a:%s",
                    state.getPrepared() == null ? ProposalNumber.EMPTY : state
                            .getPrepared().getProposalNo(),
                    msg.getProposalNo(),
                    state.getAccepted() == null ? ProposalNumber.EMPTY : state
                            .getAccepted().getProposalNo()
                            + "="
                            + state.getAccepted().getLeaseHolderId() + "/"
                            + state.getAccepted().getLeaseTimeoutMs());
            }

            // Remembering this prepare makes the cell NACK any later prepare or accept that this
            // message is after.
            state.setPrepared(msg);
            FleaseMessage response = new FleaseMessage(
                    MSG_PREPARE_ACK, msg);
            // If a value was already accepted, the ACK reports its proposal number, holder and
            // timeout; otherwise those fields are not set here.
            if (state.getAccepted() != null) {
                response.setHighestAcceptedProposalNo(state.getAccepted()
                        .getProposalNo());
                response.setLeaseHolderId(state.getAccepted().getLeaseHolderId());
                assert response.getLeaseHolderId() != null;
                response.setLeaseExpiryTimeMs(state.getAccepted()
                        .getLeaseTimeoutMs());
            }
            response.setSendTimestamp(Clock.now());
            response.setViewId(state.getViewId());
            return response;
        }
    }

    /**
     * @brief Handles an incoming accept message.
     * @param state
     * @param msg
     * @return
     */
    private FleaseMessage handleAccept(AcceptorState state,
            FleaseMessage msg) {

        // Uses the same ordering test as prepare: an accept that the prepared message is after is
        // refused, and the NACK carries the prepared number.
        if ((state.getPrepared() != null) &&
            (state.getPrepared().isAfter(msg))) {

            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                    this,
                    "A accept  NACK p:%s is after %s",
                    state.getPrepared() == null ? ProposalNumber.EMPTY : state
                            .getPrepared().getProposalNo(), msg.getProposalNo());
            }

            FleaseMessage response = new FleaseMessage(
                    MSG_ACCEPT_NACK, msg);
            response.setSendTimestamp(Clock.now());
            response.setLeaseHolderId(null);
            response.setLeaseExpiryTimeMs(0);
            response.setHighestAcceptedProposalNo(state.getPrepared()
                    .getProposalNo());
            response.setProposalTimestamp(msg.getProposalTimestamp());
            response.setViewId(state.getViewId());
            return response;
        } else {
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                    this,
                    "A accept  ACK  p:%s a: %s -> %s=%s/%d",
                    state.getPrepared() == null ? ProposalNumber.EMPTY : state
                            .getPrepared().getProposalNo(),
                    state.getAccepted() == null ? ProposalNumber.EMPTY : state
                            .getAccepted().getProposalNo()
                            + "="
                            + state.getAccepted().getLeaseHolderId() + "/"
                            + state.getAccepted().getLeaseTimeoutMs(),
                            msg.getProposalNo(), msg.getLeaseHolderId(), msg.getLeaseTimeoutMs());
            }

            assert msg.getLeaseHolderId() != null;
            // Accepting also counts as preparing, so later prepares or accepts that this message
            // is after are refused.
            state.setAccepted(msg);
            state.setPrepared(msg);


            FleaseMessage response = new FleaseMessage(
                    MSG_ACCEPT_ACK, msg);

            response.setSendTimestamp(Clock.now());
            response.setViewId(state.getViewId());
            return response;
        }
    }

    /**
     * Handles a learn message.
     *
     * @param state
     * @param msg
     */
    private void handleLearn(AcceptorState state, FleaseMessage msg) {

        // Ignore outdated learn messages.
        if (state.getLearned() != null && state.getLearned().isAfter(msg)) {
            // A null sender is logged at warn level; other stale learns are logged only when
            // tracing is on.
            if (msg.getSender() == null) {
                Logging.logMessage(
                        Logging.LEVEL_WARN,
                    this,
                    "A ignore LEARN message from LOCAL ACCEPTOR: %s (accepted: %s prepared: %s)",
                    msg, state.getAccepted(), state.getPrepared());
            }
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                    this,
                    "A ignore outdated LEARN message %s",
                    msg.getProposalNo()
                );
            }
            return;
        }

        if (FleaseConfig.isTraceEnabled()) {
            Logging.logMessage(
                    Logging.LEVEL_DEBUG,
                this,
                "A learn        p:%s a: %s -> %s=%s/%d",
                state.getPrepared() == null ? ProposalNumber.EMPTY : state
                        .getPrepared().getProposalNo(),
                state.getAccepted() == null ? ProposalNumber.EMPTY.toString()
                        : state.getAccepted().getProposalNo() + "="
                                + state.getAccepted().getLeaseHolderId()
                                + "/" + state.getAccepted().getLeaseTimeoutMs(),
                                msg.getProposalNo(), msg.getLeaseHolderId(), msg.getLeaseTimeoutMs());
        }

        // The learned message is stored first, then the lease store gets this message's cell,
        // holder and timeout.
        state.setLearned(msg);
        leaseStore.setLease(msg.getCellIdBytes(),
                msg.getLeaseHolderId(), msg.getLeaseTimeoutMs());
    }

    /**
     * Handles a return message.
     *
     * @param state
     * @param msg
     */
    private void handleReturn(AcceptorState state, FleaseMessage msg) {
        // Only return the lease if we are not outdated and hold exactly the
        // lease to return.
        if ((state.getAccepted() != null)
                && state.getAccepted().isBefore(msg)
                && state.getAccepted().getLeaseHolderId()
                        .equals(msg.getLeaseHolderId())
                && (state.getAccepted().getLeaseTimeoutMs() ==
                    msg.getLeaseTimeoutMs())) {
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "A delete lease due to valid RETURN message: %s", msg);
            }
            // Clears both accepted and learned for the cell. Example: accepted holder A with
            // timeout 5000 and a return for A with 5000 clears them; a return for A with 6000 is
            // ignored.
            state.clearAccepted(msg);
            leaseStore.setLease(msg.getCellIdBytes(), null, 0);
        } else {
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "A ignoring RETURN message: %s, previous accepted message is %s",
                        msg, state.getAccepted());
            }
        }
    }

    /**
     * @brief Handles a normal paxos message.
     * @param msg
     * @return msg
     */
    public FleaseMessage handle(FleaseMessage msg) {

        //monitoring stuff
        messagesReceived.increment();

        long now = Clock.now();
        // Example: a message sent at 1000 with a max drift of 500 is dropped if handled at 1501 or
        // later, while one handled at 1500 still passes.
        if ((msg.getSendTimestamp() + config.getMaxDriftMs()) < now) {
            droppedOutOfSync.add(1);
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "A outdated message discarded: %s", msg);
            }
            // msg is too out of sync
            return null;
        }

        // Only learn messages are processed during the recovery period.
        if ((msg.getType() != MSG_LEARN) && (recoveryUntil >= now)) {
            if (FleaseConfig.isTraceEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "A message discarded, acceptor is still in recovery period");
            }
            // While now is at or before recoveryUntil, prepare, accept and return messages get no
            // reply.
            return null;
        }

        // Get or create a new state for this cell.
        AcceptorState state = context.getOrCreateState(msg.getCellIdBytes(), now);


        // check for the view id
        int viewId = state.getViewId();

        // Skip state not initialized yet.
        if (viewId != -1 && viewId <= msg.getViewId()) {

            // Notify about the newer view.
            if (viewId < msg.getViewId()) {
                // A newer view in the message is reported to the conflict handler, but the message
                // is still processed and the cell keeps its own view id.
                conflictHandler.onConflict(msg.getCellIdBytes(),
                        msg.getViewId(), msg.getSender());
            }

            // Only prepare and accept produce a reply; learn, return and unknown types leave the
            // result null.
            FleaseMessage result = null;
            // Based on the message type, we call a handler.
            switch (msg.getType()) {
            case MSG_PREPARE: {
                result = handlePrepare(state, msg);
                break;
            }
            case MSG_ACCEPT: {
                result = handleAccept(state, msg);
                break;
            }
            case MSG_LEARN: {
                handleLearn(state, msg);
                break;
            }
            case MSG_LEASE_RETURN: {
                handleReturn(state, msg);
                break;
            }
            default: {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "A invalid message type received: %s", msg);
                break;
            }
            }

            return result;
        } else {
            // Discard the message and reply with the current view id.
            outdatedViewId.increment();
            // Reached when the cell's view id is newer than the message's or still -1; the reply
            // carries the cell's view id, which is -1 in the uninitialized case.
            FleaseMessage response = new FleaseMessage(MSG_WRONG_VIEW, msg);
            response.setViewId(viewId);
            response.setSendTimestamp(now);
            return response;
        }
    }

    @Override
    public String toString() {
        return "Acceptor @ " + config.getOwner();
    }
}
