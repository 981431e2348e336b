package com.peldavik.rpc.resolver;

import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a host name (e.g. the one name configured for all registries) to the addresses of its
 * servers, by the name's address records, on the default RPC port.
 */
public final class RpcAddressResolver {
  /** RPC port of servers given without one. */
  public static final int DEFAULT_RPC_PORT = 7861;

  private RpcAddressResolver() {
  }

  /**
   * @param name a host name; a name without a dot is also tried within the domain
   * @param attempts lookups tried before giving up
   * @param dnsSettings the settings of the name service (the system's resolver is used)
   */
  public static List<InetSocketAddress> resolveTargets(String name, String domain, int attempts,
      Object dnsSettings) {
    List<String> names = new ArrayList<>();
    names.add(name);
    if (!name.contains(".") && domain != null && !domain.isEmpty()) {
      names.add(name + "." + domain);
    }
    for (int attempt = 0; attempt < Math.max(1, attempts); attempt++) {
      for (String candidate : names) {
        try {
          List<InetSocketAddress> result = new ArrayList<>();
          for (InetAddress address : InetAddress.getAllByName(candidate)) {
            result.add(new InetSocketAddress(address, DEFAULT_RPC_PORT));
          }
          return result;
        } catch (UnknownHostException e) {
          Logging.logMessage(Logging.LEVEL_DEBUG, RpcAddressResolver.class, "cannot resolve %s: %s", candidate, e);
        }
      }
    }
    Logging.logMessage(Logging.LEVEL_WARN, RpcAddressResolver.class, "cannot resolve %s", names);
    return new ArrayList<>();
  }

  /** As resolveTargets, without a domain; the configured IP of the caller is not needed. */
  public static List<InetSocketAddress> resolve(String name, String configuredIp, int attempts,
      Object dnsSettings) {
    return resolveTargets(name, null, attempts, dnsSettings);
  }
}
