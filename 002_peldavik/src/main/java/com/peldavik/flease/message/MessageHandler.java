package com.peldavik.flease.message;

import com.peldavik.flease.FleaseEndpoint;

/** Sends the messages of the local proposers and schedules their timer events. */
public interface MessageHandler {

    void handle(FleaseMessage message, FleaseEndpoint target);

    void scheduleRetry(FleaseMessage event, int delayMs);
}
