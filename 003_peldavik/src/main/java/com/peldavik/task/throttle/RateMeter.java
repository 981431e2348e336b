package com.peldavik.task.throttle;

import com.peldavik.foundation.TimeSync;
import com.peldavik.util.DurationFormat;

/**
 * Counts events in the current and the previous time window, mainly to show
 * rates on the status page. A new window starts whenever an event is
 * recorded after the clock advanced.
 */
public class RateMeter {
    /**
     * Times are in milliseconds from TimeSync.
     */
    private volatile RateWindow current = new RateWindow(TimeSync.getMillisFromMicros());
    private volatile RateWindow previous;

    public void recordRequest() {
        long now = TimeSync.getMillisFromMicros();
        // A new window starts as soon as the clock moved by one millisecond, so a window spans
        // only the events recorded in the same millisecond.
        if (current.startTime < now) {
            rotateWindow(now);
        }

        current.count++;
    }

    /**
     * @return a human readable rate estimation over both windows. Appends a
     * suffix with the measured time span if it is 3 or longer.
     */
    public String describeRate() {
        // The timespan is at least 1, because a previous window always started before the current
        // one, and without one the start is moved back by 1.
        long timespan = TimeSync.getMillisFromMicros() - (previous == null ? current.startTime-1: previous.startTime);
        double measuredCount = (double) current.count + (previous == null ? 0.0 : (double) previous.count);

        // Example: a previous window started at 1,000 with 4 events and the current one has 2,
        // read at 1,010: 6 / 10 gives "0.60/s" plus the suffix, since the span 10 is at least 3.
        return String.format("%.2f/s", measuredCount / timespan)
                + (timespan < 3 ? "" : " (no response for " + DurationFormat.formatDuration(timespan) + ")");
    }

    private void rotateWindow(long now) {
        RateWindow old = this.current;
        this.current = new RateWindow(now);
        // Only two windows are kept; older counts are dropped on each rotation.
        this.previous = old;
    }

    @Override
    public String toString() {
        return describeRate();
    }
}
