package com.peldavik.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.constants.IntegerConstant;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Remote constant overrides apply on top of the local ones; a withdrawn remote one gives the local back. */
class RemoteConfigurationWatcherTest {

    @Test
    void remoteOverridesLocalAndFallsBackWhenWithdrawn() {
        IntegerConstant constant = new IntegerConstant("test.remoteWatcher.limit", 1);
        RemoteConfigurationWatcher watcher =
                new RemoteConfigurationWatcher(null, Map.of("test.remoteWatcher.limit", "2"));
        watcher.apply(Map.of());
        assertEquals(2, constant.get());
        watcher.apply(Map.of("test.remoteWatcher.limit", "3"));
        assertEquals(3, constant.get());
        watcher.apply(Map.of());
        assertEquals(2, constant.get());
    }
}
