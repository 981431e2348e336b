/*
 * Hands out consecutive version numbers for one replica. Numbering starts at the product of the
 * factory's stride and this counter's stride, and fails once Integer.MAX_VALUE is reached.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication2.Countable;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import lombok.SneakyThrows;

/**
 * Generates fast write versions for a single replica.
 * Fails once the upper limit is reached.
 */
class FastWriteVersionCounter implements Countable {

    final FastWriteVersionFactory factory;
    final long stride;

    private long nextVersion;

    FastWriteVersionCounter(FastWriteVersionFactory factory, long stride) {
        this.factory = factory;
        this.stride = stride;
        this.nextVersion = factory.stride * stride;
    }

    @Override
    @SneakyThrows
    public long getCount() {
        if (nextVersion < Integer.MAX_VALUE) {
            // Post-increment: with factory stride 4 and stride 100, the calls return 400, 401,
            // 402. The last value handed out is Integer.MAX_VALUE - 1; the next call throws.
            return nextVersion++;
        }
        throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                "Initial fast write version could not be created.");
    }
}
