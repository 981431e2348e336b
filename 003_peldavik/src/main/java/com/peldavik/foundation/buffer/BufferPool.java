package com.peldavik.foundation.buffer;

import com.peldavik.bridge.Bridge;
import com.peldavik.bridge.DeviceConfig;
import com.peldavik.foundation.logging.Logging;

import java.util.Collection;
import java.util.Iterator;

/**
 * A buffer pool that supports buffer allocation and free.
 */
public final class BufferPool {

    private BufferPool() {
    }

    /** The active buffer pool implementation, or null if not configured. */
    private volatile static BufferPool2 backend = null;

    /**
     * Returns the pool implementation or creates a default one.
     * @return a buffer pool object
     */
    private static BufferPool2 getBackend() {
        // Any accessor using this creates the default pool when none is set. After that the
        // configure methods trip their backend == null assertion.
        if (backend == null) {
            synchronized (BufferPool.class) {
                if (backend == null) {
                    backend = PooledBufferPool.createDefault();
                }
            }
        }
        return backend;
    }

    /** Configures the default pool with a single buffer in bucket 7. */
    public static void configureForBasicRpc() {
        assert (backend == null);
        assert (PooledBufferPool.DEFAULT_BUCKET_COUNTS.length == 9);
        // This writes into the shared DEFAULT_BUCKET_COUNTS array, so later pools built from the
        // defaults also get count 1 in bucket 7.
        PooledBufferPool.DEFAULT_BUCKET_COUNTS[7] = 1;


        backend = PooledBufferPool.create(PooledBufferPool.DEFAULT_BUCKET_SIZES,
                PooledBufferPool.DEFAULT_BUCKET_COUNTS, new DirectBufferAllocator());
    }

    /**
     * Activate the buffer pool with the default bucket sizes and counts.
     */
    public static void configure() {
        configure(PooledBufferPool.DEFAULT_BUCKET_SIZES, PooledBufferPool.DEFAULT_BUCKET_COUNTS);
    }

    /**
     * Configures the buffer pool to use the given buckets.
     *
     * @param bucketSizes the bucket sizes
     * @param bucketCounts the bucket counts
     */
    public static void configure(int[] bucketSizes, int[] bucketCounts) {
        configure(bucketSizes, bucketCounts, new DirectBufferAllocator());
    }

    public static void configure(int[] bucketSizes, int[] bucketCounts, BufferSizingPolicy sizingPolicy) {
        // Must run before any accessor has created the default pool. With assertions off, an
        // existing pool is replaced without shutdown.
        assert (backend == null);

        backend = PooledBufferPool.create(bucketSizes, bucketCounts, sizingPolicy);
    }

    
    /**
     * Set by the first initializeBridge and cleared by shutdownBridge, so the bridge pool can be
     * set up again after a shutdown.
     */
    static boolean isInitialized = false;

    /**
     * Initializes the device buffer pool for communication with the bridge. Only the first call has an effect.
     *
     * @param deviceConfig the device configuration for talking to the bridge
     */
    public static void initializeBridge(DeviceConfig deviceConfig) {
        if (isInitialized) {
            Logging.logMessage(Logging.LEVEL_WARN, BufferPool.class, "BufferPool was already initialized");
            return;
        }
        isInitialized = true;

        Bridge.initializeBufferPool(
                deviceConfig.getEnabled(),
                deviceConfig.getDeviceName(),
                deviceConfig.getPort(),
                deviceConfig.getSecondaryPort(),
                deviceConfig.isSecure());
    }

    public static void initializeBridge() {
        initializeBridge(new DeviceConfig());
    }

    public static void shutdownBridge() {
        assert (isInitialized);

        // The Java-side pool is unconfigured before the bridge pool is shut down.
        if (backend != null) {
            unconfigure();
        }
        isInitialized = false;
        Bridge.shutdownBufferPool();
    }

    /** Activate a pool implementation for unit testing. */
    public static void configureForTesting() {
        // Replaces any current pool without shutting it down.
        backend = new DebugBufferPool();
    }

    /** Shuts down the pool implementation and leaves the buffer pool unconfigured. */
    public static void unconfigure() {
        // Requires a configured pool; with none set, backend is null and this throws
        // NullPointerException. Unfreed buffers are only logged.
        if (!backend.areAllBuffersFreed()) {
            Logging.logMessage(Logging.LEVEL_WARN, backend, "Not all buffers were freed on BufferPool unconfigure.");
        }

        backend.shutdown();
        backend = null;
    }


    public static String getStatus() {
        return getBackend().toString();
    }

    /**
     * Allocates a buffer from the buffer pool. The buffer must be
     * freed with {@link #free(ReusableBuffer)}.
     *
     * @param bufferSize the capacity of the buffer to allocate
     * @return a buffer
     */
    public static ReusableBuffer allocate(int bufferSize) {
        ReusableBuffer buffer = getBackend().allocate(bufferSize);
        assert (buffer.refCount.get() == 1) : "newly allocated buffer has invalid reference count: " + buffer.refCount.get();
        assert (buffer != null);
        return buffer;
    }

    public static ReusableBuffer allocateFromPool(int bufferSize, BufferPool2 pool) {
        ReusableBuffer buffer = pool.allocate(bufferSize);
        assert (buffer.refCount.get() == 1) : "newly allocated buffer has invalid reference count: " + buffer.refCount.get();
        assert (buffer != null);
        // The buffer must belong to the pool it was taken from.
        assert (buffer.getBufferPool() == pool);
        return buffer;
    }


    /**
     * Frees the buffer, if it is not null.
     * <p>
     * <strong>Always call this method after you finished working with the buffer!</strong>
     *
     * @param buffer the buffer to free, may be null
     */
    public static void free(ReusableBuffer buffer) {
        if (buffer != null) {
            buffer.freeBuffer();
        }
    }

    /** Frees all ReusableBuffers in the given collection. */
    public static void free(Collection buffers) {
        Iterator it = buffers.iterator();
        while (it.hasNext()) {
            ReusableBuffer buffer = (ReusableBuffer)it.next();
            free(buffer);
        }
    }

    public static long getPoolSizeForBufferSize(long bufferSize) {
        return getBackend().getPoolSizeForBufferSize(bufferSize);
    }

    /** Returns the fitting bucket size for the given size, or the largest bucket size. */
    public static int getFittingOrLargestBucketSize(int bufferSize) {
        return getBackend().getFittingOrLargestBucketSize(bufferSize);
    }

    public static boolean areAllBuffersFreed() {
        return getBackend().areAllBuffersFreed();
    }

    public static BufferPool2 getImplementation() {
        // Unlike the other accessors, returns null when no pool is configured instead of creating
        // the default one.
        return backend;
    }
}
