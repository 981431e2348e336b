/*
 * Supplies the function CellTable passes to computeIfAbsent, so each missing key gets a CellState
 * with neither proposer nor acceptor.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.function.Function;

/**
 * Factory for creating fresh empty {@link CellState}.
 */
class CellStateFactory implements Function {

    public CellState create(ByteString key) {
        return new CellState(null, null);
    }

    @Override
    public Object apply(Object key) {
        return create((ByteString) key);
    }
}
