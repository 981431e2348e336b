package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.foundation.concurrent.TimerWheel;

/**
 * Schedules tasks associated with a specific flease cell.<br />
 * <p>
 * Provides package visible methods to schedule messages or
 * a lease callback received from the acquire call.
 */
abstract class CallbackScheduler {
    private final TimerWheel cellStore;

    CallbackScheduler(TimerWheel cellStore) {
        super();
        this.cellStore = cellStore;
    }

    /**
     * Return the {@link CellRouter} for the given key.
     */
    abstract CellRouter lookup(String key);

    /**
     * Schedule a message, ensuring deliver back to the correct cell.
     * 
     * @param key the flease cell key
     */
    void scheduleCallback(String key, int timeoutMs, FleaseMessage msg) {
        // The message is flagged as scheduled before it is handed to the timer wheel. The flag is
        // therefore set by the time the task can fire.
        msg.markScheduled();
        assert msg.isScheduled() : msg;
        // The task carries the key, not the cell. The cell is looked up again when the timer
        // fires, because it may have been closed or replaced in the meantime.
        cellStore.schedule(timeoutMs, new AcceptTask(this, key, msg));
    }

    /**
     * Schedule a lease callback, ensuring deliver back to the correct cell.
     * 
     * @param key the flease cell key
     */
    void scheduleLeaseCallback(String key, int timeoutMs, ByteString value,
            long timestamp, Lease lease) {
        // As with messages, only the key is captured, and routing happens at fire time.
        cellStore.schedule(timeoutMs,
                new LeaseAcceptTask(this, key, value, timestamp, lease));
    }

}
