/*
 * Interface for a pool that hands out ReusableBuffer objects by size, takes them back, and answers
 * sizing and shutdown queries.
 */
package com.peldavik.foundation.buffer;

public interface BufferPool2 {

    ReusableBuffer allocate(int size);

    void release(ReusableBuffer buffer);

    long getPoolSizeForBufferSize(long bufferSize);

    int getFittingOrLargestBucketSize(int regionSize);
    
    boolean areAllBuffersFreed();
    
    void shutdown();
}
