package com.peldavik.foundation.testing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named points in the service code where a test can inject behaviour (a delay, an exception).
 * Without an installed hook, trigger does nothing.
 */
public final class TestHooks {

    private static final Map<String, Runnable> HOOKS = new ConcurrentHashMap<>();

    private TestHooks() {
    }

    public static void trigger(String point) {
        Runnable hook = HOOKS.get(point);
        if (hook != null) {
            hook.run();
        }
    }

    public static void install(String point, Runnable hook) {
        HOOKS.put(point, hook);
    }

    public static void clear() {
        HOOKS.clear();
    }
}
