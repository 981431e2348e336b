/*
 * Handles the asynchronous reply to a cluster-list call made against one remote cluster, passing
 * the returned clusters and the responder's own cluster UUID to the registry's markLocalCluster.
 */
package com.peldavik.registry.service;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.FEDERATION$GetClustersResponse;
import com.peldavik.proto.FEDERATION$RemoteClusterConfiguration;

import java.io.IOException;

/** Handles the cluster list returned when polling a remote cluster. */
class RemoteClusterPoller implements RpcListener {

  final FederationService registry;
  final FEDERATION$RemoteClusterConfiguration remoteConfiguration;

  RemoteClusterPoller(FederationService registry, FEDERATION$RemoteClusterConfiguration configuration) {
    this.registry = registry;
    this.remoteConfiguration = configuration;
  }

  @Override
  public void onResponse(RpcControl control) {
    try {
      // The cast assumes the reply is a GetClustersResponse. Any other type throws
      // ClassCastException, which is rethrown below rather than logged.
      FEDERATION$GetClustersResponse response = (FEDERATION$GetClustersResponse) control.get();
      registry.markLocalCluster(response.getClusterList(), response.getThisClusterUuid());
    } catch (Exception exception) {
      // get() throws the call's IOException without declaring it.
      if (!(exception instanceof IOException)) {
        // Non-IO failures, including any thrown by markLocalCluster, propagate out of onResponse.
        throw exception;
      }
      IOException e = (IOException) exception;
      // An IO failure is only logged with the remote cluster's UUID, and the registry is left
      // unchanged.
      Logging.logMessage(
          Logging.LEVEL_INFO,
          this,
          "Error while polling remote cluster %s: %s",
          remoteConfiguration.getUuid(),
          e.getMessage());
    }
  }
}
