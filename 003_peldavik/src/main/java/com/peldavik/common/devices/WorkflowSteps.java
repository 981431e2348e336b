package com.peldavik.common.devices;

import com.peldavik.common.device.RolloutStrategy;

import java.util.Collections;
import java.util.Map;

/**
 * Device workflow steps (e.g. making a device) in the terms of their own: an initial and terminal
 * step, a command per step and an undo step after a failure. Run by
 * {@link com.peldavik.common.device.WorkflowRunner} as a {@link RolloutStrategy}.
 */
public interface WorkflowSteps extends RolloutStrategy {

    int getInitialStep();

    boolean isTerminalStep(int step);

    String getCommand(int step);

    /** The (cleanup) step that follows a failure of step. */
    int getUndoStep(int step);

    @Override
    default int getFirstStep() {
        return getInitialStep();
    }

    @Override
    default boolean isFinalStep(int step) {
        return isTerminalStep(step);
    }

    @Override
    default String getUpdateCommand(int step) {
        return getCommand(step);
    }

    @Override
    default int stepAfterFailure(int step) {
        return getUndoStep(step);
    }

    @Override
    default Map<String, String> getEnvironment(int step) {
        return Collections.emptyMap();
    }
}
