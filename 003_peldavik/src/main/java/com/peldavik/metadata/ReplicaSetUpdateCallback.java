/*
 * Reports the outcome of a replica set update RPC to the Registry through a ResultHandler.
 * control.get() surfaces the RPC result. On success the new device ids and version are logged, and
 * the handler succeeds with null. An IOException is logged as a warning and sent to the handler as
 * an error response, and any other exception is rethrown.
 */
package com.peldavik.metadata;

import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcCompletionListener;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.io.IOException;

/** Handles the Registry's reply to a replica set update. */
class ReplicaSetUpdateCallback implements RpcCompletionListener {
  final ReplicaSetUpdater owner;
  final ByteString volumeUuid;
  final ReplicaSet replicaSet;
  final ResultHandler callback;

  ReplicaSetUpdateCallback(
      ReplicaSetUpdater owner, ByteString volumeUuid,
      ReplicaSet replicaSet, ResultHandler callback) {
    this.owner = owner;
    this.volumeUuid = volumeUuid;
    this.replicaSet = replicaSet;
    this.callback = callback;
  }

  @Override
  public void onComplete(RpcControl control) {
    try {
      control.get();
      logMessage(LEVEL_INFO, this,
          "Updated replica set of volume %s to %s (version %d)",
          volumeUuid.toStringUtf8(), replicaSet.getDeviceIds(),
          replicaSet.getVersion());
      callback.succeed(null);
    } catch (Exception caught) {
      // the callee throws its IOException unchecked
      if (!(caught instanceof IOException)) {
        // Non-IO failures propagate to whoever invoked onComplete, and the handler is never told.
        throw caught;
      }
      IOException ioe = (IOException) caught;
      // The warning is logged against the owning updater, not against this callback.
      logMessage(LEVEL_WARN, owner, "Failed to update replica set of volume %s "
              + "to %s (v:%d) in Registry: %s",
          volumeUuid.toStringUtf8(), replicaSet.getDeviceIds(),
          replicaSet.getVersion(), ioe);
      callback.fail(com.peldavik.rpc.RpcChecks.toErrorResponse(ioe));
    }
  }
}
