package com.peldavik.rpc;

/**
 * Kinds of RPC targets, by the prefix before the colon ("registry:", "service:&lt;uuid&gt;" ...).
 */
public enum UuidType {
  REGISTRY("registry"),
  REGISTRY_DEVICE("registry_device"),
  SERVICE("service");

  final String prefix;

  UuidType(String prefix) {
    this.prefix = prefix;
  }
}
