package com.peldavik.foundation;

/**
 * Time source abstraction. Synced time may differ from local time by an offset to a reference
 * clock.
 */
interface Clock {
  
  public void shutdown();
  
  /** Gets system nanoTime. */
  long nanoTime();

  /** Gets system time. */
  long currentTimeMillis();

  long syncedTimeMillis();
  
  /** Sets the local clock to a specific time */
  void setClock(long timeMs);

  /** Advances the local clock by deltaMsecs */
  void advanceClockMs(long deltaMsecs);
 
}
