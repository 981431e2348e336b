/*
 * Key that decides which requests share one connection. Two keys are equal only when target name,
 * priority, FIFO flag, address and encryption flag all match. Target and address must be non-null,
 * since hashing and comparison call methods on both.
 */
package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;

/**
 * common key to index (rpc target, priority, isFifo, InetSocketAddress, encrypted)
 * tuple
 */
class ConnectionKey {
    private final String target;
    private final int priority;
    private final boolean fifo;
    private final InetSocketAddress address;
    private final boolean encrypted;

    ConnectionKey(String target, int prio, boolean fifo, InetSocketAddress address, boolean encrypted) {
        this.target = target;
        this.priority = prio;
        this.fifo = fifo;
        this.address = address;
        this.encrypted = encrypted;
    }

    @Override
    public int hashCode() {
        // Multiplying the summed hashes by 8 frees the low three bits; encrypted sets bit 1 and
        // fifo sets bit 0. For example, a sum of 5, encrypted and not FIFO gives 5*8+2 = 42.
        return (target.hashCode() + priority + address.hashCode()) * 8
                + (encrypted ? 2 : 0) + (fifo ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ConnectionKey) {
            final ConnectionKey tuple = (ConnectionKey) o;
            return this.priority == tuple.priority
                    && this.fifo == tuple.fifo
                    && this.encrypted == tuple.encrypted
                    && this.target.equals(tuple.target)
                    && this.address.equals(tuple.address);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "'" + target + "(prio:"+priority + (encrypted ? ",encrypted" : "") + (fifo ? ",FIFO" : "") +")' " +
                address.toString();
    }
}
