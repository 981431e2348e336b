package com.peldavik.maintenance.range;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives the entries of a range iteration.
 */
public interface RangeCallback<T> {
    void processSegments(T entry);

    void onRangeFinished();

    void onRangeError(RPC$RPCHeader$ErrorResponse error);
}
