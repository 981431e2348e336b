package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.asyncreplication.AsyncReplicationStreamCallback;
import com.peldavik.metadata.asyncreplication.MetadataWriter;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.mirroring.MirrorHandle;
import com.peldavik.metadata.attributes.mirroring.MirrorManager;
import com.peldavik.metadata.fileops.FileForgetter;
import com.peldavik.mirror.subscription.StreamRegistry;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.replication.ReplicaAction;
import com.peldavik.replication.ReplicaInfo;
import com.peldavik.replication.ReplicaRole;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryProvider;
import com.peldavik.rpc.RpcClient;
import lombok.SneakyThrows;

/**
 * {@link ReplicaAction} that can start and stop mirroring for a volume.
 *
 */
public class VolumeMirror implements ReplicaAction {

  /**
   * The mirror manager handles the actual mirroring.
   */
  private final MirrorManager mirrorManager;
  private final MirrorHandle mirrorHandle;
  private final VolumeCache volumeCache;
  private final ChannelFactoryProvider channelFactory;
  private final VolumeBackendFactory backendFactory;
  private final StreamRegistry scheduler;
  private final MetadataWriter config;

  /**
   * Must be set through setBackend before apply or startMirroring, since both dereference it.
   */
  private VolumeMetadataStore backend;

  private final long deviceId;
  private final ByteString volumeId;

  /**
   * True from a successful startMirroring until unregisterMirror; read and written under this
   * object's monitor.
   */
  private boolean started;

  private final FileForgetter locations;

  public VolumeMirror(long deviceId, ByteString volumeId, MirrorManager mirrorManager,
      VolumeCache volumeCache, ChannelFactoryProvider channelFactory, RpcClient client,
      VolumeBackendFactory backendFactory, StreamRegistry scheduler,
      MetadataWriter config, FileForgetter locations) {
    this.deviceId = deviceId;
    this.volumeId = volumeId;
    this.mirrorManager = mirrorManager;
    this.volumeCache = volumeCache;
    this.channelFactory = channelFactory;
    this.backendFactory = backendFactory;
    this.scheduler = scheduler;
    this.config = config;
    this.locations = locations;
    // The handle is taken once here and later consulted by isReadyToMirror.
    mirrorHandle = mirrorManager.getHandle();
  }

  public ByteString getVolumeId() {
    return this.volumeId;
  }

  /**
   * Start or stop mirroring depending on the replica role.
   *
   */
  @Override
  public void apply(ReplicaInfo replicaInfo) {
    // No mirroring while the initial checkpoint is pending.
    if (backend.isInitialCheckpointPending()) {
      return;
    }
    // A primary replica starts mirroring and any other role stops it. No result handler is passed
    // here.
    if (replicaInfo.getRole() == ReplicaRole.PRIMARY) {
      try {
        startMirroring(null);
      } catch (ErrorResponseException e) {
        // Failures are only logged, so apply never throws ErrorResponseException.
        Logging.logMessage(
            Logging.LEVEL_WARN, this, "(d:%d) Could not start mirroring for volume %s: %s", deviceId,
            replicaInfo.getDatabaseName(), e.getMessage());
      }
    } else {
      try {
        Logging.logMessage(
            Logging.LEVEL_INFO, this, "(d:%d) Stopping mirroring for volume %s because primary state was lost.",
            deviceId, replicaInfo.getDatabaseName());
        // Stop without forcing the mirror to close.
        unregisterMirror(false);
      } catch (ErrorResponseException e) {
        Logging.logMessage(
            Logging.LEVEL_WARN, this, "(d:%d) Could not stop mirroring for volume %s: %s", deviceId,
            replicaInfo.getDatabaseName(), e.getMessage());
      }
    }
  }

  /**
   * Start mirroring for this volume.
   *
   */
  @SneakyThrows
  public synchronized boolean start(ResultHandler handler) {
    return startMirroring(handler);
  }

  /**
   * Stop mirroring for the given volume.
   *
   * @param force if set to <code>true</code>, the mirror will be forced to close.
   */
  @SneakyThrows
  public synchronized boolean stopMirroring(boolean force) {
    return unregisterMirror(force);
  }

  public synchronized boolean isStarted() {
    return started;
  }

  /** True while mirroring runs and the source can be reached. */
  @SneakyThrows
  public synchronized boolean isConnected() {
    return started && mirrorHandle.canMirror();
  }

  private synchronized boolean startMirroring(ResultHandler handler) throws ErrorResponseException {
    assert backend != null;
    // A second start is a no-op that returns false and leaves the running mirror untouched.
    if (started) {
      return false;
    }
    String volumeIdString = volumeId.toStringUtf8();
    DIRVOLUMES$RegisteredVolume volume = volumeCache.getVolume(volumeId);
    // Volumes missing from the cache or without an async replication source are not mirrored. Then
    // started stays false and is returned.
    if (hasAsyncReplication(volume)) {
      ProtocolStringList remoteRegistryTargets =
          volume.getAsyncReplicationSource().getOBSOLETERemoteRegistryTargetList();
      ChannelFactory channelFactory = this.channelFactory.getChannelFactory(remoteRegistryTargets);

      String remoteVolumeUuid = volume.getAsyncReplicationSource().getRemoteVolumeUuid();
      RemoteVolume remoteSource = new RemoteVolume(remoteVolumeUuid, channelFactory);

      MirroringCheckpointPreprocessor checkpointPreprocessor =
          new MirroringCheckpointPreprocessor(
              null, remoteVolumeUuid, volumeId, backend, volumeCache, volume.getReplicaDeviceIdsList());
      AsyncReplicationStreamCallback callback =
          new AsyncReplicationStreamCallback(volumeIdString, remoteVolumeUuid,
              remoteRegistryTargets, config);
      MirrorReplayer replayer =
          new MirrorReplayer(
              null,
              volumeId,
              volume.getAsyncReplicationSource().getRemoteVolumeUuidBytes(),
              backendFactory,
        config, locations);

      // If start throws, started stays false and the mirror is not registered with the manager.
      mirrorManager.start(
          remoteSource, replayer, checkpointPreprocessor, scheduler,
          volume.getReplicaDeviceIdsList(), handler, callback);
      started = true;
      mirrorManager.register(this);
    }
    return started;
  }

  /**
   * @param backend the backend to set
   */
  public void setBackend(VolumeMetadataStore backend) {
    // A backend may only be replaced by the same instance or after the previous one was closed.
    assert this.backend == null || this.backend == backend || this.backend.isClosed() :
        "Previous VolumeBackend has not been closed.";
    this.backend = backend;
  }

  /**
   * Checks if a volume is ready for mirroring.
   * 1. The mirror handle allows mirroring
   * 2. The preprocessing state is NONE or VOLUME_FETCHED
   *
   */
  public boolean isReadyToMirror() {
    try {
      // A refusal from the handle is final. A non-retryable error is reported and then falls
      // through to the preprocessing-state check.
      if (!mirrorHandle.canMirror()) {
        return false;
      }
    }
    catch (ErrorResponseException exception) {
      // On retryable errors, keep the current mirroring state.
      if (exception.getErrorType() == RPC$ErrorType.RETRY) {
        // Ready only if mirroring already runs, so a running mirror keeps going and a stopped one
        // stays stopped.
        return isStarted();
      } else {
        ErrorReporter.report(exception);
      }
    }

    // Only mirror in the NONE and VOLUME_FETCHED preprocessing states.
    switch (volumeCache.getPreprocessingState(volumeId)) {
      case NONE:
      case VOLUME_FETCHED:
        return true;
      default:
        return false;
    }
  }

  /**
   * True, if there is a remote source registered for the volume.
   *
   * @param volume to check.
   */
  public static boolean hasAsyncReplication(DIRVOLUMES$RegisteredVolume volume) {
    // A null volume counts as having no async replication.
    return volume != null && volume.hasAsyncReplicationSource();
  }

  /**
   * @return value of deviceId
   */
  public long getDeviceId() {
    return deviceId;
  }

  /**
   *
   * @return false if was already stopped
   */
  private synchronized boolean unregisterMirror(boolean force) throws ErrorResponseException {
    // Returns false without touching the manager if mirroring is not running.
    if (!started) {
      return false;
    }
    // Unregisters before closing and clears started last; if close throws, started stays true.
    mirrorManager.unregister(this);
    mirrorManager.close(force);
    started = false;
    return true;
  }
}
