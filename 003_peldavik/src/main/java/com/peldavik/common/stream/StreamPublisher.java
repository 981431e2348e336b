package com.peldavik.common.stream;

/** Takes updates for the subscribers of a stream. */
public interface StreamPublisher {

    void publish(StreamUpdate update);
}
