package com.peldavik.common.stream;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;

/**
 * Builds the messages of one stream: the first response a new subscriber gets
 * ({@link #buildResponse}) and updates that carry the same message to every subscriber
 * ({@link #encode}).
 *
 * @param <M> the stream's response message
 * @param <C> the subscriber context
 */
public abstract class LeaseMessageEncoder<M extends Message, C> {

    private final M message;

    protected LeaseMessageEncoder(M message) {
        this.message = message;
    }

    /** The message this encoder was made with (an empty response of the stream). */
    public M getMessage() {
        return message;
    }

    /** The first response for a new subscriber. */
    @SuppressWarnings("unchecked")
    public Message buildResponse(Object context) throws ErrorResponseException {
        return toResponse((C) context);
    }

    /** The first response for a subscriber context; the encoder's message unless overridden. */
    public M toResponse(C context) {
        return message;
    }

    /** An update that sends the given message to every subscriber. */
    public StreamUpdate encode(final Message update) {
        return new StreamUpdate(this) {
            @Override
            public UpdateResult evaluate(Object context) {
                return new UpdateResult(update);
            }
        };
    }
}
