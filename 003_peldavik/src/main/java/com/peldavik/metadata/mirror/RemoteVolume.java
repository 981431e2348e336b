/*
 * Picks the remote metadata device to replicate a volume from and opens RPC channels to it.
 * getTargetDeviceId asks the registry for the volume's replica device ids and caches one of them
 * until reset clears it. Each registry lookup moves on to the next replica in turn. After close,
 * getChannel and getTargetDeviceId throw IO_ERROR. All state-changing methods synchronize on the
 * instance.
 */
package com.peldavik.metadata.mirror;

import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.mirror.subscription.ReplicationSource;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChannel;

import java.util.List;

import lombok.SneakyThrows;

/**
 * {@link ReplicationSource} for remote volumes that uses the registry as source of truth. The target device id is
 * cached to avoid polling the registry too often.
 *
 */
public class RemoteVolume implements ReplicationSource {

  private final String volumeUuid;
  private final ChannelFactory factory;
  /**
   * Zero means no device is chosen yet. getTargetDeviceId fills it and reset puts it back to zero.
   */
  private long targetDeviceId;

  /**
   * Counts registry lookups so that the lookups that follow each reset rotate through the
   * replicas. With three replicas, successive lookups pick index 0, 1, 2, 0. Math.abs keeps the
   * index non-negative once the counter wraps past Integer.MAX_VALUE.
   */
  private int replicaIndex;

  private boolean closed;

  public RemoteVolume(String volumeUuid, ChannelFactory factory) {
    this.volumeUuid = volumeUuid;
    this.factory = factory;
  }

  @Override
  @SneakyThrows
  public synchronized RpcChannel getChannel(long targetDeviceId) {
    if (closed) {
      throw new ErrorResponseException(
          RPC$ErrorType.IO_ERROR, "Channel for source volume " + volumeUuid + " has already been closed.");
    }
    // The channel addresses exactly one device, and NEVER retry means a failure reaches the caller
    // instead of being retried here.
    return factory.createChannel(
        Lists.newArrayList("metadata_device:" + targetDeviceId), RetryOptions$RetryBehavior.NEVER);
  }

  @Override
  public synchronized long getTargetDeviceId() throws ErrorResponseException {
    if (closed) {
      throw new ErrorResponseException(
          RPC$ErrorType.IO_ERROR, "Channel for source volume " + volumeUuid + " has already been closed.");
    }
    // Fetch the volume from the registry only if the target device is not known.
    if (targetDeviceId == 0) {
      RegistryClientFactory registryClientFactory = new RegistryClientFactory(factory);
      DIRVOLUMESServiceClient volumes = registryClientFactory.defaultDirVolumesClient();
      List<DIRVOLUMES$RegisteredVolume> registryVolumes;
      try {
        registryVolumes = volumes.getVolumes(
            DIRVOLUMES$GetVolumesRequest.newBuilder().addUuid(volumeUuid).build()).getVolumeList();
      } catch (Exception caught) {
        // the callee throws its PBRPCException unchecked
        if (!(caught instanceof PBRPCException)) {
          // Other exceptions propagate unchanged. Only PBRPCException is turned into an
          // ErrorResponseException that carries the server's error response.
          throw caught;
        }
        PBRPCException e = (PBRPCException) caught;
        throw new ErrorResponseException(e.getErrorResponse());
      }

      if (registryVolumes.size() == 0) {
        throw new ErrorResponseException(
            RPC$ErrorType.ENTITY_NOT_FOUND, "Volume %s does not exist at registry %s.",
            volumeUuid,
            ChannelFactory.REGISTRY_RPC_TARGET);
      }
      // The check runs only with assertions enabled. Without them, the first returned volume is
      // used.
      assert registryVolumes.size() == 1 : "Got more than one volume for uuid " + volumeUuid + " at registry " +
          ChannelFactory.REGISTRY_RPC_TARGET + ": " + registryVolumes;
      if (registryVolumes.get(0).getDeleted()) {
        throw new ErrorResponseException(
            RPC$ErrorType.ENTITY_NOT_FOUND, "Volume %s has already been deleted at registry %s.",
            volumeUuid,
            ChannelFactory.REGISTRY_RPC_TARGET);
      }
      List<Long> replicaDeviceIdsList = registryVolumes.get(0)
          .getReplicaDeviceIdsList();
      // A volume that is registered but has no replicas gives INVALID_ARGUMENTS, not
      // ENTITY_NOT_FOUND.
      if (replicaDeviceIdsList.size() == 0) {
        throw new ErrorResponseException(
            RPC$ErrorType.INVALID_ARGUMENTS, "Volume %s at %s has no replicas.",
            volumeUuid, ChannelFactory.REGISTRY_RPC_TARGET);
      }

      // Get the next replica.
      targetDeviceId = replicaDeviceIdsList.get(
          Math.abs(replicaIndex++ % replicaDeviceIdsList.size()));
    }
    return targetDeviceId;
  }

  @Override
  public synchronized void reset() {
    // The next getTargetDeviceId call queries the registry again and advances to the next replica.
    targetDeviceId = 0L;
  }

  @Override
  public String getDatabaseName() {
    return volumeUuid;
  }

  @Override
  public synchronized void close() {
    closed = true;
  }

  @Override
  public synchronized boolean isClosed() {
    return closed;
  }

  @Override
  public ChannelFactory getChannelFactory() {
    return factory;
  }
}
