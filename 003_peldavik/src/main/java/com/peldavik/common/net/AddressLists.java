package com.peldavik.common.net;

import com.google.common.net.HostAndPort;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import java.util.List;

/** Checks lists of service addresses given by users ("host[:port]"). */
public class AddressLists {

    private AddressLists() {
    }

    /** Fails with INVALID_ARGUMENTS on the first address that is not of the form host[:port]. */
    public static void validateAddresses(List<String> addresses) throws ErrorResponseException {
        for (String address : addresses) {
            boolean valid;
            try {
                valid = !HostAndPort.fromString(address.trim()).getHost().isEmpty();
            } catch (IllegalArgumentException e) {
                valid = false;
            }
            if (!valid) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Invalid address '%s', expected host[:port]", address);
            }
        }
    }
}
