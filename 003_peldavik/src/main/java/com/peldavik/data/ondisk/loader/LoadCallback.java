package com.peldavik.data.ondisk.loader;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Told by the replica state whether a loaded object may be stored: proceed, or fail with why not. */
public interface LoadCallback {

    void proceed();

    void fail(RPC$RPCHeader$ErrorResponse error);
}
