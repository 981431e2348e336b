package com.peldavik.rpc;

/**
 * Kinds of RPC targets the resolver treats apart, by their prefix.
 */
public enum TargetType {
  REGISTRY("registry");

  final String prefix;

  TargetType(String prefix) {
    this.prefix = prefix;
  }
}
