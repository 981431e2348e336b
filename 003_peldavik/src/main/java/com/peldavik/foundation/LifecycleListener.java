package com.peldavik.foundation;

/** Told when a {@link LifecycleThread} has started, has stopped, or has crashed. */
public interface LifecycleListener {
    void onStartup();

    void onShutdown();

    void onError(Throwable t);
}
