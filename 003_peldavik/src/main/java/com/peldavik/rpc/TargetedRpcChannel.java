/*
 * Sends each request through a RetryingRpcCall that may try several targets of a TargetList built
 * once per channel. A default RetryOptions comes from the retry behavior, sendRequest swaps in the
 * RpcControl's own options when they are set, and every request gets a fresh RetryPolicy. The
 * package-private methods give the retrying call target resolution, failure marking, the target
 * name and the attempt count. All of them delegate to the one TargetList that every request on
 * this channel shares.
 */
package com.peldavik.rpc;

import com.google.common.base.Preconditions;
import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Channel which allows to execute the same RPC against multiple targets until a
 * target accepts the RPC.
 */
class TargetedRpcChannel implements RpcChannel {

  private final RpcEndpoint client;
  private final RetryOptions retryOptions;
  private final TargetList targets;
  private final RpcMonitor monitor;

  TargetedRpcChannel(List<String> targets, RpcEndpoint client, RpcClient targetResolver,
      RetryOptions$RetryBehavior retryBehavior, RpcMonitor monitor) {
    // Preconditions.checkArgument throws IllegalArgumentException, so an invalid list fails when
    // the channel is built rather than on send.
    Preconditions.checkArgument(RpcChannel.isValidTargetList(targets),
        "Invalid RPC targets: %s", targets);
    this.client = client;
    this.retryOptions = RetryOptions.fromBehavior(retryBehavior);
    this.monitor = monitor;

    this.targets = new TargetList(targets, targetResolver);
  }

  @Override
  public void sendRequest(int interfaceId, int priority, Message request,
                      List attachments, RpcControl context,
                      Long timeoutMs, int timeoutOffset) {
    context.markUsed();
    RetryOptions retryOptions = this.retryOptions;
    RetryOptions contextRetryOptions = context.getRetryOptions();
    if (contextRetryOptions != null) {
      retryOptions = contextRetryOptions;
    }
    // The channel passes itself so the call can resolve targets and reach the endpoint; the
    // ExecutionContext priority of the sending thread is captured here beside the request's own
    // priority.
    new RetryingRpcCall(this, interfaceId,
        priority, request, attachments, ExecutionContext.currentPriority(),
        timeoutMs, timeoutOffset, context,
        new RetryPolicy(retryOptions), monitor).start();
  }

  RpcEndpoint getClient() {
    return client;
  }

  /** Resolves the target the next attempt goes to; exactly one argument of the callback is set. */
  void resolveTarget(BiConsumer<ClientTarget, RPC$RPCHeader$ErrorResponse> callback) {
    targets.next(callback);
  }

  void setHandler(ResultHandler handler) {
    targets.setResultHandler(handler);
  }

  String getTargetName() {
    return targets.getTargetName();
  }

  void setRegistryTarget(String registryTarget) {
    targets.setRegistryTarget(registryTarget);
  }

  void markTargetFailed(InetSocketAddress remoteAddress, String errorMsg) {
    targets.markFailed(remoteAddress, errorMsg);
  }

  int getAttemptCount() {
    return targets.getAttemptCount();
  }

  @Override
  public String toString() {
    return getTargetName();
  }
}
