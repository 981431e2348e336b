package com.peldavik.replication;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.instrumentation.metrics.LatencyTimer;

/**
 * Just a wrapper around the regular rpc sender to be used with calls to replica devices that have
 * names for replica devices.
 */
public class ReplicaRequestSender implements ResponseCollector {

  private final ReplicaRpcSender sender;
  /**
   * Filled slot by slot through addReplicaResponse and handed to the caller's handler once the
   * sender succeeds.
   */
  final ReplicaSet targets;

  /**
   * Create new sender
   *
   * @param targetDevices number of target devices to include in replica set.
   * @param request message to send.
   * @param handler handler to send result to.
   */
  public ReplicaRequestSender(int targetDevices, int acks,
      Message request, ResultHandler handler) {
    // The ReplicaSet is sized by targetDevices, so any index given to addReplicaResponse must be
    // below it. acks is passed to the sender unchanged.
    targets = new ReplicaSet(targetDevices);
    sender = new ReplicaRpcSender(targetDevices, acks, request, this,
        new SendCallback(this, handler));
  }

  /**
   * Sends the request to the given target.
   *
   * @param target The target to send the request to.
   * @param requestMeasure A measure to optionally measure the request call.
   * @param requestPath The optional request path.
   * @return Returns a control for the request.
   */
  public RpcControl sendRequest(DeviceId target, LatencyTimer requestMeasure,
      String requestPath) {
    return sender.send(target, requestMeasure, requestPath);
  }

  /**
   * Sends the request to the given target.
   * @param target The target to send the request to.
   * @return Returns a control for the request.
   */
  public RpcControl sendRequest(DeviceId target) {
    // Same as the three-argument form, with no timer and no path.
    return sender.send(target, null, null);
  }

  @Override
  public void addReplicaResponse(int index, DeviceId deviceId, Message response) {
    targets.set(index, deviceId, response);
  }
}
