package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.timer.MessageRouter;
import com.peldavik.foundation.TimeSync;

/**
 * Routes messages directly to cell when received.
 *
 */
class CellRouter implements MessageRouter {
    final FleaseThread flease;

    CellRouter(FleaseThread flease) {
        this.flease = flease;
    }

    @Override
    public void route(FleaseMessage event) {
        // The endpoint is overwritten with LOCAL before handling, whatever the message carried.
        assert event.getTimestamp() > 0;
        event.setEndpoint(FleaseEndpoint.LOCAL);
        flease.acceptor.processEvent(event);
    }

    @Override
    public FleaseMessage createMessage(ByteString key) {
        // The cell is looked up at the current time in microseconds before the new message is
        // created.
        return flease.cells.getAcceptorCell(key, TimeSync.getMicros()).toMessage();
    }

    /** A timer event of a cell fired: handed to the acceptor, which routes it. */
    void deliverMessage(long time, FleaseMessage message) {
        flease.acceptor.deliverMessage(time, message);
    }

    void deliverLease(ByteString value, long timestamp, Lease lease) {
        flease.acceptor.deliverLease(value, timestamp, lease);
    }

    /** A lease of a cell was acquired. */
    void notifyLease(Lease lease, long localTimeMs) {
        flease.acceptor.notifyLease(lease, localTimeMs);
    }

    /** Schedules a local event of a cell whose lease ends at leaseEndMs. */
    void scheduleEvent(FleaseMessage event, long leaseEndMs, long nowMs) {
        flease.acceptor.scheduleEvent(event, leaseEndMs, nowMs);
    }
}
