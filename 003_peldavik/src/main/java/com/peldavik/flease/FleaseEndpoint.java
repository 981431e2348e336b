package com.peldavik.flease;

/**
 * Represents a network endpoint that uniquely identifies
 * the Flease client associated with the flease.
 */
public interface FleaseEndpoint {
    
    /**
     * Represents the <b>localhost</b>.
     */
    FleaseEndpoint LOCAL = new LocalEndpoint();
    
    /**
     * Returns the name of this endpoint.
     */
    String getName();
    
    /**
     * Endpoints are matched with equals(). LOCAL equals only itself.
     */
    @Override
    boolean equals(Object other);
}
