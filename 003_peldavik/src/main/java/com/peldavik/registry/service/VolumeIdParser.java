/*
 * Adapts AddressParser.parse to java.util.function.Function by wrapping its checked
 * ErrorResponseException in a RuntimeException, so it can be passed where a Function is expected.
 */
package com.peldavik.registry.service;

import com.peldavik.network.AddressParser;
import com.peldavik.foundation.ErrorResponseException;

import java.util.function.Function;

class VolumeIdParser implements Function<String, AddressParser> {
    public AddressParser parse(String volumeUuid) {
        try {
            return AddressParser.parse(volumeUuid);
        } catch (ErrorResponseException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public AddressParser apply(String volumeUuid) {
        return parse(volumeUuid);
    }
}
