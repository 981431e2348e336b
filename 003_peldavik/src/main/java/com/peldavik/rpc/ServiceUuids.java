package com.peldavik.rpc;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import java.net.InetSocketAddress;

/**
 * RPC target strings: "&lt;type&gt;:&lt;id&gt;", for example "registry:", "service:&lt;uuid&gt;",
 * "metadata_device:17", or "direct:&lt;host&gt;:&lt;port&gt;" for a fixed address.
 */
public final class ServiceUuids {
  static final String DIRECT_PREFIX = "direct:";

  private ServiceUuids() {
  }

  /** A target needs a non-empty type before the colon. */
  public static boolean isValidTarget(String target) {
    return target != null && target.indexOf(':') > 0;
  }

  public static boolean isOfType(String target, UuidType type) {
    return type(target).equals(type.prefix);
  }

  public static boolean isOfType(String target, TargetType type) {
    return type(target).equals(type.prefix);
  }

  /** The part behind the type; null if there is none. */
  public static String getUuid(String target) {
    String id = getIdPart(target);
    return id == null || id.isEmpty() ? null : id;
  }
  /** The part behind the first colon, null without one. */
  public static String getIdPart(String target) {
    int colon = target == null ? -1 : target.indexOf(':');
    return colon < 0 ? null : target.substring(colon + 1);
  }

  /** The device id of a device target ("metadata_device:17" gives "17"); null otherwise. */
  public static String extractDeviceId(String target) {
    if (!type(target).endsWith("_device")) {
      return null;
    }
    String id = getUuid(target);
    return id != null && id.chars().allMatch(Character::isDigit) ? id : null;
  }

  /** "direct:host:port" or "host:port" as an (unresolved if need be) address; null otherwise. */
  public static InetSocketAddress parseAddress(String target) {
    if (target == null) {
      return null;
    }
    String address = target.startsWith(DIRECT_PREFIX) ? target.substring(DIRECT_PREFIX.length()) : target;
    int colon = address.lastIndexOf(':');
    if (colon <= 0) {
      return null;
    }
    String host = address.substring(0, colon);
    if (host.startsWith("[") && host.endsWith("]")) {
      host = host.substring(1, host.length() - 1);
    }
    try {
      return new InetSocketAddress(host, Integer.parseInt(address.substring(colon + 1)));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** As parseAddress; INVALID_ARGUMENTS for anything that is no address. */
  public static InetSocketAddress parseSocketAddress(String target) throws ErrorResponseException {
    InetSocketAddress address = parseAddress(target);
    if (address == null) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "not an address: %s", target);
    }
    return address;
  }

  private static String type(String target) {
    int colon = target == null ? -1 : target.indexOf(':');
    return colon < 0 ? "" : target.substring(0, colon);
  }
}
