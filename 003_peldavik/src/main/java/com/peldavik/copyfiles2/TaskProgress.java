/*
 * Successful task outcome pairing a TaskState with an optional PlacementState. The single-argument
 * constructor stores null, so getNextAction returns null for such progress.
 */
package com.peldavik.copyfiles2;

import com.peldavik.placement.enforce.PlacementState;

/**
 * Successful outcome of a task step with an optional placement state.
 */
public class TaskProgress {
    private final TaskState state;
    private final PlacementState nextAction;
    
    TaskProgress(final TaskState state, final PlacementState nextAction) {
        this.state = state;
        this.nextAction = nextAction;
    }
    
    TaskProgress(final TaskState state) {
        this(state, null);
    }

    public TaskState getState() {
        return state;
    }

    public PlacementState getNextAction() {
        return nextAction;
    }
}
