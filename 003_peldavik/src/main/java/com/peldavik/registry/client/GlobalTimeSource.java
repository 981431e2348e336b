/*
 * Supplies the current time in milliseconds by asking the registry's time service over RPC on
 * every call. Nothing is cached, so each reading costs one round trip and reflects the registry's
 * clock rather than the local one.
 */
package com.peldavik.registry.client;

import com.peldavik.foundation.TimeSource;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.proto.TIMESOURCE$GetGlobalTimeRequest;
import com.peldavik.proto.TIMESOURCEServiceClient;

/**
 * The global time source gets the current time from the registry.
 */
public class GlobalTimeSource implements TimeSource {
    private TIMESOURCEServiceClient client;

    public GlobalTimeSource(TIMESOURCEServiceClient client) {
        this.client = client;
    }

    @Override
    public long getTimeMillis() {
        // Try-with-resources closes the entered scope whether the RPC returns or throws.
        try (ContextScope s = ExecutionContext.enter(3)) {
            TIMESOURCE$GetGlobalTimeRequest request =
                    TIMESOURCE$GetGlobalTimeRequest.newBuilder().build();
            return client.getGlobalTime(request).getTimeInMilliseconds();
        }
    }
}
