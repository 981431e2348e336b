package com.peldavik.common.device;

import java.io.IOException;
import java.util.Map;

/**
 * A state machine of shell commands that {@link WorkflowRunner} runs: one command per step, the
 * next step chosen after each successful command, another after a failure.
 */
public interface RolloutStrategy {

    int getFirstStep();

    int nextStep(int step);

    /** The step to go on with after the command of step failed. */
    int stepAfterFailure(int step);

    /** The shell command of a step; null for a step without command. */
    String getUpdateCommand(int step) throws IOException;

    /** Environment variables for the command of a step. */
    Map<String, String> getEnvironment(int step);

    String describeStep(int step);

    boolean isFinalStep(int step);

    /** The output of the step's successful command. */
    default void handleOutput(int step, String output) {
    }
}
