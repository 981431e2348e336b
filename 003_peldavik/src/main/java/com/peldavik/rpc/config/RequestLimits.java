package com.peldavik.rpc.config;

import com.peldavik.constants.IntegerConstant;

/**
 * Size limits of RPC messages.
 */
public final class RequestLimits {

  /** Largest serialized header, message or data part of one RPC message (bytes). */
  public static final IntegerConstant maxMessageSize =
      new IntegerConstant("rpc.maxMessageSize", 64 * 1024 * 1024);

  private RequestLimits() {
  }
}
