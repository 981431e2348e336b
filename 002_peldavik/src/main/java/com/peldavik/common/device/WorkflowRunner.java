package com.peldavik.common.device;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.ShellCommand;

import java.util.concurrent.TimeUnit;

/**
 * Runs a RolloutStrategy state machine with one shell command per state; callers poll step() until
 * it returns true.
 */
public class WorkflowRunner {

  private static final TimeConstant waitPeriod = new TimeConstant(
      "maintenance.shellWorkflowExecutor.waitPeriod", 500L, TimeUnit.MILLISECONDS);
  private static final int exceptionExitCode = 12345;
  private final String workflowName;
  private final RolloutStrategy workflow;
  private ShellCommand process;
  private int state;
  private String errorMessage;
  private boolean aborted;
  private int failedState = -1;
  private int failedExitCode = -1;

  public WorkflowRunner(String name, RolloutStrategy workflow) {
    super();
    this.workflowName = name;
    this.workflow = workflow;
    this.state = workflow.getFirstStep();
  }

  public synchronized int getState() {
    return state;
  }

  public synchronized String getStateName() {
    assert (process != null);
    return workflow.describeStep(state);
  }

  /** Same as {@link #getState()}. */
  public synchronized int getCurrentStep() {
    return state;
  }

  /** Same as {@link #getStateName()}. */
  public synchronized String getStatus() {
    return getStateName();
  }

  /** Same as {@link #step()}: runs on and tells whether the workflow has ended. */
  public synchronized boolean isFinished() {
    return step();
  }

  public synchronized String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Runs the next step of the workflow. It only waits for a certain period of
   * time for the command of the current state.
   *
   * @return Returns {@code true} if the workflow has finished or was aborted,
   *         and {@code false} if a command is still executing.
   */
  public synchronized boolean step() {
    // On the first call the state advances before anything runs, so the initial state itself never
    // executes a command.
    if (aborted) {
      return true;
    }
    if (process == null) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "%s: starting new workflow %s",
          workflowName, workflow.toString());
      state = workflow.nextStep(state);
      return runCurrentState();
    }
    if (process.isRunning()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "%s: still executing the command for status %s", workflowName, state);
      return false;
    }
    // The output is handed to the strategy only after a zero exit, and before the next state is
    // chosen.
    if (process.getProcess().exitValue() == 0) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "%s: finished executing command for state %s: %s", workflowName, state,
          process.getOutput());
      workflow.handleOutput(state, process.getOutput());
      state = workflow.nextStep(state);
      return runCurrentState();
    }
    Logging.logMessage(Logging.LEVEL_ERROR, this,
        "%s: error occurred while executing command for state %s: %s (exitValue=%s)",
        workflowName, state, process.getOutput(), process.getExitCode());
    return handleError(process.getOutput());
  }

  /**
   * @return the state in which an exception occurred, if any, or -1
   */
  public int getFailedState() {
    return failedState;
  }

  /**
   * @return exceptionExitCode if an exception occurred while a command was
   *         executed, otherwise -1
   */
  public int getFailedExitCode() {
    return failedExitCode;
  }

  /**
   * Starts the state's command and, after waitPeriod (500 ms by default), re-enters step(), so
   * quick commands chain through several states in one call. The sleep holds this object's lock,
   * so the synchronized getters block meanwhile.
   */
  private boolean runCurrentState() {
    assert (process == null || !process.isRunning());
    if (workflow.isFinalStep(state)) {
      return true;
    }
    try {
      String command = workflow.getUpdateCommand(state);
      Logging.logMessage(Logging.LEVEL_INFO, this, "%s: executing command '%s' (%d)",
          workflowName, command, state);
      process = new ShellCommand();
      process.configure(workflow.getEnvironment(state));
      process.start(command);

      Thread.sleep(waitPeriod.getInMs());
      return step();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    } catch (Exception e) {
      process = null;
      failedState = state;
      failedExitCode = exceptionExitCode;
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "%s: exception occurred while executing command (state: %s): %s", workflowName,
          state, e.getMessage());
      return handleError(e.getMessage());
    }
  }

  /**
   * The first error records its message and switches to the strategy's error state; any later
   * error sets aborted and ends the workflow.
   */
  private boolean handleError(String message) {
    if (errorMessage != null) {
      aborted = true;
      return true;
    }
    errorMessage = "an error occurred " + workflow.describeStep(state) + ": " + message;
    state = workflow.stepAfterFailure(state);
    return runCurrentState();
  }

}
