/*
 * Fans one request out to a fixed list of targets, using one non-retrying TargetedRpcChannel per
 * target, all built up front. sendRequest gives each channel its own child RpcControl and its own
 * views of the attachments, then frees the caller's originals. Every child control reports to one
 * shared Collector, which locks on itself. The Collector passes the first success on to the
 * caller's control and drops later answers. Only after every target has failed does it hand all
 * errors to the ErrorHandler and report the merged header.
 */
package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends each request to all targets at once (each without retries). The first success answers
 * the request; if all targets fail, the error handler merges their errors into one (by default
 * the last error).
 */
class BroadcastRpcChannel implements RpcChannel {

  /**
   * Picks the last element of the collection. That is the error of the target that failed last,
   * because the Collector appends errors in arrival order.
   */
  private static final ErrorHandler lastError =
      (targets, messages, errors) -> (RPC$RPCHeader) errors.toArray()[errors.size() - 1];

  private final List<TargetedRpcChannel> channels = new ArrayList<>();
  private final List<String> targets;
  private final ErrorHandler errorHandler;

  private BroadcastRpcChannel(List<String> targets, RpcEndpoint client, RpcClient targetResolver,
      ErrorHandler errorHandler) {
    this.targets = targets;
    this.errorHandler = errorHandler;
    // Each channel gets a single-target list and the NEVER behavior, so a failing target fails
    // once and the broadcast keeps no retry bookkeeping of its own.
    for (String target : targets) {
      channels.add(new TargetedRpcChannel(Collections.singletonList(target), client,
          targetResolver, RetryOptions$RetryBehavior.NEVER, null));
    }
  }

  static RpcChannel create(List<String> targets, RpcEndpoint client, RpcClient targetResolver) {
    return create(targets, client, targetResolver, lastError);
  }

  static RpcChannel create(List<String> targets, RpcEndpoint client, RpcClient targetResolver,
      ErrorHandler errorHandler) {
    return new BroadcastRpcChannel(targets, client, targetResolver, errorHandler);
  }

  @Override
  public void sendRequest(int interfaceId, int procId, Message request, List attachments,
      RpcControl control, Long timeoutMs, int timeoutOffset) {
    control.markUsed();
    final Collector collector = new Collector(control);
    for (TargetedRpcChannel channel : channels) {
      // The child control shares the caller's request but reports only to the Collector, so no
      // single target completes the caller's control directly.
      RpcControl part = new RpcControl(control.getRequest());
      part.setDirectListener(collector::onResponse);
      // Each target's call frees the attachments it is given, so each gets views of its own.
      List<ReusableBuffer> views = null;
      if (attachments != null) {
        views = new ArrayList<>(attachments.size());
        for (Object attachment : attachments) {
          views.add(((ReusableBuffer) attachment).createViewBuffer());
        }
      }
      channel.sendRequest(interfaceId, procId, request, views, part, timeoutMs, timeoutOffset);
    }
    // Freed only after the loop, once every channel has been handed views made from these buffers.
    if (attachments != null) {
      BufferPool.free(attachments);
    }
  }

  @Override
  public String toString() {
    return "broadcast" + targets;
  }

  /** Collects the answers of all targets. */
  private class Collector {
    private final RpcControl control;
    private final List<String> errorMessages = new ArrayList<>();
    private final List<RPC$RPCHeader> errors = new ArrayList<>();
    private boolean answered;

    Collector(RpcControl control) {
      this.control = control;
    }

    synchronized void onResponse(RpcControl part) {
      // Once a result has been reported, later successes and errors from the other targets are
      // ignored.
      if (answered) {
        return;
      }
      try {
        Message response = (Message) part.get();
        answered = true;
        control.onMessageResponse(RPC$RPCHeader.newBuilder()
            .setMessageType(RPC$MessageType.RPC_RESPONSE_SUCCESS).build(), response, null);
      } catch (Exception e) {
        PBRPCException error = e instanceof PBRPCException ? (PBRPCException) e : new PBRPCException(e);
        errorMessages.add(error.getErrorMessage());
        errors.add(RPC$RPCHeader.newBuilder().setMessageType(RPC$MessageType.RPC_RESPONSE_ERROR)
            .setErrorResponse(error.getErrorResponse()).build());
        // Only failures are counted. With three targets, two errors followed by a success still
        // end in the success, while a third error triggers the merge.
        if (errors.size() == channels.size()) {
          answered = true;
          control.responseReceived(null, errorHandler.mergeErrors(targets, errorMessages, errors),
              null, null);
        }
      }
    }
  }
}
