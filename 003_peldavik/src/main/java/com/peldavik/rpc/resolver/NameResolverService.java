package com.peldavik.rpc.resolver;

import com.peldavik.foundation.ErrorResponseException;

import java.util.List;

/**
 * Resolves RPC targets to endpoints (ClientTargets) without asking over the network.
 */
public interface NameResolverService {

  /** The endpoints of the target, or null if it cannot be resolved. */
  List resolve(String target);

  /** The endpoints of a device target, or null if the device is unknown. */
  List resolveDevice(String deviceId) throws ErrorResponseException;
}
