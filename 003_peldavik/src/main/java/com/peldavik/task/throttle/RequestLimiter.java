package com.peldavik.task.throttle;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.statuspage.ListSource;

/**
 * Guards requests against a shared capacity. see {@link VolumeRequestLimiter}.
 */
public interface RequestLimiter extends ListSource {

    /**
     * Returns the next request sequence number of this limiter.
     */
    long nextRequestId();

    /**
     * Implementations here either send the request at once, queue it, or throw on target
     * switching.
     */
    void admit(LimitedRequest request);

    void release(LimitedRequest request);

    void handleError(LimitedRequest request, RPC$ErrorType error);
}
