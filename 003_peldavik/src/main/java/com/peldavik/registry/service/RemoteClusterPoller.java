package com.peldavik.registry.service;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseListener;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.FEDERATION$GetClustersResponse;
import com.peldavik.proto.FEDERATION$RemoteClusterConfiguration;

import java.io.IOException;

/** Handles the cluster list returned when polling a remote cluster. */
class RemoteClusterPoller implements ResponseListener {

  final FubuRegistry registry;
  final FEDERATION$RemoteClusterConfiguration remoteConfiguration;

  RemoteClusterPoller(FubuRegistry registry, FEDERATION$RemoteClusterConfiguration configuration) {
    this.registry = registry;
    this.remoteConfiguration = configuration;
  }

  @Override
  public void handleClusterResponse(RpcControl control) {
    try {
      FEDERATION$GetClustersResponse response = (FEDERATION$GetClustersResponse) control.get();
      registry.markLocalCluster(response.getClusterList(), response.getThisClusterUuid());
    } catch (IOException | ErrorResponseException e) {
      Logging.logMessage(
          6,
          this,
          "Error while polling remote cluster %s: %s",
          remoteConfiguration.getUuid(),
          e.getMessage());
    }
  }
}
