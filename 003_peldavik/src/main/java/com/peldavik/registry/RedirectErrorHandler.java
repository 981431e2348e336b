/*
 * Rewrites REDIRECT error responses into a RETRY_OTHER_IMMEDIATELY error whose message names the
 * redirect target device as primary, and passes every other error response to the call unchanged.
 */
package com.peldavik.registry;

import com.google.protobuf.Message;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.ErrorResponseHandler;
import com.peldavik.rpc.RpcCall;

public class RedirectErrorHandler implements ErrorResponseHandler {
    @Override
    public void handleErrorResponse(RpcCall call, Message header, RPC$RPCHeader$ErrorResponse errorResponse) {
        if (errorResponse.getErrorType() == RPC$ErrorType.REDIRECT) {
            // The device-type check runs only when assertions are enabled; without them any
            // redirect target is accepted.
            assert(ConfigHelper.getDeviceType(
                    errorResponse.getRedirectTarget()) == DIRTYPES$ServiceOrDeviceType.DIR_DEVICE) : "unexpected device type for redirect: " + errorResponse.getRedirectTarget();
            call.sendError(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    RPC$POSIXErrno.POSIX_ERROR_NONE,
                    "device " + ConfigHelper.getDeviceName(
                            errorResponse.getRedirectTarget()) + " is primary");
        } else {
            call.sendErrorResponse(errorResponse);
        }
    }
}
