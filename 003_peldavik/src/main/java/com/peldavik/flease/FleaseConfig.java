package com.peldavik.flease;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.logging.Logging;

/**
 * This class calculates all necessary timeouts from only 3 base parameters.
 */
public class FleaseConfig {

    /**
     * Default 4. A 15000 ms lease then gives a 60000 ms cell timeout.
     */
    private final static IntegerConstant CELL_TIMEOUT_MULTIPLIER =
            new IntegerConstant("flease.acceptor.cellTimeoutMultiplier", 4);

    private final int    maxLeaseTimeoutMs; 
    private final int    maxDriftMs;
    private final int    messageTimeoutMs;

    // calculated
    private final int    twiceMessageTimeoutMs;

    private final int    cellTimeoutMs;
    private final int    totalDelayMs;
    private final int    ownerHash;
    private final FleaseEndpoint endpoint;
    private final String owner;
    private final int concurrency;
    private final boolean retryEnabled;
    private final int retryCount;
    private final String label;
    
    /**
     * Create the config with retries on fresh connections enabled
     * and a retry count of 0.
     * 
     * @param leaseDuration the complete time a lease is valid 
     * @param maxDrift the maximum time drift between nodes
     * @param messageTimeout the timeout for a message being processed
     */
    public FleaseConfig(int leaseDuration,
            int maxDrift,
            int messageTimeout, FleaseEndpoint localEndpoint, String owner, int concurrency) {
        // Retries on fresh connections are on, with a retry count of 0.
        this(leaseDuration, maxDrift, messageTimeout, localEndpoint, owner, concurrency, true, 0);
    }
    
    /**
     * Leaves label empty.
     */
    public FleaseConfig(int leaseDuration, int clockSkew, int messageTimeout,
            FleaseEndpoint localEndpoint, String owner, int concurrency,
            boolean retryFreshConnection, int retries) {
        // The label defaults to the empty string, and clockSkew becomes the maximum drift.
        this(leaseDuration, clockSkew, messageTimeout, localEndpoint, owner, concurrency, retryFreshConnection, retries, "");
    }

    /**
     * This constructor must ensure that the provided values result
     * in a stable configuration.<br />
     * 
     * @param leaseDuration the complete time a lease is valid 
     * @param maxDrift the maximum time drift between nodes
     * @param messageTimeout the timeout for a message being processed
     * @param localEndpoint the local endpoint
     * @param owner the name of the owner of the lease
     * @param retryFreshConnection whether retries on fresh connections are enabled
     * @param maxMessageRetryCount the retry count
     * @param label default label for flease cells configured by this object
     */
    public FleaseConfig(int leaseDuration, int maxDrift, int messageTimeout,
            FleaseEndpoint localEndpoint, String owner, int concurrency,
            boolean retryFreshConnection, int maxMessageRetryCount, String label) {
        this.maxLeaseTimeoutMs = leaseDuration;
        this.maxDriftMs = maxDrift;
        this.messageTimeoutMs = messageTimeout;
        // Computed in int arithmetic. A lease duration above Integer.MAX_VALUE divided by the
        // multiplier wraps around.
        cellTimeoutMs = this.maxLeaseTimeoutMs * CELL_TIMEOUT_MULTIPLIER.get();
        // Must be set before checkConsistency(), which reads it.
        twiceMessageTimeoutMs = messageTimeout * 2;
        // Example: a lease of 15000, a drift of 500 and a message timeout of 1000 give 15000 +
        // 1000 + 1000 = 17000.
        totalDelayMs = this.maxLeaseTimeoutMs + maxDrift * 2 + messageTimeout;
        this.endpoint = localEndpoint;
        // A null owner throws NullPointerException here, before any consistency check.
        this.ownerHash = owner.hashCode();
        // Runs before the remaining fields are set. A rejected configuration therefore never
        // finishes construction.
        checkConsistency();
        this.owner = owner;
        this.concurrency = concurrency;
        this.retryEnabled = retryFreshConnection;
        this.retryCount = maxMessageRetryCount;
        this.label = label;
    }

    private void checkConsistency() {
        // Example: a drift of 500 requires a lease of at least 1000.
        if (maxLeaseTimeoutMs < maxDriftMs * 2) {
            throw new IllegalArgumentException(
                    "maxLeaseTimeoutMs must be at least twice as long as dMaxMs "
                            + "but should be much bigger");
        }
        // Example: a drift of 500 and a message timeout of 1000 require a lease of at least 1000 +
        // 4000 = 5000. With non-negative timeouts this check is at least as strict as the first
        // one.
        if (maxLeaseTimeoutMs < maxDriftMs * 2 + twiceMessageTimeoutMs * 2) {
            throw new IllegalArgumentException(
                    "maxLeaseTimeoutMs must be at least as long as "
                    + "dMaxMs*2+4*messageTimeout but should be much bigger");
        }
    }

    /**
     * Return the maximum lease timeout.
     */
    public int getMaxLeaseTimeoutMs() {
        return maxLeaseTimeoutMs;
    }

    /**
     * Return the maximum clock skew tolerated between nodes.
     */
    public int getMaxDriftMs() {
        return maxDriftMs;
    }

    /**
     * Return the message timeout.
     */
    public int getMessageTimeoutMs() {
        return messageTimeoutMs;
    }

    /**
     * Return the cell timeout, the maximum lease timeout multiplied
     * by the configured cell timeout multiplier.
     */
    public int getCellTimeoutMs() {
        return cellTimeoutMs;
    }

    /**
     * Return the maximum lease timeout plus twice the maximum drift
     * plus the message timeout.
     */
    public int getTotalDelayMs() {
        return totalDelayMs;
    }

    /**
     * Return the hash of the owner ID.
     */
    public int getOwnerHash() {
        return ownerHash;
    }

    /**
     * Return an endpoint to contact this node.
     */
    FleaseEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Return twice the message timeout.
     */
    public int getTwiceMessageTimeoutMs() {
        return twiceMessageTimeoutMs;
    }
    
    /**
     * Return whether retries on fresh connections are enabled.
     */
    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * Return the number of retries per message send operation.
     */
    int getRetryCount() {
        return this.retryCount;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }
    
    public static boolean isTraceEnabled() {
        if(Logging.isDebug()) { };
        return false;
    }
    
    /**
     * @return the concurrency
     */
    public int getConcurrency() {
        return concurrency;
    }
    
}
