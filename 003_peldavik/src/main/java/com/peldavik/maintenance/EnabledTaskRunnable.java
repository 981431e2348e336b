/*
 * Runs the wrapped command only if its task id is still enabled in the owning TaskExecutor at run
 * time, so disabling after submission skips it.
 */
package com.peldavik.maintenance;

class EnabledTaskRunnable implements Runnable {

    final TaskExecutor owner;
    final String taskId;
    final Runnable command;

    EnabledTaskRunnable(TaskExecutor owner, String taskId, Runnable command) {
        this.owner = owner;
        this.taskId = taskId;
        this.command = command;
    }

    @Override
    public void run() {
        if (owner.isEnabled(taskId)) {
            command.run();
        }
    }
}
