package com.peldavik.foundation;

/**
 * A {@link LifecycleThread} whose run() brackets its loop with beforeRun()/afterRun() and reports
 * a crash with onCrash(); awaitStart()/awaitStop() wait for those.
 */
public class NamedThread extends LifecycleThread {

    public NamedThread(String name) {
        super(name);
    }

}
