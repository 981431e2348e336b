/*
 * Gives out a freshly allocated direct buffer on every request and records the caller's stack
 * trace against it. Release removes that record. areAllBuffersFreed prints every remaining record
 * to standard error as a leak and reports whether none remain. Only allocate and release
 * synchronize on the pool, and the sizing methods return fixed values without looking at the map.
 */
package com.peldavik.foundation.buffer;

import com.peldavik.foundation.logging.Logging;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * A BufferPool that simply allocates direct buffers and keeps track of them.
 * When closed, the buffer pool can be queried for any leaked buffers.
 */
public class DebugBufferPool implements BufferPool2 {
  /**
   * Holds one entry per outstanding buffer, so its size is the number of leaked buffers.
   */
  private HashMap<ReusableBuffer, StackTraceElement[]> allocationStacks = new HashMap<>();

  @Override
  public synchronized ReusableBuffer allocate(int size) {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    ReusableBuffer buffer = new ReusableBuffer(ByteBuffer.allocateDirect(size), size, this);
    allocationStacks.put(buffer, stack);
    return buffer;
  }

  @Override
  public synchronized void release(ReusableBuffer buffer) {
    // A missing entry means the buffer was never allocated here or was already released, so
    // releasing the same buffer twice throws.
    if (allocationStacks.remove(buffer) == null) {
      throw new RuntimeException("Unknown buffer freed. Double free?");
    }
  }

  @Override
  public long getPoolSizeForBufferSize(long bufferSize) {
    return 1024 * 1024;
  }

  @Override
  public boolean areAllBuffersFreed() {
    final int numBuffers = allocationStacks.size();
    if (!allocationStacks.isEmpty()) {
      Logging.flush();
      String stack = formatStackTrace( Thread.currentThread().getStackTrace());
      System.err.println("Found " + numBuffers + " leaked buffers at \n     " + stack);
    }
    int i = 0;
    Collection<StackTraceElement[]> stacks;
    // Copies the stacks under the pool's lock, so the loop below walks a snapshot rather than the
    // live map.
    synchronized (this) {
      stacks = new ArrayList<>(allocationStacks.values());
    }
    for (StackTraceElement[] stack : stacks) {
      String stackString = formatStackTrace(stack);
      System.err.println((i++) + ": buffer allocated at \n     " + stackString);
    }
    if (numBuffers != allocationStacks.size()) {
      System.err.println("ATTENTION: there seem to be deallocations going on. Is your shutdown synchronous?");
    }
    return allocationStacks.isEmpty();
  }

  private String formatStackTrace(StackTraceElement[] stack) {
    // Drops the first frame, then turns each separating comma from Arrays.toString into a new
    // indented line and cuts the leading bracket.
    String stackString = Arrays.toString(Arrays.copyOfRange(stack, 1, stack.length));
    return stackString.replace(",", "\n    ").substring(1);
  }

  @Override
  public int getFittingOrLargestBucketSize(int size) { return 4096; }

  @Override
  public void shutdown() {}
}
