/*
 * Checks how remote values from a configuration watcher stack over a local override map and over a
 * constant's built-in value. Each case applies a series of remote maps and reads the constant
 * after each one.
 */
package com.peldavik.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Remote constant overrides apply on top of the local ones; a withdrawn remote one gives the local back. */
class RemoteConfigurationWatcherTest {

    @Test
    void remoteOverridesLocalAndFallsBackWhenWithdrawn() {
        IntegerConstant constant = new IntegerConstant("test.remoteWatcher.limit", 1);
        // The second argument is the local override map, which sets the limit to 2 over the
        // built-in 1.
        RemoteConfigurationWatcher watcher =
                new RemoteConfigurationWatcher(null, Map.of("test.remoteWatcher.limit", "2"));
        // With no remote values yet, the local 2 already replaces the built-in 1.
        watcher.apply(Map.of());
        assertEquals(2, constant.get());
        watcher.apply(Map.of("test.remoteWatcher.limit", "3"));
        assertEquals(3, constant.get());
        // An empty remote map withdraws the 3, and the local 2 comes back, not the built-in 1.
        watcher.apply(Map.of());
        assertEquals(2, constant.get());
    }

    @Test
    void withdrawnRemoteOverrideWithoutLocalGivesTheBuiltInValueBack() {
        TimeConstant constant = new TimeConstant("test.remoteWatcher.delay", 2, TimeUnit.MINUTES);
        RemoteConfigurationWatcher watcher = new RemoteConfigurationWatcher(null, Map.of());
        watcher.apply(Map.of("test.remoteWatcher.delay", "5"));
        // A remote 5 minutes reads as 300 seconds. After it is withdrawn, with no local entry, the
        // built-in 2 minutes gives 120.
        assertEquals(300, constant.getInS());
        watcher.apply(Map.of());
        assertEquals(120, constant.getInS());
    }
}
