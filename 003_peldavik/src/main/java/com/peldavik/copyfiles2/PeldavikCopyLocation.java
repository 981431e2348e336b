/*
 * Adapts one metadata volume to the copy worker client interface by turning each call into an
 * asynchronous metadata or forwarding-client request. The constructor prepares a location builder
 * that holds the volume id and the registry service names, and getCopyLocation adds a file id on
 * each call. Replies come back through small handler objects that convert metadata responses or IO
 * errors for the caller's ResultHandler. Copy and child-listing requests are first wrapped by the
 * session executor under the registry name.
 */
package com.peldavik.copyfiles2;

import com.google.common.collect.ImmutableSet;
import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.ReplicaPlacement;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik$Builder;

import java.util.Collection;
import java.util.Collections;

public class PeldavikCopyLocation implements CopyWorkerClient {

  private final ByteString volumeId;

  /**
   * The builder is shared across calls; getCopyLocation only replaces its file id before building.
   */
  private final COPYWORKER$CopyLocationPeldavik$Builder locationBuilder;

  private final String volumePath;
  final LocalRegistry localRegistry;

  private final TaskExecutor sessions;
  final MetadataRequestFactory metadataService;
  final CopyRateLimiter rateLimiter;

  final RemoteEcRequestDispatcher taskContext;
  final ForwardingClient client;

  private final String registryName;

  public PeldavikCopyLocation(String registryName, ByteString volumeId, Collection registryServices, LocalRegistry localRegistry,
          TaskExecutor sessions, MetadataRequestFactory metadataService, CopyRateLimiter rateLimiter, RemoteEcRequestDispatcher taskContext,
          ForwardingClient client) {
    // With assertions enabled, at least one registry service is required; each one is added to the
    // location as a string.
    assert !registryServices.isEmpty() : "localRegistryServices must be set to the local cluster.";

    this.registryName = registryName;
    this.volumeId = volumeId;
    // UTF-8 text of the volume id, passed as the volume argument when deleting.
    this.volumePath = volumeId.toStringUtf8();
    this.localRegistry = localRegistry;
    this.sessions = sessions;
    this.metadataService = metadataService;
    this.rateLimiter = rateLimiter;
    this.taskContext = taskContext;
    this.client = client;
    this.locationBuilder = COPYWORKER$CopyLocationPeldavik.newBuilder().setVolumeBytes(volumeId);
    for (Object r : registryServices) {
      locationBuilder.addRegistry((String) r);
    }
  }

  /**
   * Fetch the metadata entry for fileId.
   */
  @Override
  public void ensureFile(long fileId, ResultHandler callback) {
    metadataService.getFileMetadataEntry(volumeId, fileId, new StatForwardingHandler(this, callback));
  }

  @Override
  public void estimateFileCountAndSize(ResultHandler callback) {
    // Uses logical replica placement and an empty set, and gives the result straight to callback.
    metadataService.getSizeAndFileCount(volumeId, ReplicaPlacement.LOGICAL, Collections.emptySet(), callback);
  }

  @Override
  public COPYWORKER$CopyLocation getCopyLocation(SourceFileInfo file) {
    // setFileId overwrites the id from the previous call, so the location is built from the
    // builder's current state.
    return COPYWORKER$CopyLocation.newBuilder().setLocationPeldavik(locationBuilder.setFileId(file.getFileId())).build();
  }

  @Override
  public void deleteFile(SourceFileInfo file, ResultHandler callback) {
    // The isWithinTombstoneExpiry result for the file's atime and ctime is sent with the parent
    // id, name and timestamps. TimestampSetHandler maps the reply to a compare result.
    boolean tombstoneExpired = FileMetadataRecord.isWithinTombstoneExpiry(file.getStat().getAtimeS(), file.getStat().getCtimeS());
    client.sendStringRequest(volumePath, file.getParentId(), file.getName(), file.getStat().getAtimeS(), file.getStat().getCtimeS(), tombstoneExpired,
            new TimestampSetHandler(this, callback));
  }

  @Override
  public void startCopy(SourceFileInfo file, int sourceReplicationFactor, ResultHandler callback)
      throws ErrorResponseException {
    // The callback is wrapped by the session executor under the registry name before the
    // replication factor update is sent.
    ResultHandler targetCallback = sessions.guardFuture(registryName, new TargetFileCallback(this, file, callback));
    FileMetadataRecord stat = file.getStat();
    metadataService.updateReplicationFactor(volumeId, stat, sourceReplicationFactor, targetCallback);
  }

  public void fetchChildren(SourceFileInfo file, ResultHandler handler) {
    ResultHandler guarded = sessions.guardFuture(registryName, new CopyOperationCallback(this, handler));
    // A null from guardFuture means no request is sent and the handler is not called here.
    if (guarded == null) {
      return;
    }
    metadataService.verifyPlacement(volumeId, file.getFileId(), ImmutableSet.of(), guarded);
  }

  public ByteString getVolumeId() {
    return volumeId;
  }
}
