/*
 * Holds an RPC interface's declaration so the server can route calls to it before the
 * implementation is ready; call() refuses with DEVICE_NOT_AVAILABLE until setImplementation()
 * supplies a handler, then forwards each call unchanged.
 */
package com.peldavik.registry;

import java.io.IOException;
import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcServiceDeclaration;
import com.peldavik.rpc.RpcServiceHandler;

/**
 * An RPC interface registered with the server before its implementation exists. Requests are
 * refused until setImplementation() binds one, then handed to it.
 */
public class ServiceEndpoint implements RpcServiceHandler {
    private final RpcServiceDeclaration declaration;
    /**
     * Volatile so a handler bound on one thread is seen by request threads without locking.
     */
    private volatile RpcServiceHandler implementation;

    public ServiceEndpoint(RpcServiceDeclaration declaration) {
        this.declaration = declaration;
    }

    public void setImplementation(RpcServiceHandler implementation) {
        this.implementation = implementation;
    }

    @Override
    public RpcServiceDeclaration getDeclaration() {
        return declaration;
    }

    @Override
    public void call(int procId, RpcCall call, Message requestMessage, ReusableBuffer requestPayload)
            throws ErrorResponseException, IOException {
        // Read once so the null check and the forwarded call use the same handler even if it is
        // replaced meanwhile.
        RpcServiceHandler handler = implementation;
        if (handler == null) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                    "%s is not available yet", declaration.getInterfaceName());
        }
        handler.call(procId, call, requestMessage, requestPayload);
    }
}
