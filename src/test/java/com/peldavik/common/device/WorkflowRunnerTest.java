/*
 * Drives WorkflowRunner with a rollout strategy whose every update command fails. A failed step
 * must move the runner to the strategy's failure step, and a failure there must leave it stopped
 * at that step.
 */
package com.peldavik.common.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import org.junit.jupiter.api.Test;

class WorkflowRunnerTest {

    @Test
    void abortedWorkflowStaysAbortedAndStartsNoCommand() {
        // A one-element array lets the anonymous class count its calls.
        int[] commandsAsked = {0};
        RolloutStrategy failing = new RolloutStrategy() {
            public int getFirstStep() { return 0; }
            public int nextStep(int step) { return step + 1; }
            // Every failure jumps to step 10, and only step 20 counts as final.
            public int stepAfterFailure(int step) { return 10; }
            public String getUpdateCommand(int step) throws IOException {
                commandsAsked[0]++;
                throw new IOException("cannot start step " + step);
            }
            public Map<String, String> getEnvironment(int step) { return Collections.emptyMap(); }
            public String describeStep(int step) { return "step " + step; }
            public boolean isFinalStep(int step) { return step == 20; }
        };
        WorkflowRunner runner = new WorkflowRunner("test", failing);

        // The command of step 1 fails, then the command of the failure step 10 fails too: aborted.
        assertTrue(runner.step());
        assertEquals(10, runner.getState());
        assertEquals(2, commandsAsked[0]);

        // A further step() on the aborted runner asks for no command and leaves the state at 10.
        assertTrue(runner.step());
        assertEquals(10, runner.getState());
        assertEquals(2, commandsAsked[0]);
    }
}
