/*
 * Collects edits to one filesystem volume message and tracks which event streams those edits
 * touch. Reads go through getCurrentVolume, which returns the pending builder once an edit exists
 * and the original message before that. Each setter first compares against the current value and
 * returns early when nothing would change. Otherwise getMutableBuilder records the setter's
 * VolumeType and copies the original into a builder on first use. Callers must drain the collected
 * events with drainChangeEvents before calling build, which returns the updated message, or the
 * original one for a deletion.
 */
package com.peldavik.d.model;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource$Builder;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSourceOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationState;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationState$Builder;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationStateOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$CORSConfiguration;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume$Builder;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.proto.DIRDATAMODEL$WebsiteConfiguration;
import com.peldavik.registry.streaming.VolumeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

/** Mutable view of a volume that collects pending updates and the resulting change events. */
public class MutableVolume extends Volume {

  // Original volume; null for a newly created volume.
  private final DIRDATAMODEL$FilesystemVolume volume;

  // Holds the pending updates; null as long as nothing was changed.
  private DIRDATAMODEL$FilesystemVolume$Builder builder;

  // Pending change events that need to be notified.
  private EnumSet<VolumeType> changeEvents;

  // For existing volumes this flag indicates a delete operation.
  private boolean deleted;

  /**
   * Wraps an existing volume. No builder exists until the first real change, and the event set
   * starts empty, so hasPendingUpdates is false at this point.
   */
  MutableVolume(VolumeUpdateContext context, DIRDATAMODEL$FilesystemVolume volume) {
    super(context);
    assert !context.getVolume().getDeleted();
    this.volume = volume;
    this.changeEvents = EnumSet.noneOf(VolumeType.class);
  }

  /**
   * Wraps a volume being created. The given builder is the pending state from the start and the
   * original stays null. Creation is reported on the lifecycle stream, plus the S3 stream when the
   * builder already carries S3 metadata.
   */
  MutableVolume(
      VolumeUpdateContext context, DIRDATAMODEL$FilesystemVolume$Builder builderForCreatedVolume) {
    super(context);
    this.volume = null;
    this.builder = builderForCreatedVolume;
    if (builderForCreatedVolume.hasS3Metadata()) {
      this.changeEvents = EnumSet.of(VolumeType.VOLUME_LIFECYCLE, VolumeType.VOLUME_S3);
    } else {
      this.changeEvents = EnumSet.of(VolumeType.VOLUME_LIFECYCLE);
    }
  }

  /**
   * This is the only setter that reports whether it changed anything. An equal tenant id leaves
   * the builder and the events untouched and returns false.
   */
  public boolean setTenantId(String tenantId) {
    if (tenantId.equals(getTenantId())) {
      return false;
    }
    getMutableBuilder(VolumeType.VOLUME_LIFECYCLE).setTenantId(tenantId);
    return true;
  }

  public void setName(String name) {
    if (name.equals(getName())) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_LIFECYCLE).setName(name);
  }

  /**
   * Maintenance timestamps only move forward. With a stored value of 1000, passing 1000 or 900
   * does nothing, while 1500 stores 1500 and adds VOLUME_MAINTENANCE_TIMESTAMPS to the events. The
   * other maintenance setters below follow the same rule.
   */
  public void setLastCleanupMs(long timestampMs) {
    if (timestampMs <= getLastCleanupMs()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastCleanupMs(timestampMs);
  }

  public void updateLastEnforcePlacementAndTiering(long timestampMs) {
    if (timestampMs <= lastEnforcePlacementMs()) {
      return;
    }
    // This call comes first because it guarantees that builder is non-null before the direct
    // builder use below.
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS)
        .setLastEnforcePlacementTaskMs(timestampMs);
    // Tiering is pulled forward, never back. With enforce-placement at 1000 and tiering at 1200, a
    // call with 1100 sets enforce-placement to 1100 and keeps tiering at 1200. A call with 1300
    // sets both to 1300.
    if (lastTieringMs() < timestampMs) {
      // also update last tiering task timestamp, if EnforcePlacement was scheduled at
      // least at the same time
      builder.setLastTieringTaskMs(timestampMs);
    }
  }

  public void setLastRetentionCleanupMs(long timestampMs) {
    if (timestampMs <= getLastRetentionCleanupMs()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS)
        .setLastRetentionCleanupMs(timestampMs);
  }

  public void setLastFinishedScrubMs(long timestampMs) {
    if (timestampMs <= getLastFinishedScrubMs()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS)
        .setLastFinishedScrubMs(timestampMs);
  }

  public void recordSuccessfulScrub(long timestampMs, TaskId taskId) {
    if (timestampMs <= getLastSuccessfulScrubMs()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS)
        .setLastSuccessfulScrubMs(timestampMs);
    // A successful scrub also counts as a finished scrub, so the finished timestamp is raised to
    // match when it is older.
    if (getLastFinishedScrubMs() < timestampMs) {
      builder.setLastFinishedScrubMs(timestampMs);
    }
  }

  public void setLastTieringTaskMs(long timestampMs) {
    if (timestampMs <= lastTieringMs()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS).setLastTieringTaskMs(timestampMs);
  }

  public void setLastPeriodicRecodeMs(long timestampMs) {
    if (timestampMs <= getLastPeriodicRecodeMs()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS)
        .setLastPeriodicRecodeMs(timestampMs);
  }

  public void setErasureRequestTimestampMs(long timestampMs) {
    // Unlike the forward-only timestamps, any value is accepted here, including an earlier one.
    // The only call skipped is one that sets the same value again on a volume that already has a
    // request.
    if (hasErasureRequest() && timestampMs == getErasureRequestTimestampMs()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS)
        .setErasureRequestTimestampMs(timestampMs);
  }

  public void clearErasureRequestTimestampMs() {
    if (!hasErasureRequest()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_MAINTENANCE_TIMESTAMPS).clearErasureRequestTimestampMs();
  }

  public void addS3Bucket(ByteString name) {
    // Valid only on the tenant default bucket volume. The bucket is appended without checking
    // whether the name is already listed.
    assert isDefaultBucketVolume()
        : "not the default bucket volume " + getCurrentVolume();
    getMutableBuilder(VolumeType.VOLUME_S3)
        .getS3MetadataBuilder()
        .addBuckets(DIRDATAMODEL$S3Metadata$Bucket.newBuilder().setNameBytes(name));
  }

  public void removeS3Bucket(ByteString name) {
    // The position is looked up in the current state. The builder is either that same object or a
    // toBuilder copy of it, so the index stays valid for the builder. An unknown name returns
    // before any event is recorded.
    int pos = findBucketIndex(getCurrentVolume().getS3Metadata(), name);
    if (pos < 0) {
      return;
    }
    // On an exclusive volume the whole S3 metadata is cleared, including the exclusive flag,
    // instead of removing one list entry.
    if (isExclusiveBucketVolume()) {
      getMutableBuilder(VolumeType.VOLUME_S3).clearS3Metadata();
    } else {
      getMutableBuilder(VolumeType.VOLUME_S3).getS3MetadataBuilder().removeBuckets(pos);
    }
  }

  /**
   * The names are copied out first because the clear below discards the whole S3 metadata,
   * including the tenant-default and exclusive flags. An empty bucket list returns without
   * recording any event.
   */
  public Collection<ByteString> getAndClearS3BucketNames() {
    Collection<DIRDATAMODEL$S3Metadata$Bucket> buckets = getS3Buckets();
    if (buckets.isEmpty()) {
      return Collections.emptyList();
    }
    Collection<ByteString> toRemove = new ArrayList<>(buckets.size());
    for (DIRDATAMODEL$S3Metadata$Bucket b : buckets) {
      toRemove.add(b.getNameBytes());
    }
    getMutableBuilder(VolumeType.VOLUME_S3).clearS3Metadata();
    return toRemove;
  }

  public void setExclusiveS3Bucket(ByteString bucket) {
    // Returns early on any exclusive volume, even if it holds a different bucket. Otherwise the
    // volume must hold no buckets and must not be the tenant default, and the flag and the single
    // bucket are set together under one VOLUME_S3 event.
    if (isExclusiveBucketVolume()) {
      return;
    }
    assert getS3Buckets().isEmpty()
        : "volume not exclusive";
    assert !isDefaultBucketVolume()
        : "tenant default must not be exclusive";
    getMutableBuilder(VolumeType.VOLUME_S3)
        .getS3MetadataBuilder()
        .setExclusiveVolumeBucket(true)
        .addBuckets(DIRDATAMODEL$S3Metadata$Bucket.newBuilder().setNameBytes(bucket));
  }

  public void setBucketWebsiteConfiguration(
      ByteString bucket, DIRDATAMODEL$WebsiteConfiguration websiteConfiguration) {
    int index = findBucketIndex(getCurrentVolume().getS3Metadata(), bucket);
    // A missing bucket is ignored. An equal configuration is skipped, so a no-op raises no
    // VOLUME_S3 event.
    if (index >= 0 && !websiteConfiguration.equals(getBucketWebsiteConfiguration(bucket))) {
      getMutableBuilder(VolumeType.VOLUME_S3)
          .getS3MetadataBuilder()
          .getBucketsBuilder(index)
          .setWebsiteConfiguration(websiteConfiguration);
    }
  }

  public void clearBucketWebsiteConfiguration(ByteString bucket) {
    int index = findBucketIndex(getCurrentVolume().getS3Metadata(), bucket);
    // Clears only when the bucket exists and currently has a website configuration, so repeated
    // clears record no events.
    if (index >= 0 && getCurrentVolume().getS3Metadata().getBuckets(index).hasWebsiteConfiguration()) {
      getMutableBuilder(VolumeType.VOLUME_S3)
          .getS3MetadataBuilder()
          .getBucketsBuilder(index)
          .clearWebsiteConfiguration();
    }
  }

  public void setBucketCorsConfiguration(
      ByteString bucket, DIRDATAMODEL$CORSConfiguration corsConfiguration) {
    int index = findBucketIndex(getCurrentVolume().getS3Metadata(), bucket);
    if (index >= 0 && !corsConfiguration.equals(getBucketCorsConfiguration(bucket))) {
      getMutableBuilder(VolumeType.VOLUME_S3)
          .getS3MetadataBuilder()
          .getBucketsBuilder(index)
          .setCorsConfiguration(corsConfiguration);
    }
  }

  public void clearBucketCorsConfiguration(ByteString bucket) {
    int index = findBucketIndex(getCurrentVolume().getS3Metadata(), bucket);
    // Same guard as the website case: an absent bucket or an absent CORS configuration leaves
    // builder and events untouched.
    if (index >= 0 && getCurrentVolume().getS3Metadata().getBuckets(index).hasCorsConfiguration()) {
      getMutableBuilder(VolumeType.VOLUME_S3)
          .getS3MetadataBuilder()
          .getBucketsBuilder(index)
          .clearCorsConfiguration();
    }
  }

  public void setTenantDefaultBucket() {
    if (isDefaultBucketVolume()) {
      return;
    }
    getMutableBuilder(VolumeType.VOLUME_S3).getS3MetadataBuilder().setTenantDefault(true);
  }

  public void setAsyncReplicationState(DIRDATAMODEL$AsyncReplicationStateOrBuilder state) {
      // Compares against the current state before touching the builder, so an equal state records
      // no VOLUME_MIRRORING event.
      if (getCurrentVolume().getAsyncReplicationStateOrBuilder().equals(state)) {
        return;
      }
    // The protobuf setter has separate overloads for a message and for a builder. The builder
    // overload builds the value at this point, so the argument is cast to whichever type it is.
    if (state instanceof DIRDATAMODEL$AsyncReplicationState$Builder) {
      getMutableBuilder(VolumeType.VOLUME_MIRRORING)
          .setAsyncReplicationState((DIRDATAMODEL$AsyncReplicationState$Builder) state);
    } else {
      getMutableBuilder(VolumeType.VOLUME_MIRRORING)
          .setAsyncReplicationState((DIRDATAMODEL$AsyncReplicationState) state);
    }
  }

  public void setAsyncReplicationSource(DIRDATAMODEL$AsyncReplicationSourceOrBuilder source) {
    if (getCurrentVolume().getAsyncReplicationSourceOrBuilder().equals(source)) {
      return;
    }
    if (source instanceof DIRDATAMODEL$AsyncReplicationSource$Builder) {
      getMutableBuilder(VolumeType.VOLUME_MIRRORING)
          .setAsyncReplicationSource((DIRDATAMODEL$AsyncReplicationSource$Builder) source);
    } else {
      getMutableBuilder(VolumeType.VOLUME_MIRRORING)
          .setAsyncReplicationSource((DIRDATAMODEL$AsyncReplicationSource) source);
    }
  }

  public void clearAsyncReplication() {
    // Both fields are cleared together under one VOLUME_MIRRORING event as soon as either one is
    // present.
    if (getCurrentVolume().hasAsyncReplicationState()
        || getCurrentVolume().hasAsyncReplicationSource()) {
      getMutableBuilder(VolumeType.VOLUME_MIRRORING)
          .clearAsyncReplicationSource()
          .clearAsyncReplicationState();
    }
  }

  public void setPreferredPrimaryReplicaDeviceId(long newPrimaryDeviceId) {
    if (newPrimaryDeviceId == getPreferredPrimaryReplicaDeviceId()) {
      return;
    }
    // Device ids of zero or below mean no preferred primary. With a stored id of 7, passing 0
    // clears the field, passing 9 sets it to 9, and passing 7 does nothing.
    if (newPrimaryDeviceId > 0) {
      getMutableBuilder(VolumeType.VOLUME_DATABASE_REPLICATION)
          .getPreferredPrimaryReplicaBuilder()
          .setDeviceId(newPrimaryDeviceId);
    } else {
      getMutableBuilder(VolumeType.VOLUME_DATABASE_REPLICATION).clearPreferredPrimaryReplica();
    }
  }

  public void setReplicas(long replicaSetVersion, Collection replicas) {
    // Device ids must be distinct, but this is checked only when assertions are enabled.
    assert new HashSet<>(replicas).size() == replicas.size()
        : "Replicas not unique " + replicas;
    // Equal versions are accepted. With a stored version of 5, version 4 is ignored, while version
    // 5 or 6 replaces the whole replica list.
    if (replicaSetVersion < getReplicaSetVersion()) {
      // Make sure that a stale version does not override a newer update.
      return;
    }
    // The replica list is rebuilt from scratch in the given order, not merged with the old list.
    getMutableBuilder(VolumeType.VOLUME_DATABASE_REPLICATION).clearReplica();
    for (long deviceId : (Collection<Long>) replicas) {
      builder.addReplica(DIRDATAMODEL$FilesystemVolumeReplica.newBuilder().setDeviceId(deviceId));
    }

    // onReplicasChanged receives the builder with the new replicas but still the previous replica
    // set version, which is written only afterwards.
    onReplicasChanged(builder);
    builder.setReplicaSetVersion(replicaSetVersion);
  }

  /**
   * A repeated call does nothing. Deletion requires an existing volume with no pending edits, so
   * afterwards the deleted flag is the only pending state.
   */
  void markDeleted() {
    if (isDeleted()) {
      return;
    }
    // Should not delete update for a newly created Volume.
    assert volume != null
        : "Must not delete newly created volume: " + this;
    // Delete discards all other updates.
    assert !hasPendingUpdates()
        : "Volume deletion discards pending updates: " + this;

    deleted = true;
    // Deletion only generates an event on the VOLUME_LIFECYCLE event stream.
    changeEvents.add(VolumeType.VOLUME_LIFECYCLE);
  }

  /**
   * True from the start for a created volume. For an existing volume it becomes true after any
   * recorded edit or a deletion; setters that returned early leave it false.
   */
  public boolean hasPendingUpdates() {
    return builder != null || deleted;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /** If there are pending updates they will be visible, else return the original volume. */
  @Override
  protected DIRDATAMODEL$FilesystemVolumeOrBuilder getCurrentVolume() {
    return builder == null ? volume : builder;
  }

  /** Fetches and resets notification events for this update. */
  public Collection drainChangeEvents() {
    // Hands the accumulated set to the caller and starts a fresh empty one, so a second call
    // returns an empty collection until further edits arrive.
    assert hasPendingUpdates() : "Query before serializeUpdate()";
    EnumSet<VolumeType> r = changeEvents;
    changeEvents = EnumSet.noneOf(VolumeType.class);
    return Collections.unmodifiableCollection(r);
  }

  public DIRDATAMODEL$FilesystemVolume build() {
    assert hasPendingUpdates();
    // drainChangeEvents must run before this. For a deletion the untouched original message is
    // returned instead of a built one.
    assert changeEvents.isEmpty() : "volumeChangeNotificationEvents not evaluated and reset";
    if (deleted) {
      return volume;
    }
    return builder.build();
  }

  /**
   * Records the event domain on every call, which is why callers check for a real change first.
   * The copy from the original happens at most once. For a created volume the supplied builder is
   * reused, so the null original is never dereferenced.
   */
  private DIRDATAMODEL$FilesystemVolume$Builder getMutableBuilder(VolumeType domain) {
    changeEvents.add(domain);
    if (builder == null) {
      builder = volume.toBuilder();
    }
    return builder;
  }

}
