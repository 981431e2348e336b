/*
 * Collects a known number of asynchronous DeviceInfo results into one list and hands the list to
 * the wrapped callback once the last result arrives. Null results count toward the total but are
 * not added to the list.
 */
package com.peldavik.d.registry;

import com.google.common.collect.Lists;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.List;

class DeviceCollector extends ResultHandler<DeviceInfo, Void> {
    private final ResultHandler callback;
    private final List<DeviceInfo> collected;

    /**
     * The number of results still expected. It must start at the exact number of onResult calls,
     * because only the call that brings it to zero fires the callback.
     */
    private int pending;

    DeviceCollector(int pending, ResultHandler callback) {
        this.pending = pending;
        this.callback = callback;
        collected = Lists.newArrayList();
    }

    @Override
    public synchronized void onResult(DeviceInfo result) {
        if (result != null) collected.add(result);
        if (--pending == 0) {
            callback.succeed(collected);
        }
    }

    @Override
    public void onError(Void f) {
        assert false : "This block should be unreachable.";
    }
}
