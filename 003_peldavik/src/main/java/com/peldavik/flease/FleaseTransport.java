package com.peldavik.flease;

import com.google.protobuf.ByteString;

/**
 * Give access to a transport layer for Flease messages.
 */
public interface FleaseTransport {
    
    /**
     * Calculate the Flease partitionId for the given key.
     */
    int partitionOf(ByteString keyBytes);
    
    /**
     * Deliver to the given Flease endpoint.
     * 
     * @param target the target Flease endpoint 
     */
    void deliver(ByteString key, int partitionId, FleaseEndpoint target);
}
