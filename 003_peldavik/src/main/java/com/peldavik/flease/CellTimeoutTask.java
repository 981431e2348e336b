/*
 * Timer wheel entry created by FleaseThread.scheduleRetry: when it fires, it looks up the proposer
 * of the message's cell, stamps the fire time on the message and hands both to the device handler.
 * A message for an unknown cell is dropped, and the drop is logged only when tracing is enabled.
 */
package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.proposer.Proposer;
import com.peldavik.foundation.concurrent.Timer;
import com.peldavik.foundation.logging.Logging;

/**
 * Timer wheel callback that hands a timed out message to the proposer of its cell.
 *
 */
class CellTimeoutTask extends Timer {
    final FleaseThread flease;
    final FleaseMessage timer;

    CellTimeoutTask(FleaseThread flease, FleaseMessage timer) {
      this.flease = flease;
      this.timer = timer;
    }

    @Override
    public void onFire(long now) {
        // Any exception is logged instead of thrown, so a failing message does not propagate out
        // of onFire into the timer wheel.
        try {
            Proposer proposer =
                  flease.cells.getProposer(timer.getCellId());
            if (proposer == null) {
                // the cell is unknown, drop the message
                if (FleaseConfig.isTraceEnabled()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                       "P drop message for unknown cellId %s from %s",
                                       timer.getCellId().toStringUtf8(), timer.getSender());
                }
                return;
            } 

            timer.setFiredAt(now);
            flease.deviceHandler.deliver(proposer, timer);
        } catch (Exception e) {
            Logging.logError(this, "Exception while processing timer", e);
        }
    }
}
