/*
 * Allocation policy that creates plain direct ByteBuffers and, on release, only adds the released
 * capacity to a byte counter.
 */
package com.peldavik.foundation.buffer;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.nio.ByteBuffer;

public class DirectBufferAllocator implements BufferSizingPolicy {

    private static final Counter2 freeBytesMetric = new Counter2("/buffer_pool/direct_byte_buffer_free",
            Metrics$MetricDescription$Unit.BYTES, "Aggregated number of byte buffer bytes that are reclaimed by the JVM eventually");

    @Override
    public ByteBuffer allocateDirect(int capacity) {
        return ByteBuffer.allocateDirect(capacity);
    }

    @Override
    public void release(ByteBuffer r) {
        // Nothing is freed here; the direct memory comes back once the garbage collector reclaims
        // the unreferenced buffer.
        freeBytesMetric.add(r.capacity());
    }

}
