package com.peldavik.flease.proposer;

import com.peldavik.flease.message.FleaseMessage;

/** Runs the proposers of one flease instance: hands replies and timer events to them. */
public interface DeviceHandler extends ProposerListener {

    void deliver(Proposer proposer, FleaseMessage message);

    /** Starts a round for the lease of the proposer's cell. */
    void start(ProposerCell proposer);

    /** Gives up the lease of the cell: no more renewals. */
    void release(ProposerCell proposer);
}
