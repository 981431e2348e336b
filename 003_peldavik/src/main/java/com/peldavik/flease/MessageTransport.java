package com.peldavik.flease;

import com.peldavik.flease.message.FleaseMessage;

/** The network transport of a flease instance: sends a message to another node. */
public interface MessageTransport extends MessageProcessor {

    void send(FleaseMessage message, FleaseEndpoint target);

    @Override
    default void process(FleaseMessage message, FleaseEndpoint target) {
        send(message, target);
    }
}
