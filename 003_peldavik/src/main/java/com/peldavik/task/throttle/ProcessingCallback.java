package com.peldavik.task.throttle;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

public interface ProcessingCallback {
    void onItem(KeyedItem item);

    void onExhausted();

    void onError(RPC$RPCHeader$ErrorResponse error);
}
