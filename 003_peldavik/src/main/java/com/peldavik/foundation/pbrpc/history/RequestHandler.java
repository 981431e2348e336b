package com.peldavik.foundation.pbrpc.history;

import java.util.List;

/**
 * Takes requests a transport received and runs their handlers.
 */
public interface RequestHandler {
    void handleRequests(List<RpcRequest> requests);
}
