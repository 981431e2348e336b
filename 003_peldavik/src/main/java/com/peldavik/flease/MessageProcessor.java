package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;

/** Sends flease messages to other nodes. */
public interface MessageProcessor {

    void process(FleaseMessage message, FleaseEndpoint target);
}
