package com.peldavik.foundation.future;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The receiving end of an asynchronous result: a value or an error response.
 */
public abstract class AbstractFutureResult {

    public abstract void setValue(Object value);

    public abstract void onError(Object error);
}
