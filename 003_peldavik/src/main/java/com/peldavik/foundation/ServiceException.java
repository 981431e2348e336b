package com.peldavik.foundation;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * An error reported by a remote service in its RPC error response.
 */
public class ServiceException extends PBRPCException {

    private static final long serialVersionUID = 1L;

    public ServiceException(RPC$RPCHeader$ErrorResponse response) {
        super(response);
    }
}
