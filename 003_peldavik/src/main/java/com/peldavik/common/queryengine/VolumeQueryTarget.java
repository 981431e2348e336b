package com.peldavik.common.queryengine;

/**
 * One volume's share of a query, run on the service it is handed to.
 */
interface VolumeQueryTarget {
    /** Runs the query on the given service */
    void startQuery(final String serviceUuid);

    /** Returns the uuid of the queried volume. */
    String getVolumeUuid();
}
