/*
 * Message handler that runs each message through the given MessageProcessor while timing it with
 * the metric timer, and turns retry requests into callbacks on the CallbackScheduler keyed by this
 * processor's device name. FleaseThread builds one with a ThreadCellResolver, whose lookup always
 * yields that thread's acceptor.
 */
package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.message.MessageHandler;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.instrumentation.metrics.ThreadLock;

/**
 * Processes messages and schedules retries through the callback scheduler.
 *
 */
class CellProcessor implements MessageHandler {
    final FleaseThread flease;
    /** Records the duration of message processing.*/
    final MetricTimer monitor;
    final MessageProcessor processor;
    final CallbackScheduler resolver;
    final String deviceName;

    CellProcessor(FleaseThread flease, MetricTimer monitor,
            MessageProcessor processor, CallbackScheduler resolver, String deviceName) {
        this.flease = flease;
        this.monitor = monitor;
        this.processor = processor;
        this.resolver = resolver;
        this.deviceName = deviceName;
    }

    @Override
    public void handle(FleaseMessage event, FleaseEndpoint endpoint) {
        assert event.getTimestamp() > 0;
        ThreadLock watch = monitor.start();
        try {
            processor.process(event, endpoint);
        } finally {
            watch.stop();
        }
        
    }

    @Override
    public void scheduleRetry(FleaseMessage event, int interval) {
        resolver.scheduleCallback(deviceName, interval, event);
    }
}
