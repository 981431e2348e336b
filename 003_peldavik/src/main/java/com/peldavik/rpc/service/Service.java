package com.peldavik.rpc.service;

/**
 * An RpcService that routes requests to devices and knows how many are pending per device.
 */
public interface Service extends RpcService {
  int getPendingRequestCount(long deviceId);
}
