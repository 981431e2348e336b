/*
 * Keeps two bounded lists of RPC requests, one for sends and one for failures, and turns snapshots
 * of them into multi-line text reports. Recording only happens while enabled, and disabling
 * empties both lists. Each list is guarded by its own monitor; readers copy a list under that lock
 * and format the copy afterwards, so describing calls holds no lock.
 */
package com.peldavik.foundation.pbrpc.history;

import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.naming.MethodNamer;
import com.peldavik.util.DurationFormat;
import com.peldavik.util.EndpointListFormatter;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows the most recent RPC calls (and possible errors during sending them).
 */
public class CallHistory {

  /**
   * Upper bound for each list: the add that makes a list 101 long also removes its first, oldest
   * entry, so 100 remain.
   */
  private static final int MAX_ENTRIES = 100;

  private final List<RpcRequest> sentRequests = new LinkedList<>();
  private final List<RpcRequest> failedRequests = new LinkedList<>();
  private MethodNamer methodNamer = null;
  /**
   * Starts from CallHistoryConfig and is volatile, so the record methods can check it without
   * locking.
   */
  private volatile boolean enabled = CallHistoryConfig.isEnabledAtStart();


  public void setMethodNamer(MethodNamer methodNamer) {
    this.methodNamer = methodNamer;
  }

  public void recordRequest(RpcRequest request) {
    // only record when enabled
    if (!enabled) {
      return;
    }
    // Appending at the end and dropping index 0 keeps the list in arrival order, newest last.
    synchronized (sentRequests) {
      sentRequests.add(request);
      if (sentRequests.size() > MAX_ENTRIES)
        sentRequests.remove(0);
    }
  }

  public void recordFailure(RpcRequest request, RPC$RPCHeader$ErrorResponse response) {
    // only record when enabled
    if (!enabled) {
      return;
    }
    // Bounded the same way as the sent list.
    synchronized (failedRequests) {
      failedRequests.add(request);
      if (failedRequests.size() > MAX_ENTRIES)
        failedRequests.remove(0);
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    // Turning recording off also discards everything recorded so far; turning it back on starts
    // from empty lists.
    if (!enabled) {
      synchronized (sentRequests) {
        sentRequests.clear();
      }
      synchronized (failedRequests) {
        failedRequests.clear();
      }
    }
  } // setEnabled

  public boolean isEnabled() {
    return enabled;
  }

  public List getFailedRequests() {
    // The copy is taken under the lock and formatted after the lock is released, so slow
    // formatting does not hold up threads recording failures.
    List<RpcRequest> failed = Lists.newArrayListWithCapacity(MAX_ENTRIES);
    synchronized (failedRequests) {
      failed.addAll(failedRequests);
    }
    return describeCalls(failed);
  } // getFailedRequests

  public List getSentRequests(){
    List<RpcRequest> sent = Lists.newArrayListWithCapacity(MAX_ENTRIES);
    synchronized (sentRequests) {
      sent.addAll(sentRequests);
    }
    return describeCalls(sent);
  } // getSentRequests
  

  /**
   * Builds one multi-line string per call, in list order: method name with interface and procedure
   * ids, target, origin, call id, optional shard id and trace mark, priority, request text with
   * data size, then the response block.
   */
  public List describeCalls(List<RpcRequest> calls) {
    List<String> historyCallEntries = Lists.newArrayListWithCapacity(MAX_ENTRIES);
    for (RpcRequest call : calls) {
      String requestDescription = call.getRequestMessage() == null ? "none/not parsed" :
                                                  EndpointListFormatter.format(call.getRequestMessage());
      // A formatted request containing the exact lowercase word password is replaced whole by
      // [HIDDEN]; the response text below is treated the same way.
      if (requestDescription.contains("password")) {
        requestDescription = "[HIDDEN]";
      }
      RpcResponse response = call.getResponse();
      boolean sendOK = call.isSendSuccessful();
      String responseDescription = "none";
      if (response != null) {
        String responseMessage = response.getMessage() != null ?
                EndpointListFormatter.format(response.getMessage()) : "null";
        if (responseMessage.contains("password")) {
          responseMessage = "[HIDDEN]";
        }
        // The time difference is divided by 1000 and labeled µs: a difference of 3,500,000 shows
        // as 3500µs, while 25,000,000 gives 25000, which is over 9999 and so goes through
        // DurationFormat instead.
        long duration = (response.getReceiveTime() - call.getSendTime()) / 1000;
        responseDescription = "Response  : " +
                response.getHeader().getMessageType().toString() + " " +
                TextFormat.shortDebugString(response.getHeader().getErrorResponse()) + "\n" +
                (sendOK ? "" : "(error during send)\n") +
                "Duration  : " +
                (duration > 9999 ? DurationFormat.formatDuration(duration) :
                        new String((duration + "\u00b5s").getBytes(StandardCharsets.UTF_8),
                                StandardCharsets.UTF_8)) +
                "\n" +
                "Resp. msg.: " + responseMessage + "\n" +
                "Resp. size: " + (response.getMessage() != null ?
                response.getMessage().getSerializedSize() + " bytes" : "n/a") + "\n" +
                "Resp. data: " + response.getDataSize() + " bytes";
      }
      String methodName = "n/a";
      // Without a MethodNamer the name stays n/a, but the numeric interface and procedure ids are
      // still printed.
      if (methodNamer != null) {
        methodName = methodNamer.getMethodName(call.getHeader().getRequestHeader().getInterfaceId(),
                call.getHeader().getRequestHeader().getProcId());
      }

      // A call with no data buffer reports -1 bytes; otherwise the buffer's limit is given as its
      // size.
      String description =
              methodName + " (" +
                      call.getHeader().getRequestHeader().getInterfaceId() + "/" +
                      call.getHeader().getRequestHeader().getProcId() + ")" +
                      " for " + call.getHeader().getRequestHeader().getRpcTarget() +
                      ", from " +
                      call.getOrigin().getPrefix() +
                      call.getOrigin().getAddress() +
                      ", CallId: " + call.getHeader().getCallId() + 
                      (call.getHeader().getRequestHeader().hasShardId() ? 
                          ", ShardId " + call.getHeader().getRequestHeader().getShardId() : "") +
                      (call.getHeader().getRequestHeader().getTraceCall() ? " (traced)" : "") +
                      " Priority: " + call.getHeader().getRequestHeader().getPriority() + "\n" +
                      "Request   : " + requestDescription + " - data " +
                      (call.getData() != null ? call.getData().limit() : -1) + " bytes" + "\n" +
                      responseDescription;
      historyCallEntries.add(description);
    }
    return historyCallEntries;
  } // describeCalls

}
