/*
 * A maintenance task that TaskManager starts once, cancels on stop and asks for its status.
 */
package com.peldavik.maintenance;

public interface Task {

    void start();

    void cancel();

    TaskContext getStatus();

    TaskExecutor2 getProgress();
}
