/*
 * Remapping function closeCell uses when no listener should be told; IdleCellCloser returns null
 * once tryClose reports the state removable, and computeIfPresent then deletes the entry.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.function.BiFunction;

/**
 * Simply maps to {@link CellState#tryClose()} via {@link CellTable#idleRemover}
 */
class IdleCellRemover implements BiFunction {

    public CellState removeIfIdle(ByteString key, CellState value) {
        return (CellState) CellTable.idleRemover.apply(value);
    }

    @Override
    public Object apply(Object key, Object value) {
        return removeIfIdle((ByteString) key, (CellState) value);
    }
}
