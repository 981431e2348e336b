package com.peldavik.flease.proposer;

/** Told when the proposer of a cell is closed. */
public interface ProposerListener {

    void onClose(ProposerCell proposer);
}
