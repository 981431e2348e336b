/*
 * Serves one native server queue in a loop until shutdown. Each pass pulls up to 1000 messages for
 * its queue index and turns each valid one into an RpcRequest bound to its queue pair's
 * connection. It runs admission control on each, records them and hands the batch to the request
 * handler. It then drains up to 1000 send completions and tells each response whether its send
 * succeeded. Message and completion objects are created once per run, reset after use, and the
 * same instances go to the bridge on every poll.
 */
package com.peldavik.rdma;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.history.RequestHandler;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.foundation.pbrpc.history.RpcResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rdma.RdmaBridge.Message;
import com.peldavik.rdma.RdmaBridge.ServerSendCompletion;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.Target;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class RdmaServerWorker implements Runnable {
  /**
   * Size of both the message and send completion arrays, so the most items handled per poll of
   * each kind.
   */
  private static final int MESSAGE_BATCH_SIZE = 1000;

  private final RequestHandler service;
  private final int queueIndex;
  private final int cpuCore;
  private final NativeRdmaBufferPool messageBuffers;
  /**
   * Cleared by shutdown from another thread; checked once per loop pass.
   */
  private volatile boolean running;
  private final QueuePairRegistry registry;
  private final AdmissionControl admissionControl;
  private final CallHistory responder;

  RdmaServerWorker(
      RequestHandler serviceRegistry, AdmissionControl admissionControl,
      CallHistory responder, int queueIndex, int cpuCore,
      NativeRdmaBufferPool messageBuffers,
      QueuePairRegistry registry) {
    service = serviceRegistry;
    this.admissionControl = admissionControl;
    this.responder = responder;
    this.queueIndex = queueIndex;
    this.cpuCore = cpuCore;
    this.messageBuffers = messageBuffers;
    this.registry = registry;
    running = true;
  }

  public void shutdown() {
    running = false;
  }

  @Override
  public void run() {
    // -1 means no CPU was assigned and pinning is skipped; a failed pin is only logged.
    if (cpuCore != -1) {
      if (!CpuPinning.pinToCore(cpuCore)) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "Could not pin client socket worker thread to CPU %d", cpuCore);
      }
    }
    List<RpcRequest> requests = new ArrayList<RpcRequest>();
    Message[] messages = new Message[MESSAGE_BATCH_SIZE];
    for (int i = 0; i < messages.length; ++i) {
      messages[i] = new Message();
    }
    ServerSendCompletion[] completions = new ServerSendCompletion[MESSAGE_BATCH_SIZE];
    for (int i = 0; i < completions.length; ++i) {
      completions[i] = new ServerSendCompletion();
    }
    while (running) {
      // Returns how many leading entries of messages were filled, at most MESSAGE_BATCH_SIZE.
      int messagesReceived = RdmaBridge.getNextServerMessageBatch(messages, queueIndex);
      for (int r = 0; r < messagesReceived; ++r) {
        Message message = messages[r];
        if (!message.isValid()) {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "Unexpected invalid message");
          // An invalid message is reset and skipped. The remaining messages in the batch are
          // still handled.
          message.reset();
          continue;
        }
        RpcRequest request = null;
        try {
          RdmaConnection connection = registry.getQueuePair(message.queuePairNum);
          request = new RpcRequest(connection, message.traceStartNanos);
          // Its flags, set below, record whether the connection and admission control
          // registrations were made for this request.
          QueuePairState state = new QueuePairState(registry);
          request.setQueuePairState(state);

          // Each part is wrapped only when its native buffer is present; a null buffer yields a
          // null part.
          request.setBuffers(
              toReusableBuffer(
                  messageBuffers, message.headerBuffer,
                  message.headerBufferPosition, message.headerBufferLimit),
              toReusableBuffer(
                  messageBuffers, message.messageBuffer,
                  message.messageBufferPosition, message.messageBufferLimit),
              toReusableBuffer(
                  messageBuffers, message.dataBuffer,
                  message.dataBufferPosition, message.dataBufferLimit));
          connection.registerHeader(request.getRequestContext().getRequestHeader());
          if (Logging.isDebug()) {
            Logging.logMessage(
                Logging.LEVEL_DEBUG, this, "Message parsed, passing up: %s", request.toString());
          }

          // Block the target natively while admission control rejects it.
          Target admissionKey = connection.getAdmissionKey();
          if (admissionKey != null) {
            // A refused tryAdmit does not drop the request: it is still registered and admitted
            // below, and the TargetUnblocker clears the native block on unblock.
            if (!admissionControl.tryAdmit(admissionKey, new TargetUnblocker(this, admissionKey))) {
              RdmaBridge.setTargetBlocked(
                  admissionKey.getRpcTarget(), admissionKey.getPriority(),
                  admissionKey.getIsFifo(), true);
            }
            connection.registerRequest(request.getRequestId());
            // Each flag is set right after its step, so the state shows exactly which steps
            // completed if a later call throws.
            state.queuePairRegistered = true;
            admissionControl.admit(admissionKey, request.getRequestId());
            state.admissionControlRegistered = true;
          } else {
            // Without an admission key the request skips admission but is still recorded and
            // queued.
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                "No admission key after after header %s",
                request.getRequestContext().getRequestHeader());
          }

          if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Received call_id=%d with %s %d bytes: %s",
                request.getRequestContext().getCallId(),
                request.getDataBuffer() != null ? "data" : "no data",
                request.getDataBuffer() != null ? request.getDataBuffer().remaining() : 0,
                request);
          }
          responder.recordRequest(request);
          requests.add(request);
        } catch (IOException e) {
          Logging.logMessage(Logging.LEVEL_ERROR, this,
              "Request (via RDMA) handling error %s", e.toString());
          // An IOException thrown before the RpcRequest is constructed gets no error reply; one
          // thrown afterwards sends INTERNAL_SERVER_ERROR.
          if (request != null) {
            request.sendError(RPC$ErrorType.INTERNAL_SERVER_ERROR, RPC$POSIXErrno.POSIX_ERROR_NONE,
                "Could not process request: " + e.toString());
          }
        } catch (Throwable t) {
          // Other throwables are reported, the message is skipped and the loop keeps running.
          ErrorReporter.report(t);
        }
        // An invalid message is reset above instead.
        message.reset();
      }
      // requests may be empty even when messages arrived, if every one failed; it is cleared for
      // reuse on the next pass.
      if (messagesReceived != 0) {
        service.handleRequests(requests);
        requests.clear();
      }
      int sendCompletionCount = RdmaBridge.getNextServerSendCompletionBatch(completions);
      for (int i = 0; i < sendCompletionCount; ++i) {
        ServerSendCompletion completion = completions[i];
        // Each completion's responseObject is cast back to the RpcResponse whose send it reports.
        RpcResponse sentResponse =
            (RpcResponse) completion.responseObject;
        sentResponse.onSendCompleted(completion.success);
        // Reset after notifying so the slot can be refilled on the next poll.
        completion.reset();
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this,
              "Sent response for call_id=%d", sentResponse.getContext().getCallId());
        }
      }
    }
  }

  /**
   * Returns null for a missing buffer so optional message and data parts pass through unwrapped.
   */
  private ReusableBuffer toReusableBuffer(
      NativeRdmaBufferPool pool, ByteBuffer buffer, int position, int limit) {
    if (buffer == null) {
      return null;
    }
    return pool.wrapBuffer(buffer, position, limit);
  }
}
