package com.peldavik.flease;

import com.peldavik.flease.proposer.ProposerCell;
import com.peldavik.flease.proposer.ProposerListener;

import java.util.function.UnaryOperator;

/**
 * Calls the listener if this is an active proposer cell
 * and performs the default idle removal afterwards.
 */
class CloseNotifier implements UnaryOperator {

    final ProposerListener listener;
    final CellTable owner;

    CloseNotifier(CellTable owner, ProposerListener listener) {
        super();
        this.owner = owner;
        this.listener = listener;
    }

    public CellState closeAndNotify(CellState s) {
        ProposerCell p = s.getProposer();
        // Only a live proposer is reported to the listener. A state that holds only an acceptor is
        // closed without notification.
        if (p != null) {
            listener.onClose(p);
        }
        // The listener runs before tryClose(), while the proposer is still attached to the state.
        return (CellState) CellTable.idleRemover.apply(s);
    }

    @Override
    public Object apply(Object s) {
        return closeAndNotify((CellState) s);
    }
}
