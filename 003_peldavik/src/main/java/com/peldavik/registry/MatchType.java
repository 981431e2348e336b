package com.peldavik.registry;

/**
 * Type of a zone entry that determines how matching requests are handled.
 */
enum MatchType {
    /** The zone is a wildcard zone. Requests that match the zone pattern are handled. */
    WILDCARD,
    /**
     * The zone is an exact zone. Only requests that are equal to the zone are handled.
     */
    EXACT;
}
