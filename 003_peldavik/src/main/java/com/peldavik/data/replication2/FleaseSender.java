/*
 * Handles the result of resolving a flease message's target. Once endpoints arrive, it stops the
 * latency timer and sends the request to the first endpoint's address through the outer sender's
 * RPC handler. If the target is inaccessible or has no endpoints, it logs instead. A resolve error
 * is only logged, so the message is dropped and not resent here.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEFLEASE$FleaseMessageRequest;
import com.peldavik.rpc.ClientTarget;

import java.io.IOException;
import java.util.List;

class FleaseSender extends ResultHandler {
  final com.peldavik.instrumentation.metrics.LatencyTimer session;
  final FleaseMessageSender outer;
  final ConfigHelper target;
  final STORAGESERVICEFLEASE$FleaseMessageRequest request;
  FleaseSender(FleaseMessageSender outer, com.peldavik.instrumentation.metrics.LatencyTimer session, ConfigHelper target, STORAGESERVICEFLEASE$FleaseMessageRequest msg) {
    this.outer = outer;
    this.session = session;
    this.target = target;
    this.request = msg;
  }

  public void sendToEndpoints(List endpoints) {
    // Stopped before the checks, so the timing ends on every path once resolution answers.
    session.stop();
    if (endpoints == null) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease message target %s is inaccessible", target);
    } else if (endpoints.isEmpty()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease message target %s has an empty list of endpoints", target);
    } else {
      try {
        // Only the first endpoint is used, and a send IOException is logged, not rethrown.
        outer.rpcHandler.sendMessage(FleaseReplica.requestHeader, request, ((ClientTarget) endpoints.get(0)).getAddress());
      } catch (IOException io) {
        Logging.logError(this, "Sending flease message via UDP failed", io);
      }
    }
  }

  public void onResolveFailed(RPC$RPCHeader$ErrorResponse err) {
    Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot resolve rpc target '%s', flease message dropped: %s",
        target.getName(), err);
  }

  @Override
  public void handleResult(Object result) {
    sendToEndpoints((List) result);
  }

  @Override
  public void handleError(Object error) {
    onResolveFailed((RPC$RPCHeader$ErrorResponse) error);
  }
}
