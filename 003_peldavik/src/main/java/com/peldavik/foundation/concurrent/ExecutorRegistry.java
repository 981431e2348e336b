/*
 * Keeps a static map from executor name to the executors registered under that name, sorted by
 * name and guarded by the class lock. Several executors may share a name, and a name is removed
 * once its last executor is unregistered.
 */
package com.peldavik.foundation.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Process-wide list of running executors by name, for the status pages.
 */
public final class ExecutorRegistry {

    private static final Map<String, Collection<ManagedExecutor>> EXECUTORS = new TreeMap<>();

    private ExecutorRegistry() {
    }

    public static synchronized void register(String name, ManagedExecutor executor) {
        EXECUTORS.computeIfAbsent(name, k -> new ArrayList<>()).add(executor);
    }

    public static synchronized void unregister(String name, ManagedExecutor executor) {
        Collection<ManagedExecutor> executors = EXECUTORS.get(name);
        if (executors != null) {
            // Removes only the first equal entry, so an executor registered twice must be
            // unregistered twice.
            executors.remove(executor);
            if (executors.isEmpty()) {
                EXECUTORS.remove(name);
            }
        }
    }

    /** A snapshot of the registered executors by name. */
    public static synchronized Set<Map.Entry<String, Collection<ManagedExecutor>>> getExecutors() {
        // Copies the map and each list, so callers can iterate the snapshot while other threads
        // register or unregister.
        Map<String, Collection<ManagedExecutor>> copy = new TreeMap<>();
        for (Map.Entry<String, Collection<ManagedExecutor>> e : EXECUTORS.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy.entrySet();
    }
}
