/*
 * Completion handler attached to each data send of a Subscription. Success is ignored; a closed
 * connection is logged and the subscription is scheduled for removal without notifying the
 * subscriber, because the connection is already gone.
 */
package com.peldavik.replication.subscription;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;

class SubscriptionCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
  SubscriptionManager manager;
  Subscription subscription;
  SubscriptionCallback(SubscriptionManager manager, Subscription subscription) {
    this.manager = manager;
    this.subscription = subscription;
  }

  @Override
  public void onSuccess(Void result) {}

  @Override
  public void onConnectionClosed(Void notUsed) {
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "Removing subscription from %s for updates on database %s after " +
            "LSN %s because connection was closed.",
        subscription.getSubscriberAddress(),
        subscription.getDatabaseName(),
        subscription.lastSentLsn);
    // The removal is deferred to the executor rather than done inline.
    manager.scheduleRemoval(subscription, null, false);
  }
}
