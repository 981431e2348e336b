package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.AcceptorState;

import java.util.HashMap;
import java.util.Map;

/**
 * The acceptor states of the cells of one flease stage. Used from the stage's thread only.
 */
public class StageContext {

    private final String stageId;
    private final Map<ByteString, AcceptorState> states = new HashMap<>();

    public StageContext(String stageId) {
        this.stageId = stageId;
    }

    /**
     * Returns the state of the cell, creating an empty one on first use, and records the access.
     */
    public AcceptorState getOrCreateState(ByteString cellId, long now) {
        AcceptorState state = states.computeIfAbsent(cellId, id -> new AcceptorState());
        state.setLastAccess(now);
        return state;
    }

    @Override
    public String toString() {
        return "StageContext " + stageId + " (" + states.size() + " cells)";
    }
}
