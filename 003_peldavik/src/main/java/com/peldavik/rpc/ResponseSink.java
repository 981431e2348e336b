package com.peldavik.rpc;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader;

import java.net.InetSocketAddress;

/**
 * Receives what becomes of a sent request: its responses (interim ones first, then the final
 * one) or one error when it could not be sent or answered.
 */
public interface ResponseSink {

  /** A response from the server; error responses carry no buffers. */
  void responseReceived(InetSocketAddress remoteAddress, RPC$RPCHeader response,
      ReusableBuffer responseData, ReusableBuffer rdmaMask);

  /** The request failed without a response from the server. */
  void requestFailed(InetSocketAddress remoteAddress, RPC$ErrorType errorType,
      String errorMessage);

  /** When the request was sent and its response received (ms). */
  void setTimestamps(long sentTime, long receivedTime);

  /** Time the request spent queued and on the wire (ns). */
  default void recordTiming(long queueNanos, long sendNanos) {
  }
}
