package com.peldavik.maintenance;

/**
 * A task executor written against start/getStatus; it is run like any {@link TaskExecutor2}.
 * Implementations override either describe or getStatus.
 */
public interface RolloutTask extends TaskExecutor2 {
    void start(TaskListener listener);

    default String getStatus(boolean details) {
        return describe(details);
    }

    @Override
    default void setListener(TaskListener listener) {
        start(listener);
    }

    @Override
    default String describe(boolean showProgress) {
        return getStatus(showProgress);
    }
}
