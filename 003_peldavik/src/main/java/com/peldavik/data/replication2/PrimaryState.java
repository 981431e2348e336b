/*
 * Joins two independent completions for a primary operation: the local primary's authority,
 * reported through the handler from getAuthority, and the remote epoch quorum, reported by
 * EpochAckCounter. Each side sets its flag under the monitor. Whichever side finishes second calls
 * completeIfReady outside the lock, which sends success or the errors collected by recordResponse
 * to resultCallback.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class PrimaryState {

  private final QuorumResponseHandler resultCallback;
  private final ResponseHandler authority;
  private final int replicaCount;
  final ResultHandler ackCounter;

  boolean quorumReached;
  boolean authorityEstablished;
  private final int quorumSize;
  volatile QuorumError responseTracker;

  PrimaryState(String fileId, int replicaCount, int quorumSize, QuorumResponseHandler resultCallback) {
    assert quorumSize >= 0;
    assert replicaCount >= quorumSize;

    this.resultCallback = resultCallback;
    this.replicaCount = replicaCount;
    this.quorumSize = quorumSize;

    this.authority = new AuthorityCallback(this, fileId);
    // A zero quorum is acknowledged at once. ackCounter is still built when there are replicas,
    // and it then starts completed, so it never calls back again.
    if (quorumSize == 0) {
      onEpochAcknowledged();
    }
    // With no replicas there is no counter, so createCompletionCallback must not be called (its
    // assert).
    if (replicaCount <= 0) {
      ackCounter = null;
    } else {
      assert replicaCount > 0;

      this.ackCounter = new EpochAckCounter(this, quorumSize, fileId, replicaCount);
    }
  }

  ResponseHandler getAuthority() {
    return authority;
  }

  ResultHandler createCompletionCallback(ConfigHelper b) {
    assert b != null;
    assert ackCounter != null;

    return new CompletionCallback(this, b);
  }

  synchronized final void recordResponse(ConfigHelper target, RPC$RPCHeader$ErrorResponse error) {
    if (responseTracker == null) {
      // Created lazily on the first error, so a null tracker in completeIfReady means nothing
      // failed.
      responseTracker = new QuorumError(replicaCount);
    }
    if (target == null) {
      responseTracker.setLocalError(error);
    } else {
      responseTracker.addReplicaError(target, error);
    }
  }

  /**
   * Called once the local primary has established, or failed to establish,
   * authoritative state.
   */
  final void onAuthorityEstablished(OperationContext context) {
    boolean completeIfReady = false;
    synchronized (this) {
      assert !authorityEstablished;
      authorityEstablished = true;

      if (quorumReached) {
        completeIfReady = true;
      }
    }

    if (completeIfReady) {
      completeIfReady(context);
    }
  }

  final void onEpochAcknowledged() {
    boolean completeIfReady = false;
    synchronized (this) {
      assert !quorumReached;
      quorumReached = true;

      if (authorityEstablished) {
        completeIfReady = true;
      }
    }

    if (completeIfReady) {
      completeIfReady(OperationContext.empty());
    }
  }

  /**
   * Reports success or the collected errors once both the local primary and
   * the remote replicas are done.
   */
  private void completeIfReady(OperationContext context) {
    assert !Thread.holdsLock(this);

    QuorumResponseHandler signal = this.resultCallback;
    if (responseTracker == null) {
      signal.send(null, context);
    } else if (responseTracker.hasLocalError() || replicaCount - responseTracker.count() < quorumSize) {
      signal.handle(responseTracker, context);
    } else {
      signal.send(null, context);
    }
  }
}
