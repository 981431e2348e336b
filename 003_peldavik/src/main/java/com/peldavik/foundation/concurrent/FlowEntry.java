package com.peldavik.foundation.concurrent;

/**
 * Entry for the flow queue. It tracks the finish time of the element and the
 * token that is enqueued.
 */
class FlowEntry {
    Object token;
    long cost;
    long finishTime;

    FlowEntry(Object token, long cost, long finishTime) {
        this.token = token;
        this.cost = cost;
        this.finishTime = finishTime;
    }

    /**
     * The difference is computed in double so the subtraction itself cannot overflow. A gap beyond
     * Long.MAX_VALUE counts as finishing first.
     */
    boolean finishesBefore(long maxFinished) {
        // a difference beyond the long range means the values have overflowed
        if ((double) finishTime  - maxFinished > Long.MAX_VALUE) {
            return true;
        }
        return finishTime < maxFinished;
    }

    @Override
    public String toString() {
        return token.toString() + "[" + cost + "/" + finishTime + "]";
    }
}
