/*
 * Keeps a concurrent map from volume uuid bytes to registered volume records. It is filled from a
 * streamed subscription to the volume registry and from local inserts. start opens the stream with
 * an id built from the client id. Each response overwrites map entries and tells listeners when an
 * already cached volume is newly marked deleted or has changed name. Callers can wait for, or test
 * for, the first full list. The class also builds mirrored volume records, reads a volume's
 * preprocessing state from the cache and pushes a new one directly to the registry client.
 */
package com.peldavik.metadata;

import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.RPC$ErrorType.INTERNAL_SERVER_ERROR;
import static com.peldavik.proto.RPC$ErrorType.IO_ERROR;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeInfoRequest;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeInfoResponse;
import com.peldavik.proto.DIRVOLUMES$UpdateAsyncReplicationStateRequest;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource$Builder;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState$PreprocessingState;
import com.peldavik.proto.DIRVOLUMESServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import lombok.SneakyThrows;

public class VolumeCache
    extends StreamSubscription<DIRVOLUMES$StreamVolumeInfoRequest, DIRVOLUMES$StreamVolumeInfoResponse> {
  private final String streamId;
  /**
   * Holds the latest RegisteredVolume seen for each uuid, whether it came from the stream or a
   * local add.
   */
  private final Map volumes;
  private final DIRVOLUMESServiceClient client;
  /**
   * Listeners are called in the order they were added, each time a response reports a deletion or
   * a rename.
   */
  private final List listeners;

  public VolumeCache(String clientId, ScheduledExecutorService executor, DIRVOLUMESServiceClient client) {
    super("volumes", clientId, DIRVOLUMES$StreamVolumeInfoResponse.getDefaultInstance(), executor);
    // For example, client id "abc" gives the stream id "volumes#abc", which start puts in its
    // request.
    streamId = "volumes#" + clientId;
    this.client = client;
    volumes = Maps.newConcurrentMap();
    listeners = new ArrayList();
  }

  public void addListener(VolumeListener listener) {
    listeners.add(listener);
  }

  public void start() {
    // Until this runs, the map holds only volumes added locally.
    startStream(DIRVOLUMES$StreamVolumeInfoRequest.newBuilder().setStreamId(streamId).build());
  }

  @Override
  protected void sendRequest(DIRVOLUMES$StreamVolumeInfoRequest request,
      RpcControl control) {
    // Called by the base subscription to send each stream request through the registry client.
    client.streamVolumeInfo(request, control);
  }

  @Override
  protected void applyResponse(DIRVOLUMES$StreamVolumeInfoResponse response,
      boolean partialUpdate) {
    // Each listed volume replaces the cached entry for its uuid; volumes missing from a response
    // stay in the map.
    for (DIRVOLUMES$RegisteredVolume volume : response.getVolumeList()) {
      DIRVOLUMES$RegisteredVolume prevVol = (DIRVOLUMES$RegisteredVolume) volumes.put(volume.getUuidBytes(), volume);
      // A first sighting fires no events, so a volume that arrives already deleted or renamed
      // notifies nobody.
      if (prevVol == null) {
        continue;
      }
      // Fires only on the change from not deleted to deleted, so a repeated deleted record stays
      // silent.
      if (!prevVol.getDeleted() && volume.getDeleted()) {
        logMessage(LEVEL_INFO, this,
            "Volume %s has been marked deleted in the Registry", volume.getUuid());
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
          VolumeListener listener = (VolumeListener) iterator.next();
          listener.onVolumeDeleted(volume.getUuidBytes());
        }
      }
      // Checked separately from deletion, so one record can fire both a deletion and a rename for
      // the same volume.
      if (!prevVol.getName().equals(volume.getName())) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
          VolumeListener listener = (VolumeListener) iterator.next();
          listener.onVolumeRenamed(volume.getUuidBytes());
        }
      }
    }
  }

  /** Waits for the first full volume list from the registry. */
  public void awaitInitialization() {
    awaitInitialUpdate();
  }

  /** True once the first full volume list has arrived. */
  public boolean isInitialized() {
    return hasInitialResponse();
  }

  public DIRVOLUMES$RegisteredVolume getVolume(ByteString volumeUuidBytes) {
    // Returns null for a uuid that is not cached.
    return (DIRVOLUMES$RegisteredVolume) volumes.get(volumeUuidBytes);
  }

  public void addVolume(ByteString volumeUuidBytes, ByteString tenantDomainBytes, Set deviceIds) {
    // putIfAbsent keeps any existing record, so this only seeds unknown volumes; a later stream
    // record for the uuid replaces the seed.
    volumes.putIfAbsent(
        volumeUuidBytes,
        DIRVOLUMES$RegisteredVolume.newBuilder()
            .setUuidBytes(volumeUuidBytes)
            .setTenantDomainBytes(tenantDomainBytes)
            .addAllReplicaDeviceIds(deviceIds)
            .build());
  }

  public void addMirroredVolume(ByteString volumeUuidBytes,
      ByteString tenantDomainBytes,
      String remoteVolumeUuid,
      List remoteRegistryTargets,
      String remoteRegistryTlsServerName,
      Set deviceIds) {
    DIRVOLUMES$AsyncReplicationSource$Builder asrsOpts = DIRVOLUMES$AsyncReplicationSource.newBuilder()
        .setRemoteVolumeUuid(remoteVolumeUuid);
    // Callers must pass at least one remote registry target.
    assert remoteRegistryTargets != null && remoteRegistryTargets.size() > 0;
    asrsOpts.addAllOBSOLETERemoteRegistryTarget(remoteRegistryTargets);
    volumes.putIfAbsent(
        volumeUuidBytes,
        DIRVOLUMES$RegisteredVolume.newBuilder()
            .setUuidBytes(volumeUuidBytes)
            .setTenantDomainBytes(tenantDomainBytes)
            .setAsyncReplicationSource(asrsOpts)
            .addAllReplicaDeviceIds(deviceIds)
            .build());
  }

  public boolean hasAsyncReplication(ByteString volumeUuidBytes) {
    DIRVOLUMES$RegisteredVolume volumeInfo = (DIRVOLUMES$RegisteredVolume) volumes.get(volumeUuidBytes);
    if (volumeInfo == null) {
      // An unknown uuid counts as not replicated, and no error is raised.
      return false;
    }
    return volumeInfo.hasAsyncReplicationSource();
  }

  @SneakyThrows
  public void updatePreprocessingState(ByteString volumeUuidBytes,
      DIRVOLUMES$AsyncReplicationState$PreprocessingState newState) {
    try {
      DIRVOLUMES$UpdateAsyncReplicationStateRequest request =
          DIRVOLUMES$UpdateAsyncReplicationStateRequest.newBuilder()
              .setVolumeUuidBytes(volumeUuidBytes)
              .setAsyncReplicationState(
                  DIRVOLUMES$AsyncReplicationState.newBuilder()
                      .setPreprocessingState(newState))
              .build();
      // Only the registry is told; the cached record stays unchanged, so getPreprocessingState
      // returns the old state until that record is replaced.
      client.updateAsyncReplicationState(request);
    } catch (Exception caught) {
      // the callee throws its IOException unchecked
      if (!(caught instanceof IOException)) {
        throw caught;
      }
      IOException ioe = (IOException) caught;
      // An IOException becomes IO_ERROR; SneakyThrows lets this checked exception leave a method
      // that declares no throws.
      throw new ErrorResponseException(IO_ERROR, ioe);
    }
  }

  @SneakyThrows
  public DIRVOLUMES$AsyncReplicationState$PreprocessingState getPreprocessingState(ByteString volumeUuidBytes) {
    DIRVOLUMES$RegisteredVolume volumeInfo = getVolume(volumeUuidBytes);
    // An unknown uuid is reported as INTERNAL_SERVER_ERROR, not as a missing volume.
    if (volumeInfo == null)
      throw new ErrorResponseException(INTERNAL_SERVER_ERROR,
          "Unknown mirrored volume: " + volumeUuidBytes.toStringUtf8());
    DIRVOLUMES$AsyncReplicationState state = volumeInfo.getAsyncReplicationState();
    if (state == null)
      throw new ErrorResponseException(INTERNAL_SERVER_ERROR,
          "Not a mirrored volume: " + volumeUuidBytes.toStringUtf8());
    return state.getPreprocessingState();
  }

  @Override
  protected String describe() {
    return client.toString();
  }

  /** Adds volume to the internal cache. */
  void putVolume(ByteString uuid, DIRVOLUMES$RegisteredVolume volume) {
    // Unlike addVolume, this overwrites any existing entry and notifies no listeners.
    volumes.put(uuid, volume);
  }
}
