/*
 * Answers the global-time RPC with this server's current wall-clock time in milliseconds since the
 * epoch, read again for each request.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.TIMESOURCE$GetGlobalTimeRequest;
import com.peldavik.proto.TIMESOURCE$GetGlobalTimeResponse;
import com.peldavik.proto.TIMESOURCEServiceSkeleton;
import com.peldavik.rpc.RpcCall;

public class TimeSourceService extends TIMESOURCEServiceSkeleton {
  @Override
  public void getGlobalTime(TIMESOURCE$GetGlobalTimeRequest request, RpcCall call) {
    call.sendResponse(TIMESOURCE$GetGlobalTimeResponse.newBuilder()
        .setTimeInMilliseconds(System.currentTimeMillis()).build(), null);
  }
}
