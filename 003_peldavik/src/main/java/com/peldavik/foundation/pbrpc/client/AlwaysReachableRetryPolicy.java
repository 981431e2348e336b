package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * An implementation of {@link ClientRegistry} that doesn't change
 * any configurations and always says that destinations are reachable.
 */
public class AlwaysReachableRetryPolicy implements ClientRegistry {

  @Override
  public boolean isReachable(InetSocketAddress remote) {
    return true;
  }

  @Override
  public void registerDestination(InetSocketAddress destination) {
  }

  @Override
  public void onEvent(ServiceEvent event) {
  }

  @Override
  public Map getProperties() {
    // Returns null, not an empty map, so callers must handle null.
    return null;
  }

}
