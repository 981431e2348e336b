/*
 * Carries the arguments of one deferred removal and runs SubscriptionManager.removeSubscription on
 * the executor, keyed by a database name. An ErrorResponseException from the removal is logged
 * together with the subscription's state instead of being rethrown, and an error response
 * delivered through onError is logged the same way.
 */
package com.peldavik.replication.subscription;

import com.peldavik.db.KeyedTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class UnsubscribeTask extends KeyedTask<RPC$RPCHeader$ErrorResponse> {
  final Subscription subscription;
  final RPC$ErrorType errorType;
  final boolean notifySubscriber;
  final SubscriptionManager manager;

  UnsubscribeTask(SubscriptionManager manager, String dbName, Subscription subscription,
                  RPC$ErrorType errorType, boolean notifySubscriber) {
    super(dbName);
    this.manager = manager;
    this.subscription = subscription;
    this.errorType = errorType;
    this.notifySubscriber = notifySubscriber;
  }

  @Override
  public void run() {
    try {
      // The rule tying errorType to notifySubscriber is checked by an assert inside
      // removeSubscription, so the values given to scheduleRemoval must obey it.
      manager.removeSubscription(subscription, errorType, notifySubscriber);
    } catch (ErrorResponseException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Could not unsubscribe %s: %s", subscription, e.getMessage());
    }
  }

  @Override
  public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
    Logging.logMessage(Logging.LEVEL_WARN, this,
        "Could not unsubscribe %s: %s", subscription, errorResponse);
  }
}
