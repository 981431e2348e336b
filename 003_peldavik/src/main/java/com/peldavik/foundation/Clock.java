package com.peldavik.foundation;

/**
 * Time source abstraction. Synced time may differ from local time by an offset to a reference
 * clock.
 */
public interface Clock {

  /** The service clock in milliseconds, see {@link TimeSync#getMillis()}. */
  static long now() {
    return TimeSync.getMillis();
  }

  static long nowMillis() {
    return now();
  }

  static long currentTimeMillis() {
    return now();
  }

  static long currentTimeMs() {
    return now();
  }

  static long getMillis() {
    return now();
  }

  static long currentTimeSeconds() {
    return now() / 1000;
  }

  
  public void shutdown();
  
  /** Gets system nanoTime. */
  long nanoTime();

  /** Gets the local system time. */
  long localTimeMillis();

  long syncedTimeMillis();
  
  /** Sets the local clock to a specific time */
  void setClock(long timeMs);

  /** Advances the local clock by deltaMsecs */
  void advanceClockMs(long deltaMsecs);
 
}
