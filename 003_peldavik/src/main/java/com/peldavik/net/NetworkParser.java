package com.peldavik.net;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.network.AddressParser;

/**
 * Validates a configured network ("10.0.0.0/8") where a checked exception cannot be declared.
 */
public final class NetworkParser {

    private NetworkParser() {
    }

    /** @throws IllegalArgumentException if the network does not parse */
    public static AddressParser parse(String network) {
        try {
            return AddressParser.parse(network);
        } catch (ErrorResponseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
