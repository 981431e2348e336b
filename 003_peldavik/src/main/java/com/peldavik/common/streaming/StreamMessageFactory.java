package com.peldavik.common.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.LeaseMessageEncoder;

/**
 * An encoder of a stream whose first response is made from a subscriber context by
 * {@link #createMessage}.
 *
 * @param <T> the subscriber context
 */
public abstract class StreamMessageFactory<T> extends LeaseMessageEncoder<Message, T> {

    protected StreamMessageFactory(Message defaultMessage) {
        super(defaultMessage);
    }

    public abstract Message createMessage(T context);

    @Override
    public Message toResponse(T context) {
        return createMessage(context);
    }
}
