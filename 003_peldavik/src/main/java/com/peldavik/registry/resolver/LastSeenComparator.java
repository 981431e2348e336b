/*
 * Orders service descriptions by last-seen timestamp in ascending order, so earlier sightings come
 * first. A description without a timestamp is treated as Long.MAX_VALUE, so it sorts no earlier
 * than any timestamped one.
 */
package com.peldavik.registry.resolver;

import com.peldavik.proto.DIRREGISTRY$ServiceDescription;

import java.util.Comparator;

class LastSeenComparator implements Comparator {
    public int compareLastSeen(DIRREGISTRY$ServiceDescription left,
                                DIRREGISTRY$ServiceDescription right) {
        long leftSeen = left.hasLastSeenTimestampMs() ?
            left.getLastSeenTimestampMs() : Long.MAX_VALUE;
        long rightSeen = right.hasLastSeenTimestampMs() ?
            right.getLastSeenTimestampMs() : Long.MAX_VALUE;
        return Long.compare(leftSeen, rightSeen);
    }

    @Override public int 
    compare(Object left, Object right) {
        // Both arguments are cast unchecked, so sorting a list that holds anything other than
        // service descriptions throws ClassCastException.
        return compareLastSeen((DIRREGISTRY$ServiceDescription)left, 
                               (DIRREGISTRY$ServiceDescription)right);
    }
}
