package com.peldavik.foundation.pbrpc.server;

import com.peldavik.foundation.pbrpc.history.CallHistory;

/**
 * The {@link CallHistory} of a server, under the name the API service uses.
 */
public class RpcServerStats extends CallHistory {
}
