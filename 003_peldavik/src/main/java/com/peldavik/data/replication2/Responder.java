package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Answers a replication step: sends its result or fails it (see {@link #fail}). */
public abstract class Responder<T> extends ResponseHandler<T> {
}
