package com.peldavik.rdma;

import com.peldavik.foundation.buffer.BufferPool2;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The direct buffers RDMA messages are sent from and received into. Buffers the native side
 * filled are wrapped in place; freeing them gives them back.
 */
public final class NativeRdmaBufferPool implements BufferPool2 {
  private static final NativeRdmaBufferPool INSTANCE = new NativeRdmaBufferPool();

  private final AtomicLong outstanding = new AtomicLong();

  private NativeRdmaBufferPool() {
  }

  public static NativeRdmaBufferPool getInstance() {
    return INSTANCE;
  }

  /** The bytes [position, limit) of a buffer the native side filled. */
  public ReusableBuffer wrapBuffer(ByteBuffer buffer, int position, int limit) {
    ByteBuffer window = buffer.duplicate();
    window.limit(limit).position(position);
    outstanding.incrementAndGet();
    return new ReusableBuffer(window.slice(), limit - position, this);
  }

  @Override
  public ReusableBuffer allocate(int size) {
    outstanding.incrementAndGet();
    return new ReusableBuffer(ByteBuffer.allocateDirect(size), size, this);
  }

  @Override
  public void release(ReusableBuffer buffer) {
    outstanding.decrementAndGet();
  }

  @Override
  public long getPoolSizeForBufferSize(long bufferSize) {
    return 0;
  }

  @Override
  public int getFittingOrLargestBucketSize(int regionSize) {
    return regionSize;
  }

  @Override
  public boolean areAllBuffersFreed() {
    return outstanding.get() == 0;
  }

  @Override
  public void shutdown() {
  }
}
