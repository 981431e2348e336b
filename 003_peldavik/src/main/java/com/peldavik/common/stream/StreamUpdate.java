package com.peldavik.common.stream;

import com.peldavik.foundation.ErrorResponseException;

/**
 * An update published on a stream. Each subscriber gets what {@link #evaluate} makes of it for
 * that subscriber's context.
 */
public abstract class StreamUpdate {

    private final LeaseMessageEncoder encoder;

    protected StreamUpdate(LeaseMessageEncoder encoder) {
        this.encoder = encoder;
    }

    /** The encoder of the stream the update belongs to. */
    public LeaseMessageEncoder getEncoder() {
        return encoder;
    }

    /** The message for a subscriber with the given context; UpdateResult.NOTHING for none. */
    public abstract UpdateResult evaluate(Object context) throws ErrorResponseException;
}
