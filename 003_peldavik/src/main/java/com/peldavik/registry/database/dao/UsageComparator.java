/*
 * Orders top-consumer entries by ascending usage. Long.compare avoids the overflow that
 * subtracting longs could cause. For example, usage 5 against 9 gives a negative result.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$Consumer;

import java.util.Comparator;

class UsageComparator implements Comparator {
    /**
     * Stateless, so one shared instance is enough.
     */
    static final Comparator INSTANCE = new UsageComparator();

    public int compareUsage(ACCOUNTING$GetTopConsumerResponse$Consumer left,
           ACCOUNTING$GetTopConsumerResponse$Consumer right) {
        return Long.compare(left.getUsage(), right.getUsage());
    }
    @Override
    public int compare(Object left, Object right) { return this.compareUsage((ACCOUNTING$GetTopConsumerResponse$Consumer) left, (ACCOUNTING$GetTopConsumerResponse$Consumer) right); }
}
