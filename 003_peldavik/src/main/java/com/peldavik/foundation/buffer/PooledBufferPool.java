/*
 * Keeps buckets of reusable direct ByteBuffers by size. allocate picks the first bucket whose size
 * fits the request and pops an idle buffer from that bucket's lock-free stack, or creates one
 * through the allocation policy. release clears the buffer and pushes it back unless the bucket
 * already holds its capacity of idle buffers, in which case the buffer goes to the policy. Each
 * bucket's capacity is its stored count times a scale factor that create derives from the direct
 * memory limit. Request, create and delete counters have an extra trailing slot for requests
 * larger than every bucket, and toString prints all counters as a table.
 */
package com.peldavik.foundation.buffer;

import com.peldavik.constants.DoubleConstant;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.foundation.CpuUtils;
import com.peldavik.foundation.concurrent.LockFreeStack;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.DurationFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

public final class PooledBufferPool implements BufferPool2 {

    private static final Metric2 inUseMetric = new Metric2("/buffer_pool/byte_buffer_in_use", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of byte buffers shared by size that are currently in use");

    private static final Gauge maxSizeMetric = new Gauge("/buffers/max_size", Metrics$MetricDescription$Unit.BYTES,
            "Maximum size of the buffer pool");

    /**
     * Fraction of the direct memory limit the pool may plan to fill; computeScaleFactor multiplies
     * the limit by it before dividing by the minimum size.
     */
    private static final DoubleConstant directLimitSafetyFactor = new DoubleConstant(
            "buffers.globalDirectLimitSafetyFactor", 0.9);

    /**
     * Default buffer counts define the minimum size of the buffer cache and are scaled in the cache initialization.
     */
    public static final int[] DEFAULT_BUCKET_SIZES = new int[] { 512, 8 * 1024, 17000, 34000, 64 * 1024, 128 * 1024, 512 * 1024, 8 * 1024 * 1024, 1024 * 64 * 1024 };
    /**
     * Stored counts matched by index to DEFAULT_BUCKET_SIZES; the lookup loops take the first
     * fitting size, so the sizes are kept ascending.
     */
    public static final int[] DEFAULT_BUCKET_COUNTS = new int[] { 20000, 5000, 1000, 1000, 200, 100, 20, 180, 5 };

    private final BufferSizingPolicy allocator;
    /**
     * One stack of idle buffers per bucket, indexed like bucketSizes.
     */
    private final LockFreeStack[] freeBuffers;
    private final int[] bucketSizes;
    private final Counter2[] bucketMetrics;

    /**
     * Idle buffers per bucket, kept at or below bucketCapacities by the capped increment in
     * release and lowered in allocate when a pooled buffer is reused.
     */
    final AtomicInteger[] freeCounts;

    final LongAdder[] requestCounts;
    final LongAdder[] createCounts;
    final LongAdder[] deleteCounts;

    /**
     * Maximum idle buffers per bucket after scaling.
     */
    final int[] bucketCapacities;
    private final CappedIncrementer[] capacityIncrementers;

    private static final String POOL_LINE_FORMAT = "%9d:      poolSize = %5d (of %5d)    numRequests = %9d    creates = %9d   deletes = %9d   inUse = %9d%n";
    private static final String UNPOOLED_LINE_FORMAT = ">%8d:      unpooled                       numRequests = %9d    creates = %9d   deletes = %9d%n";

    /**
     * @param bucketSize array of buffer sizes in each pool bucket
     * @param scaleFactor multiplier on the pool sizes
     * @param storedCounts array of how many buffers are kept in the pool for each buffer size
     * @param allocator allocation policy that creates buffers
     */
    PooledBufferPool(int[] bucketSize, double scaleFactor, int[] storedCounts, BufferSizingPolicy allocator) {
        // Sizes and counts are paired by index, so both arrays need the same length.
        assert (bucketSize.length == storedCounts.length);
        this.allocator = allocator;
        bucketMetrics = new Counter2[bucketSize.length];
        for (int i = 0; i < bucketSize.length; i++) {
            bucketMetrics[i] = inUseMetric.withLabel("size=" + bucketSize[i]);
        }

        this.bucketSizes = bucketSize;

        double fullCapacity = 0;
        bucketCapacities = new int[bucketSize.length];
        for (int i = 0; i < bucketSize.length; i++) {
            // Truncated toward zero, e.g. 20000 stored with factor 1.5 gives 30000, and 5 with
            // factor 1.3 gives 6.
            bucketCapacities[i] = (int) (storedCounts[i] * scaleFactor);
            // The long cast keeps count times size out of int overflow after scaling, e.g. 40
            // buffers of 64 MiB exceed the int range.
            fullCapacity += (long) bucketCapacities[i] * bucketSize[i];
        }

        maxSizeMetric.set(fullCapacity);

        freeBuffers = new LockFreeStack[bucketSizes.length];
        freeCounts = new AtomicInteger[bucketSizes.length];
        capacityIncrementers = new CappedIncrementer[bucketSizes.length];
        for (int i = 0; i < bucketSizes.length; i++) {
            capacityIncrementers[i] = new CappedIncrementer(bucketCapacities[i]);
            freeBuffers[i] = new LockFreeStack();
            freeCounts[i] = new AtomicInteger(0);
        }

        // One extra trailing slot in each counter array collects the requests, creations and
        // deletions of unpooled buffers.
        createCounts = new LongAdder[bucketSizes.length + 1];
        requestCounts = new LongAdder[bucketSizes.length + 1];
        deleteCounts = new LongAdder[bucketSizes.length + 1];
        for (int i = 0; i < bucketSizes.length + 1; i++) {
            createCounts[i] = new LongAdder();
            requestCounts[i] = new LongAdder();
            deleteCounts[i] = new LongAdder();
        }
    }

    @Override
    public int getFittingOrLargestBucketSize(int regionSize) {
        // Returns the first bucket size that holds regionSize, e.g. 10000 gives 17000 with the
        // defaults; a request above the largest bucket gets the largest size, so 100 MiB yields 64
        // MiB, less than asked.
        for (int bufferSize : bucketSizes) {
            if (regionSize <= bufferSize) {
                return bufferSize;
            }
        }
        return bucketSizes[bucketSizes.length - 1];
    }

    @Override
    public ReusableBuffer allocate(int size) {
        try {
            for (int i = 0; i < bucketSizes.length; i++) {
                // First fitting bucket; with the defaults a 10000-byte request takes a 17000-byte
                // buffer.
                if (size <= bucketSizes[i]) {
                    // Counted as in use before the pop, and decremented again only in release.
                    bucketMetrics[i].increment();
                    ByteBuffer r = (ByteBuffer) freeBuffers[i].pop();
                    if (r == null) {
                        // Empty stack: the new buffer has the full bucket size, not the requested
                        // size, so release can later match it to this bucket by exact capacity.
                        r = allocator.allocateDirect(bucketSizes[i]);
                        createCounts[i].increment();
                    } else {
                        // The reused buffer no longer counts as idle.
                        freeCounts[i].decrementAndGet();
                    }

                    requestCounts[i].increment();
                    // release clears every buffer before pushing it, so a pooled buffer starts at
                    // position zero with its full limit.
                    assert (r.position() == 0);
                    assert (r.limit() == r.capacity());
                    assert (r.limit() == bucketSizes[i]);
                    // The wrapper gets the requested size while the backing buffer keeps the
                    // bucket size.
                    return new ReusableBuffer(r, size, this);
                }
            }

            // Larger than every bucket: with assertions enabled this fails; otherwise an
            // exact-size buffer is made and counted in the trailing slot.
            assert (false) : "Unpooled buffer allocations (" + size + "b) are not supported anymore!";
            createCounts[createCounts.length - 1].increment();
            requestCounts[requestCounts.length - 1].increment();
            ByteBuffer r = allocator.allocateDirect(size);
            return new ReusableBuffer(r, size, this);
        } catch (OutOfMemoryError e) {
            System.out.println(this.toString());
            throw e;
        }
    }

    @Override
    public void release(ReusableBuffer buffer) {
        // Only top-level buffers are accepted, not views of another buffer.
        assert (buffer.viewParent == null);
        ByteBuffer realBuffer = buffer.getParent();
        // Resets position and limit so the asserts in allocate hold when the buffer is reused.
        realBuffer.clear();

        for (int i = 0; i < bucketSizes.length; i++) {
            // Matched by exact capacity, so only buffers created for a bucket return to it.
            if (realBuffer.capacity() == bucketSizes[i]) {
                bucketMetrics[i].decrement();
                // getAndUpdate returns the count before the capped increment: below capacity means
                // a slot was taken and the buffer is pooled; at capacity, e.g. 30000 of 30000, the
                // count stays and the buffer goes back to the policy.
                if (freeCounts[i].getAndUpdate(capacityIncrementers[i]) < bucketCapacities[i]) {
                    freeBuffers[i].push(realBuffer);
                } else {
                    deleteCounts[i].increment();
                    allocator.release(realBuffer);
                }
                return;
            }
        }

        // No bucket size matches, which covers the oversized buffers made in allocate.
        deleteCounts[deleteCounts.length - 1].increment();
        allocator.release(realBuffer);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bucketSizes.length; i++) {
            // One line per bucket with idle count, capacity, request, create and delete totals and
            // the in-use counter, followed by one line for unpooled buffers.
            b.append(String.format(POOL_LINE_FORMAT, bucketSizes[i], freeCounts[i].get(),
                    bucketCapacities[i], requestCounts[i].longValue(),
                    createCounts[i].longValue(), deleteCounts[i].longValue(), bucketMetrics[i].value()));
        }
        b.append(String.format(UNPOOLED_LINE_FORMAT, bucketSizes[bucketSizes.length - 1],
                requestCounts[requestCounts.length - 1].longValue(),
                createCounts[createCounts.length - 1].longValue(),
                deleteCounts[deleteCounts.length - 1].longValue()));

        return b.toString();
    }

    @Override
    public long getPoolSizeForBufferSize(long bufferSize) {
        for (int i = 0; i < bucketSizes.length; i++) {
            if (bufferSize <= bucketSizes[i]) {
                // Maximum idle bytes of the fitting bucket, e.g. 512-byte buffers with capacity
                // 20000 give 10,240,000; sizes above every bucket return zero.
                return (long) bucketSizes[i] * bucketCapacities[i];
            }
        }

        return 0L;
    }

    @Override
    public boolean areAllBuffersFreed() {
        long o = 0;
        for (int i = 0; i < bucketMetrics.length; i++) {
            // Only bucket in-use counters are summed; unpooled buffers are not tracked here.
            o += bucketMetrics[i].value();
        }
        return o == 0;
    }

    /**
     * @return factor to be applied to storedCounts to satisfy total memory limit
     */
    static double computeScaleFactor(long totalMemory, int[] bucketSizes, int[] storedCounts) {
        long minSize = 0;
        long maxSize8 = 0;

        for (int i = 0; i < bucketSizes.length; i++) {
            // minSize is the unscaled pool footprint; maxSize8 keeps only the 8 MiB bucket's
            // share, which is used just for the log line.
            minSize += bucketSizes[i] * storedCounts[i];
            if (bucketSizes[i] == 8L * 1024 * 1024) {
                maxSize8 = bucketSizes[i] * storedCounts[i];
            }
        }

        double limit = directLimitSafetyFactor.get();
        // Example: a limit of 4,000,000,000 bytes, a factor of 0.9 and a minSize of 2,000,000,000
        // give 1.8; a result below 1 is raised to 1, so the pool never goes below the stored
        // counts.
        double factor = Math.max((totalMemory * limit) / minSize, 1.0);

        // Equal to 1.0 only when the scaled limit did not exceed minSize.
        if (factor == 1.0) {
            Logging.logMessage(Logging.LEVEL_INFO, PooledBufferPool.class,
                    "The available direct memory (%s) is smaller or to close to the minimum size (%s), please increase MAX_BUFFER_<servicetype> to not risk out-of-memory events",
                    DurationFormat.formatBytes(totalMemory), DurationFormat.formatBytes(minSize));
        }

        Logging.logMessage(Logging.LEVEL_INFO, PooledBufferPool.class,
                "Buffer pool scaled to minimum size %s (%s of 8MB buffers), maximum size %s (%s of 8MB buffers), direct memory limit %s",
                DurationFormat.formatBytes(minSize), DurationFormat.formatBytes(maxSize8), DurationFormat.formatBytes((long) (minSize * factor)),
                DurationFormat.formatBytes((long) (maxSize8 * factor)), DurationFormat.formatBytes(totalMemory));

        return factor;
    }

    static synchronized PooledBufferPool create(int[] bucketSize, int[] storedCounts,
            BufferSizingPolicy sizingPolicy) {
        // The direct memory limit reported by CpuUtils, used as totalMemory for scaling.
        long maxDirectMemory = CpuUtils.getMaxDirectSize();

        double factor = computeScaleFactor(maxDirectMemory, bucketSize, storedCounts);
        return new PooledBufferPool(bucketSize, factor, storedCounts, sizingPolicy);
    }

    static PooledBufferPool createDefault() {
        // Uses the default buckets and counts, scaled to the direct limit, with
        // DirectBufferAllocator as the policy.
        return create(DEFAULT_BUCKET_SIZES, DEFAULT_BUCKET_COUNTS, new DirectBufferAllocator());
    }

    @Override
    public void shutdown() {
        // Hands each idle buffer back to the policy; buffers still held by callers are not
        // touched.
        for (int i = 0; i < bucketSizes.length; i++) {
            ByteBuffer r = (ByteBuffer) freeBuffers[i].pop();
            while (r != null) {
                allocator.release(r);
                r = (ByteBuffer) freeBuffers[i].pop();
            }
        }
    }
}
