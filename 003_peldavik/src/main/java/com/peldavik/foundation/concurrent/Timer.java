package com.peldavik.foundation.concurrent;

public abstract class Timer {
    /**
     * Set by Wheel.insert to the part of the timeout left within the chosen slot; overflow timers
     * are reinserted with it.
     */
    private int remaining;

    /**
     * Called by the TimerWheel when the timer fires, outside of the wheel's lock.
     *
     * @param currentTimeMillis The time the wheel was advanced to, in milliseconds.
     **/
    public abstract void onFire(long currentTimeMillis);

    void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    int getRemaining() {
        return remaining;
    }

    @Override
    public String toString() {
        return "Timer { remaining=" + remaining + "}";
    }
}
