/*
 * Clock that reads the JVM's system timers directly; synced time equals local time, shutdown does
 * nothing, and setting or advancing the clock throws IllegalArgumentException.
 */
package com.peldavik.foundation;

class LocalClock implements Clock {
  
  @Override
  public void shutdown() {
  }

  @Override
  public long nanoTime() {
    return System.nanoTime();
  }

  @Override
  public long localTimeMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public long syncedTimeMillis() {
    // No remote offset is applied here.
    return localTimeMillis();
  }

  @Override
  public void setClock(long timeMs) {
    throw new IllegalArgumentException("setClock not supported for local clock");
  }

  @Override
  public void advanceClockMs(long deltaMsecs) {
    throw new IllegalArgumentException("advanceClockMs not supported for local clock");
  }
  
}
