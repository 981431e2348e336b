/*
 * Millisecond time reading that TimeSync hands to RemoteClockSync for syncing.
 */
package com.peldavik.foundation;

public interface TimeSource {
    long getTimeMillis();
}
