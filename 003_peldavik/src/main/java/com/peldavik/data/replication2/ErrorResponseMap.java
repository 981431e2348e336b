/*
 * Collects one error response per target node for an operation sent to several nodes and answers
 * queries over them: whether a node failed with a device error, whether any or all errors fall in
 * a set of types, and which error a redirect points to. Lookups that find nothing return null or
 * false. Scans follow the map's value iteration order and stop at the first match.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Map;
import java.util.Set;

/**
 * Error responses of failed operations, mapped to the node where the error occurred.
 */
public class ErrorResponseMap extends ArrayMap<ConfigHelper, RPC$RPCHeader$ErrorResponse> {

    public ErrorResponseMap(int expectedErrors) {
        super(expectedErrors);
    }

    public int count() {
        return size();
    }

    public boolean hasDeviceError(ConfigHelper targetUuid) {
        final RPC$RPCHeader$ErrorResponse response = get(targetUuid);
        // A target with no stored error gives false; otherwise either a device I/O error type or a
        // read-only file system errno counts as a device error.
        return response != null
                && (response.getErrorType() == RPC$ErrorType.DEVICE_IO_ERROR
                || response.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_EROFS);
    }

    public RPC$RPCHeader$ErrorResponse findErrorInSet(Set<RPC$ErrorType> filterSet) {
        for (RPC$RPCHeader$ErrorResponse response: valueCollection()) {
            // Returns the first matching response in iteration order, so with several matches
            // which one comes back depends on that order.
            if (filterSet.contains(response.getErrorType())) {
                return response;
            }
        }
        return null;
    }


    public boolean allErrorsIn(Set<RPC$ErrorType> filterSet) {
       assert !filterSet.isEmpty();
       // An empty map passes vacuously and returns true.
       for (RPC$RPCHeader$ErrorResponse response: valueCollection()) {
           if (!filterSet.contains(response.getErrorType())) {
               return false;
           }
       }
       return true;
    }

    public RPC$RPCHeader$ErrorResponse findRedirectTo(ConfigHelper newLocation) {
        for (RPC$RPCHeader$ErrorResponse response: valueCollection()) {
            if (response.getErrorType() == RPC$ErrorType.REDIRECT
                    && response.getRedirectTarget().equals(newLocation.getRpcTarget())) {
                return response;
            }
        }
        return null;
    }

    public RPC$RPCHeader$ErrorResponse findRedirectEntry() {
        for (RPC$RPCHeader$ErrorResponse response: valueCollection()) {
            if (response.getErrorType() == RPC$ErrorType.REDIRECT) {
                // For a redirect response, this finds the node whose RPC target is the redirect
                // target and returns that node's own error, not the redirect; e.g. node A answers
                // REDIRECT to "b" and node B, whose target is "b", reported error X, so X is
                // returned.
                for (Map.Entry<ConfigHelper, RPC$RPCHeader$ErrorResponse> entry: this) {
                    final String targetNodeId = response.getRedirectTarget();
                    if (targetNodeId.equals(entry.getKey().getRpcTarget())) {
                        return entry.getValue();
                    }
                }
            }
        }
        return null;
    }

    void putError(ConfigHelper target, RPC$RPCHeader$ErrorResponse error) {
        assert target != null;
        assert error != null;

        put(target, error);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<ConfigHelper, RPC$RPCHeader$ErrorResponse> entry: this) {
            builder.append("remote error: " + TextFormat.shortDebugString(entry.getValue()));
            builder.append(" (d:" + entry.getKey() + ") ");
        }

        return builder.toString();
    }

}
