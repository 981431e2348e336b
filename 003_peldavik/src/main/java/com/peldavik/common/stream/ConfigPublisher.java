package com.peldavik.common.stream;

import com.google.protobuf.Message;

/** Publishes the system configuration to in-process subscribers. */
public interface ConfigPublisher {

    void addSubscriber(ConfigSubscriber subscriber);

    /** A configuration message to hand to the subscribers. */
    void handleMessage(Message message);
}
