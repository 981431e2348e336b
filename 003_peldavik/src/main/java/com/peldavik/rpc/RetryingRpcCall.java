/*
 * Drives one logical request through as many attempts as the RetryPolicy permits. start opens an
 * optional monitor trace, then attempt asks the channel to resolve a target, and send hands a
 * fresh RpcClientRequest to the client with this object as its ResponseSink. Error responses and
 * send failures both land in onError. onError records them in the RetryState, may follow a
 * redirect or mark the target failed, and schedules the next attempt on a single timer thread.
 * finish releases the attachments and closes the trace when the call ends by final response,
 * exhausted retries or cancellation.
 */
package com.peldavik.rpc;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$UserCredentials;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request sent through a TargetedRpcChannel: every attempt goes to the target the channel
 * resolves, and an error the RetryPolicy allows to retry starts the next attempt (at once or after
 * the backoff delay). Responses and the final error go to the RpcControl.
 */
class RetryingRpcCall implements ResponseSink {

  /** Call ids identify requests on a connection; unique within the process. */
  private static final AtomicInteger callIds = new AtomicInteger();

  /**
   * One daemon thread runs all scheduled retries, so from the second attempt on, resolution and
   * sending happen on this thread rather than the caller's.
   */
  private static final ScheduledExecutorService retryTimer = Executors.newSingleThreadScheduledExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("RpcRetryTimer").build());

  private final TargetedRpcChannel channel;
  private final int interfaceId;
  private final int procId;
  private final Message request;
  private final List attachments;
  private final int priority;
  private final Long timeoutMs;
  private final int timeoutOffset;
  private final RpcControl control;
  private final RetryPolicy policy;
  private final RpcMonitor monitor;
  private final RetryState state = new RetryState();
  /**
   * The same for all attempts, so that a server can tell a repeated request; positive, as the
   * metadata service takes a positive id for a row a request deleted.
   */
  private final long requestId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  /**
   * Keys the monitor trace for the whole call, while each attempt takes a new call id from the
   * same counter.
   */
  private final int traceId = callIds.incrementAndGet();
  private TracedRpc trace;
  private long sentTime;
  /**
   * Counts the attempts made so far. onError passes attempts - 1 to the state, so the first
   * failure is recorded with 0.
   */
  private int attempts;

  RetryingRpcCall(TargetedRpcChannel channel, int interfaceId, int procId, Message request,
      List attachments, int priority, Long timeoutMs, int timeoutOffset, RpcControl control,
      RetryPolicy policy, RpcMonitor monitor) {
    this.channel = channel;
    this.interfaceId = interfaceId;
    this.procId = procId;
    this.request = request;
    this.attachments = attachments;
    this.priority = priority;
    this.timeoutMs = timeoutMs;
    this.timeoutOffset = timeoutOffset;
    this.control = control;
    this.policy = policy;
    this.monitor = monitor;
  }

  void start() {
    if (monitor != null) {
      trace = monitor.start(traceId, interfaceId, procId, request);
    }
    attempt();
  }

  private void attempt() {
    attempts++;
    // A cancelled call ends here, before resolving again, and its attachments are freed.
    if (control.isCancelled()) {
      finish();
      return;
    }
    channel.resolveTarget((target, error) -> {
      if (error != null) {
        onError(null, error.getErrorType(), error.getErrorMessage(), null);
      } else {
        send(target);
      }
    });
  }

  private void send(ClientTarget target) {
    sentTime = System.currentTimeMillis();
    // The deadline is recomputed for each attempt, and a custom timeout wins over the control's.
    // For example, sentTime 1000, timeoutMs 500 and offset 20 give 1520; with neither timeout set
    // there is no deadline.
    long deadline = RpcClientRequest.NO_DEADLINE;
    if (timeoutMs != null) {
      deadline = sentTime + timeoutMs + timeoutOffset;
    } else if (control.getTimeout() > 0) {
      deadline = sentTime + control.getTimeout() + timeoutOffset;
    }
    RPC$UserCredentials credentials = control.getDelegationCredentials();
    RpcClientRequest clientRequest = new RpcClientRequest(credentials, callIds.incrementAndGet(),
        interfaceId, procId, target, request, attachmentViews(), this, requestId, priority,
        trace != null, null, 0, 0, deadline);
    // Only requests coming from a FifoRpcChannel get the FIFO flag set.
    if (channel instanceof FifoRpcChannel) {
      clientRequest.setOverwriteFifo(true);
    }
    // The header is signed only when the credentials carry an access key id and the control
    // supplies secret bytes.
    if (credentials != null && credentials.hasAccessKeyId()) {
      byte[] secret = control.getDelegationBytes();
      if (secret != null) {
        clientRequest.signRequestHeader(secret);
      }
    }
    channel.getClient().send(clientRequest);
  }

  /** Each attempt sends views of the attachments, so they survive a failed attempt. */
  private List<ReusableBuffer> attachmentViews() {
    if (attachments == null || attachments.isEmpty()) {
      return null;
    }
    List<ReusableBuffer> views = new ArrayList<>(attachments.size());
    for (Object attachment : attachments) {
      views.add(((ReusableBuffer) attachment).createViewBuffer());
    }
    return views;
  }

  @Override
  public void responseReceived(InetSocketAddress remoteAddress, RPC$RPCHeader response,
      ReusableBuffer responseData, ReusableBuffer rdmaMask) {
    if (response.getMessageType() == RPC$MessageType.RPC_RESPONSE_ERROR) {
      onError(remoteAddress, response.getErrorResponse().getErrorType(),
          response.getErrorResponse().getErrorMessage(), response);
      return;
    }
    control.setTimestamps(sentTime, System.currentTimeMillis());
    control.responseReceived(remoteAddress, response, responseData, rdmaMask);
    // Interim responses are passed on and the call stays open for more; only the final response
    // ends it.
    if (!response.getInterimResponse()) {
      finish();
    }
  }

  @Override
  public void requestFailed(InetSocketAddress remoteAddress, RPC$ErrorType errorType,
      String errorMessage) {
    onError(remoteAddress, errorType, errorMessage, null);
  }

  @Override
  public void setTimestamps(long sentTime, long receivedTime) {
    control.setTimestamps(sentTime, receivedTime);
  }

  /** Retries if the policy allows it, else hands the error to the control. */
  private void onError(InetSocketAddress remoteAddress, RPC$ErrorType errorType,
      String errorMessage, RPC$RPCHeader response) {
    state.recordError(errorType, errorMessage, remoteAddress, policy.getBackoff(),
        attempts - 1);
    // A redirect that names a target updates the channel before the retry decision, so the next
    // attempt resolves to the new target.
    if (errorType == RPC$ErrorType.REDIRECT && response != null
        && !response.getErrorResponse().getRedirectTarget().isEmpty()) {
      channel.setRegistryTarget(response.getErrorResponse().getRedirectTarget());
    }
    if (control.isCancelled() || !policy.shouldRetry(state)) {
      // A server error response is handed on whole, while a failure without one becomes
      // requestFailed.
      if (response != null) {
        control.responseReceived(remoteAddress, response, null, null);
      } else {
        control.requestFailed(remoteAddress, errorType, errorMessage);
      }
      finish();
      return;
    }
    if (policy.shouldSwitchTarget(state)) {
      channel.markTargetFailed(remoteAddress, errorMessage);
    }
    // When the policy says to wait, the retry uses the state's backoff delay; otherwise it is
    // scheduled with 0 ms, still on the timer thread.
    final long delay = policy.shouldRetryAfterAttempt(state) ? state.getRetryDelayInMs() : 0;
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "retrying call to %s in %d ms after %s: %s (%s)",
          channel.getTargetName(), delay, errorType, errorMessage, state);
    }
    if (monitor != null) {
      monitor.retry(trace, remoteAddress + ": " + errorType + " " + errorMessage);
    }
    retryTimer.schedule(this::attempt, delay, TimeUnit.MILLISECONDS);
  }

  private void finish() {
    // Only the caller's buffers are freed here; each attempt sent its own views.
    if (attachments != null) {
      BufferPool.free(attachments);
    }
    if (monitor != null) {
      monitor.finish(traceId);
    }
  }

  @Override
  public String toString() {
    return "RPC " + interfaceId + "/" + procId + " to " + channel.getTargetName();
  }
}
