package com.peldavik.foundation;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.registry.client.RegistryConfigurationSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the constants of this process at the cluster's overrides: polls the constant overrides of
 * the registry's configuration and applies them on top of the service's local overrides. A
 * remote override that goes away gives the local override back.
 */
public final class RemoteConfigurationWatcher implements Runnable {

    private static final TimeConstant pollInterval =
            new TimeConstant("constants.remoteOverridesPollInterval", 60, TimeUnit.SECONDS);

    private final RegistryConfigurationSource source;
    private final Map<String, String> localOverrides;
    /** The overrides applied last; empty until the registry answered. */
    private Map<String, String> applied = new HashMap<>();

    RemoteConfigurationWatcher(RegistryConfigurationSource source, Map<String, String> localOverrides) {
        this.source = source;
        this.localOverrides = localOverrides == null ? new HashMap<>() : new HashMap<>(localOverrides);
    }

    /** Polls at once and then every pollInterval on a daemon thread. */
    public static RemoteConfigurationWatcher start(RegistryConfigurationSource source,
                                                   Map<String, String> localOverrides) {
        RemoteConfigurationWatcher watcher = new RemoteConfigurationWatcher(source, localOverrides);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "remote-config");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(watcher, 0, pollInterval.getInMs(), TimeUnit.MILLISECONDS);
        return watcher;
    }

    @Override
    public void run() {
        Map<String, String> remote;
        try {
            remote = source.getConstantOverrides();
        } catch (Exception e) {
            // registry not reachable yet: the next poll tries again
            Logging.logMessage(Logging.LEVEL_INFO, this, "Could not fetch the constant overrides from the registry: %s", e);
            return;
        }
        apply(remote);
    }

    /**
     * Applies local overrides, remote ones on top, where they differ from what was applied last; a
     * key no longer overridden gets its built-in value back.
     */
    synchronized void apply(Map<String, String> remote) {
        Map<String, String> merged = new HashMap<>(localOverrides);
        merged.putAll(remote);
        Map<String, String> changed = new HashMap<>();
        for (Map.Entry<String, String> e : merged.entrySet()) {
            if (!e.getValue().equals(applied.get(e.getKey()))) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        if (!changed.isEmpty()) {
            GlobalConstants.getInstance().setOverrideValues(changed);
        }
        for (String key : applied.keySet()) {
            if (!merged.containsKey(key)) {
                GlobalConstants.getInstance().removeOverrideValue(key);
            }
        }
        applied = merged;
    }
}
