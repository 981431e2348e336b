package com.peldavik.flease;

import java.util.function.UnaryOperator;

/**
 * Calls {@link CellState#tryClose()} and maps the state to null if it can be removed.
 */
class IdleCellCloser implements UnaryOperator {

    public CellState closeIfIdle(CellState s) {
        // Returning null from a compute function removes the map entry. A state that still holds
        // an acceptor is kept.
        return s.tryClose() ? null : s;
    }

    @Override
    public Object apply(Object s) {
        return closeIfIdle((CellState) s);
    }
}
