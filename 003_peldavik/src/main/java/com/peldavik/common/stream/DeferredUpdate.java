package com.peldavik.common.stream;

/**
 * An update whose content is worked out on the stream's executor, not by the publisher: the
 * stream calls {@link #resolve()} and publishes what it returns. As an update itself it gives
 * subscribers nothing.
 */
public abstract class DeferredUpdate extends StreamUpdate {

    protected DeferredUpdate(LeaseMessageEncoder encoder) {
        super(encoder);
    }

    public abstract StreamUpdate resolve();

    @Override
    public UpdateResult evaluate(Object context) {
        return UpdateResult.NOTHING;
    }
}
