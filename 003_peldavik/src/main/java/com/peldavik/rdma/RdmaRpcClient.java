/*
 * Routes outgoing RPCs by each target's connection type, either over RDMA through the native
 * bridge or to a wrapped default endpoint. RDMA requests wait in a concurrent map keyed by call
 * id. handleResponse looks each one up for a native response message, then completes or fails it.
 * start must run before RDMA sends: it starts the native client and the ClientCompletionHandler
 * tasks, each given this client and an index. shutdown stops the native client, sets the flag
 * exposed by isShutdown, waits for those tasks and then deletes the native client.
 */
package com.peldavik.rdma;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$MessageType;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.rdma.RdmaBridge.Message;
import com.peldavik.rpc.RpcConnectionType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Client-side entry-point of IB Verbs-interface communication.
 */
public class RdmaRpcClient implements RpcEndpoint {
  /**
   * Shared by all instances; set to 1 once any client finds RDMA initialized and never reset here.
   */
  private static Gauge rdmaEnabledMetric =
      new Gauge("/rpc_client/rdma_enabled", Metrics$MetricDescription$Unit.NO_UNIT,
          "Indicates presence of interfaces that support the Verbs API");
  private final boolean enabled;
  private NativeRdmaBufferPool messageBuffers;
  private RpcEndpoint delegate;
  /**
   * Raw map from call id to the RpcClientRequest awaiting its final response; filled in
   * sendRdmaRequest, emptied by non-interim responses.
   */
  private Map pendingCalls;
  private PeriodicScheduler callbackExecutor;
  private ExecutorService completionExecutor;
  private AtomicBoolean shutdownFlag;
  private SslConfig sslOptions;
  /**
   * Used both as the native completion thread count and as the number of Java completion tasks;
   * defaults to 4.
   */
  private static final IntegerConstant clientCompletionThreads =
      new IntegerConstant("rdma.clientCompletionThreads", 4);

  /**
   * When RDMA is not initialized, only enabled and delegate are assigned and every other field
   * stays null. start and shutdown then only start or shut down the delegate.
   */
  RdmaRpcClient(RpcEndpoint delegate, SslConfig sslOptions) {
    if (RdmaRuntime.getState() != RdmaState.INITIALIZED) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "RDMA RPC backend disabled");
      enabled = false;
      this.delegate = delegate;
      return;
    }
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "RDMA RPC backend enabled");
    messageBuffers = NativeRdmaBufferPool.getInstance();
    assert messageBuffers != null;
    pendingCalls = new ConcurrentHashMap();
    callbackExecutor = PeriodicScheduler.create("rdma-client-exec");
    enabled = true;
    rdmaEnabledMetric.set(1);
    this.delegate = delegate;
    this.sslOptions = sslOptions;
    this.shutdownFlag = new AtomicBoolean();
  }

  @Override
  public void start() {
    if (!enabled) {
      if (delegate != null) {
        delegate.start();
      }
      return;
    }
    if (delegate != null) {
      delegate.start();
    }
    // With no SSL options the bridge receives an empty argument array.
    String[] sslArgs = new String[0];
    if (sslOptions != null) {
      List<String> cliArgs = sslOptions.toCliArguments();
      sslArgs = new String[cliArgs.size()];
      cliArgs.toArray(sslArgs);
    }
    int threads = clientCompletionThreads.get();
    RdmaBridge.createAndStartClient(sslArgs, threads);
    // One Java thread per completion task, indexes 0 to threads-1; uncaught exceptions go to the
    // error reporter's handler.
    completionExecutor = Executors.newFixedThreadPool(threads,
        new ThreadFactoryBuilder()
            .setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler()).build());
    for (int i = 0; i < threads; ++i) {
      completionExecutor.execute(new ClientCompletionHandler(this, i));
    }
  }

  @Override
  public void shutdown() {
    if (!enabled) {
      if (delegate != null) {
        delegate.shutdown();
      }
      return;
    }
    // Order: the native client stops first, then the flag is set and executors shut down;
    // deleteClient runs last, after up to 30 seconds of waiting.
    RdmaBridge.stopClient();
    shutdownFlag.set(true);
    if (delegate != null) {
      delegate.shutdown();
    }
    callbackExecutor.shutdown();
    completionExecutor.shutdown();
    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "Triggering Java RPC client completion handler thread shutdown");
    try {
      completionExecutor.awaitTermination(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // On interrupt the wait is abandoned, running tasks are cancelled and the interrupt status
      // is restored; deleteClient still runs.
      completionExecutor.shutdownNow();
      Thread.currentThread().interrupt();
    }
    RdmaBridge.deleteClient();
  }

  public boolean isShutdown() {
    return shutdownFlag.get();
  }

  @Override
  public void send(RpcClientRequest request) {
    // Only targets marked RDMA take the native path; every other connection type goes to the
    // delegate.
    if (request.getTarget().getConnectionType() == RpcConnectionType.RDMA) {
      sendRdmaRequest(request);
    } else {
      delegate.send(request);
    }
  }

  private void sendRdmaRequest(RpcClientRequest request) {
    try {
      // Buffers come from the native pool; if setting them fails, they are released and the
      // request fails with IO_ERROR without entering pendingCalls.
      request.setBuffers(messageBuffers);
    } catch (IOException e) {
      request.releaseBuffers();
      request.fail(RPC$ErrorType.IO_ERROR, e.getMessage());
      return;
    }

    // fillParentBuffers supplies, per part, the backing buffer plus its start offset and size,
    // which the bridge receives as three parallel arrays.
    int partCount = request.getByteCount();
    ByteBuffer[] buffers = new ByteBuffer[partCount];
    int[] starts = new int[partCount];
    int[] sizes = new int[partCount];
    request.fillParentBuffers(buffers, starts, sizes);
    for (int i = 0; i < partCount; ++i) {
      // The native side needs direct buffers; this check runs only with assertions enabled.
      assert buffers[i].isDirect();
    }
    int callId = request.getHeader().getCallId();
    // Registered before sendRequest so a response arriving before the call returns still finds its
    // request.
    pendingCalls.put(callId, request);

    Long shardId = request.getShardId();
    // The shard id travels as a presence flag plus a value; when absent the flag is false and the
    // value 0.
    RdmaBridge.sendRequest(
        request.getTarget().getAddress().getAddress().getHostAddress().toString(),
        request.getTarget().getAddress().getPort(),
        request.getTarget().getRdmaOptions().getIbTrafficClass(),
        request.getTarget().getRdmaOptions().getIbServiceLevel(),
        request.getTarget().getRdmaOptions().getRoceDscp(), request.getTarget().getRpcTarget(),
        callId, request.getPriority(), shardId != null,
        shardId != null ? shardId.longValue() : 0, buffers, starts, sizes);
  }

  void handleResponse(Message response) {
    assert response.headerBuffer != null;
    assert response.headerBufferLimit != 0;
    // The header is wrapped from the native buffer at its position and limit and freed at the end
    // of this method.
    ReusableBuffer header = messageBuffers.wrapBuffer(response.headerBuffer,
        response.headerBufferPosition, response.headerBufferLimit);

    RPC$RPCHeader headerMessage;
    try {
      headerMessage = RPC$RPCHeader.parseFrom(header.getBuffer());
    } catch (InvalidProtocolBufferException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "Could not parse RPC header of RPC response");
      // A response whose header cannot be parsed is dropped; its call stays in pendingCalls.
      return;
    }

    RpcClientRequest request = null;
    // Interim responses leave the call pending so later responses with the same call id still
    // match; a final one removes it, so a repeated final response lands in the unknown-call
    // branch.
    if (headerMessage.getInterimResponse()) {
      request = (RpcClientRequest) pendingCalls.get(headerMessage.getCallId());
    } else {
      request = (RpcClientRequest) pendingCalls.remove(headerMessage.getCallId());
    }

    if (request == null) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "Unknown callid=%d (unexpected), ignoring response %s",
          headerMessage.getCallId(), headerMessage);
      return;
    }
    // A failed send carries its error type and message in the header's error response, not in a
    // body.
    if (response.sendFailed) {
      assert headerMessage.getMessageType() == RPC$MessageType.RPC_RESPONSE_ERROR;
      assert headerMessage.hasErrorResponse();
      request.fail(headerMessage.getErrorResponse().getErrorType(),
          headerMessage.getErrorResponse().getErrorMessage());
    } else {
      // Message and data parts are optional; each missing part is passed to complete as null.
      request.complete(headerMessage,
          response.messageBuffer == null
              ? null
              : messageBuffers.wrapBuffer(
                  response.messageBuffer, response.messageBufferPosition, response.messageBufferLimit),
          response.dataBuffer == null
              ? null
              : messageBuffers.wrapBuffer(
                  response.dataBuffer, response.dataBufferPosition, response.dataBufferLimit));
    }
    // Only the header wrapper is freed here; the message and data wrappers are handed to the
    // request.
    BufferPool.free(header);
  }

  @Override
  public PeriodicScheduler getWorker() {
    // Null when RDMA is disabled, since the scheduler is created only on the enabled path.
    return callbackExecutor;
  }

  @Override
  public RpcClient[] getClients() {
    return delegate.getClients();
  }
}
