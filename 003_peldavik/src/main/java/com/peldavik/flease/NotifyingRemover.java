/*
 * Remapping function closeCell uses with notification: it defers to the owner's CloseNotifier,
 * which reports a present proposer to the listener before the idle check, and a null result
 * removes the entry.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.function.BiFunction;

/**
 * Simply redirects to the {@link CellTable#closeNotifier} function of the owner.
 */
class NotifyingRemover implements BiFunction {

    final CellTable owner;
    
    NotifyingRemover(CellTable owner) {
        super();
        this.owner = owner;
    }
    
    public CellState removeAndNotify(ByteString key, CellState value) {
        return (CellState) owner.closeNotifier.apply(value);
    }

    @Override
    public Object apply(Object key, Object value) {
        return removeAndNotify((ByteString) key, (CellState) value);
    }
}
