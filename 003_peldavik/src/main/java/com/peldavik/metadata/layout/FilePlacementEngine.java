/*
 * Decides which data devices hold each stripe replica of a file segment, and computes the add and
 * delete steps that repair or improve an existing replica set. New files go through createFile,
 * which builds the first segment through createSegment and placeSegmentDevices. EC stripe recovery
 * uses replaceStripes, repair uses correctReplicaSet (removeReplicas, then relocateReplicas or
 * optimizeReplicas on one shared ReplicaSelector), and single-device swaps use
 * chooseReplacementDevice. Each path builds a PlacementContext from the devices the layout already
 * uses, configures it with the volume's placement configuration and hands it to a ReplicaSelector,
 * retrying without tag filters when the volume allows it. Results and failures go to the
 * PlacementRecorder and the shared counters.
 */
package com.peldavik.metadata.layout;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.devices.DeviceIndex;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.common.placement.CorrectionStatus;
import com.peldavik.common.placement.CorrectionType;
import com.peldavik.common.placement.PlacementCorrection;
import com.peldavik.common.placement.selection.DeviceFilterBuilder;
import com.peldavik.common.placement.selection.DeviceSelectorFactory;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.concurrent.Scheduler;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.DistributionSchemas;
import com.peldavik.metadata.EncryptionKeyProvider;
import com.peldavik.metadata.FileLayoutBuilder;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.SegmentLayout;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet$Builder;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$Segment$Builder;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfigurationOrBuilder;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Places file segments on data devices and computes corrections for replica sets.
 */
public class FilePlacementEngine {
  /**
   * Incremented by one, labelled with the volume prefix plus the file record's volume name,
   * whenever a placement or stripe replacement throws NOT_ENOUGH_RESOURCES for lack of matching
   * devices.
   */
  public static final Counter2 noSuitableDeviceMetric = new Counter2(
      "/mrc/placement/no_suitable_device", Metrics$MetricDescription$Unit.NO_UNIT,
      "Unsuccessful placements due to missing or insufficient suitable data devices");

  /**
   * Incremented when a placement, stripe replacement or correction succeeds or is computed while
   * the selector still reports its failure domain policy as violated; it carries the same volume
   * label as noSuitableDeviceMetric.
   */
  static final Counter2 failureDomainViolatedMetric =
      new Counter2("/metadata/failure_domain_placement_violated",
          Metrics$MetricDescription$Unit.NO_UNIT,
          "Failure domain policy violated due to missing or insufficient suitable data devices");

  /**
   * Measures the whole of createSegment, including the failure path, because the timer is stopped
   * in a finally block.
   */
  private static final LatencyMetric segmentPlacementLatency =
      new LatencyMetric("/metadata/segment_placement/latency",
          "Time in us required to determine the placement of all replicas of a segment.",
          LatencyMetric.DEFAULT_BUCKETS);

  /**
   * Period of the background placement retry started by scheduleRetry; the default here is 300
   * seconds, under the configuration key given.
   */
  private static final TimeConstant availableSpaceCheckInterval =
      new TimeConstant("mrc.available_space_check_interval", 300L, TimeUnit.SECONDS);
  /**
   * Prefix of the metric label; the value appended to it is whatever getVolumeName returns for the
   * file record.
   */
  private static final String volumeUuidPrefix = "volume-uuid=";

  /**
   * One factory shared by every PlacementContext this engine creates through
   * createPlacementContext.
   */
  final DeviceSelectorFactory deviceSelectorFactory;
  /**
   * Source of both the DeviceIndex that selectors pick from and the DeviceTable used to resolve
   * device ids into DeviceInfo objects.
   */
  final DeviceRegistry deviceRegistry;

  /** Records placement decisions. */
  private final PlacementRecorder placementRecorder;

  /**
   * The registry and recorder are kept as given; only the selector factory is built here, once per
   * engine.
   */
  public FilePlacementEngine(DeviceRegistry deviceRegistry, PlacementRecorder recorder) {
    this.deviceRegistry = deviceRegistry;
    this.placementRecorder = recorder;
    deviceSelectorFactory = new DeviceSelectorFactory();
  }

  /**
   * Copies the storage layout and encryption context from the request onto the file record before
   * building the layout, because createSegment reads both back from the record. Returns a builder
   * whose layout has version 1 and exactly one segment starting at offset 0.
   */
  public FileLayoutBuilder createFile(FileCreateRequest request, FileMetadataRecord fileRecord,
                                      InetAddress requesterIp,
                                      EncryptionKeyProvider encryptionKeyProvider) {
    RequestTrace.logLine("FilePlacementEngine:createFile:getEffectiveConfig");
    // The placement context supplies the storage layout, the replication factor, the stripe counts
    // and the volume placement configuration for the new segment.
    PlacementContext2 placementContext = request.getPlacementContext();

    MRCDATAMODEL$StorageLayout storageLayout = placementContext.getStorageLayout();
    fileRecord.setStorageLayout(storageLayout);
    // For any other creation type the record keeps no creation parameters.
    if (request.getSegmentCreationType() ==
        MRCDATAMODEL$FileMetadata$SegmentCreationType.MIXED) {
      // Only store creation parameters if the segment creation type is MIXED.
      fileRecord.setSegmentCreationParameters(request.getSegmentCreationParameters());
    }
    // Must come before the layout builder and createSegment, since both read the encryption
    // context from the record; when it is non-null, createSegment attaches a segment key.
    fileRecord.setEncryptionContext(request.getEncryptionContext());
    // The default, empty file layout is passed because the file has no segments yet, so no earlier
    // segment contributes devices to the placement context. setMixedLayout is read after the
    // record fields above are set.
    FileLayoutBuilder layoutBuilder =
        new FileLayoutBuilder(encryptionKeyProvider)
                 .setStorageLayout(storageLayout)
                 .setEncryptionContext(fileRecord.getEncryptionContext())
                 .setFileLayout(MRCDATAMODEL$FileLayout.newBuilder().setVersion(1)
                     .addSegment(createSegment(
                         placementContext, fileRecord,
                         MRCDATAMODEL$FileLayout.getDefaultInstance(),
                         0L, requesterIp, encryptionKeyProvider)))
                 .setMixedLayout(fileRecord.hasMixedLayout());
    // Traced after the builder is complete, so this line marks the end of segment creation.
    RequestTrace.logLine("FilePlacementEngine:createFile:createSegment");
    return layoutBuilder;
  }

  /**
   * Creates a new segment at the given offset using the given placement config.
   */
  public MRCDATAMODEL$Segment$Builder createSegment(
      PlacementContext2 placementContext,
      FileMetadataRecord fileRecord,
      MRCDATAMODEL$FileLayout layout, long offset,
      InetAddress machineIfany,
      EncryptionKeyProvider encryptionKeyProvider) {
    // Started before any work, so time spent placing and failing is also recorded.
    final LatencyTimer placementLatency = segmentPlacementLatency.start();
    MRCDATAMODEL$Segment$Builder segmentBuilder =
        MRCDATAMODEL$Segment.newBuilder();

    try {
      // Wraps the existing file layout so placeSegmentDevices can collect the devices already used
      // by the file's other segments.
      SegmentLayout segmentLayout =
          new SegmentLayout(layout);
      // Fills start offset, length and one ReplicaSet per stripe into segmentBuilder, or throws
      // NOT_ENOUGH_RESOURCES when too few devices qualify.
      placeSegmentDevices(fileRecord, segmentLayout, offset, machineIfany,
          placementContext, segmentBuilder);

      // A non-null encryption context on the record means every new segment gets its own key from
      // the provider.
      if (fileRecord.getEncryptionContext() != null) {
        segmentBuilder.setSegmentEncryptionKey(
            encryptionKeyProvider.getSegmentKey());
      }

      // A per-segment storage layout is written only for mixed-layout files whose context accepts
      // the record's layout; other segments inherit the file-level layout.
      if (fileRecord.hasMixedLayout() &&
          placementContext.supportsStorageLayout(fileRecord.getStorageLayout())) {
        segmentBuilder.setStorageLayout(placementContext.getStorageLayout());
      }

      return segmentBuilder;
    } finally {
      // Runs on both the return and the exception path.
      placementLatency.stop();
    }
  }

  /**
   * Throws ErrorResponseException without declaring it, through the SneakyThrows annotation.
   */
  @SneakyThrows
  protected void placeSegmentDevices(
      FileMetadataRecord fileRecord,
      SegmentLayout segmentLayout,
      long offset,
      InetAddress machineIfany,
      PlacementContext2 placementContext,
      MRCDATAMODEL$Segment$Builder segmentBuilder) {
    // Segment size, replication factor and stripe count must all be positive; the checks below
    // throw IllegalArgumentException otherwise.
    final long segmentSize = placementContext.getSegmentSizeBytes();
    final int replicationFactor = placementContext.getReplicationFactor();
    // Stripes per replica counts data plus code stripes, e.g. a 4+2 code yields 6 and a plain
    // replicated schema with one data stripe and no code stripes yields 1.
    final int stripesPerReplica = placementContext.getDistributionSchema()
        .getDataStripeCount() +
        placementContext.getDistributionSchema().getCodeStripeCount();
    VOLUMECONFIGURATION$PlacementConfigurationOrBuilder volumeConfig =
        placementContext.getPlacementConfiguration();

    Preconditions.checkArgument(segmentSize > 0);
    Preconditions.checkArgument(replicationFactor > 0);
    Preconditions.checkArgument(stripesPerReplica > 0);

    RequestTrace.logLine("FilePlacementEngine:createSegment:calcStripeCountAndLength");

    DeviceIndex deviceIndex = deviceRegistry.getDeviceIndex();

    // The context starts from the devices of the file's existing segments and gets an empty
    // exclusion list at this segment's offset, since the new segment has no devices yet.
    PlacementContext segmentPlacementContext =
        createPlacementContext(segmentLayout.getDevicesIn(deviceRegistry.getDeviceTable()));
    segmentPlacementContext.configure(volumeConfig,
        placementContext.getDistributionSchema());
    segmentPlacementContext.setOffsetExclusions(offset, Collections.emptyList());

    // First attempt is strict: forgiving is false, so required and forbidden device tags from the
    // volume config apply.
    ReplicaSelector selector = newPlacementSelector(machineIfany,
        segmentPlacementContext,
        volumeConfig, deviceIndex, false,
        placementContext.getDistributionSchema());

    RequestTrace.logLine("FilePlacementEngine:createSegment:getDeviceStatus");

    boolean isReedSolomon = DistributionSchemas.isReedSolomon(placementContext.getDistributionSchema());
    // Reed-Solomon needs one device per stripe, e.g. 6 for a 4+2 code; replicated layouts need as
    // many devices as the replication factor, e.g. 3. The check happens up front so nextDevice is
    // not expected to return null later.
    int minimumRequired = isReedSolomon ? stripesPerReplica : replicationFactor;
    boolean placementValid = selector.hasMinimalDevices(minimumRequired);
    // Only when the volume allows softened tag requirements is a second selector built without tag
    // filters; otherwise the strict result stands.
    if (!placementValid && volumeConfig.getSoftenTagRequirements()) {
      selector = newPlacementSelector(machineIfany,
          segmentPlacementContext, volumeConfig, deviceIndex,
          true,
          placementContext.getDistributionSchema());
      placementValid = selector.hasMinimalDevices(minimumRequired);
    }

    RequestTrace.logLine("FilePlacementEngine:createSegment:calcSuitableDevices");

    // Before throwing, the failure is logged, counted and recorded with an empty device list so
    // the recorder sees failed placements too.
    if (!placementValid) {
      String msg = "Could not create file " + fileRecord.getFileName().toStringUtf8() +
                   " at volume " + fileRecord.getVolumeName().toStringUtf8() +
                   " because available storage devices do not match the requested stripe x " +
                   "replica configuration: " + stripesPerReplica + " x " + replicationFactor +
                   " [minimal required: " + minimumRequired + "]" +
                   ", got not enough suitable devices out of " + deviceIndex.size() +
                   " available devices [" + TextFormat.shortDebugString(volumeConfig) + "].";
      Logging.logMessage(Logging.LEVEL_WARN, this, msg);
      noSuitableDeviceMetric.record(volumeUuidPrefix + fileRecord.getVolumeName().toStringUtf8(), 1.0);
      placementRecorder.recordPlacement(volumeConfig, fileRecord.getFileName(),
          fileRecord.getVolumeName(), replicationFactor,
          stripesPerReplica, Collections.<DeviceInfo>emptyList());
      throw new ErrorResponseException(RPC$ErrorType.NOT_ENOUGH_RESOURCES, msg);
    }

    segmentBuilder.setStartOffset(offset);
    segmentBuilder.setLength(segmentSize);

    Collection<DeviceInfo> allDevices = new ArrayList<DeviceInfo>();

    // Picks replicationFactor devices for each stripe in turn and stores each stripe as a
    // ReplicaSet of version 1 holding device ids in pick order.
    for (int stripeId = 0; stripeId < stripesPerReplica; stripeId++) {
      MRCDATAMODEL$ReplicaSet$Builder stripeDevices =
          MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1);

      for (int replica = 0; replica < replicationFactor; replica++) {
        DeviceInfo device = selector.nextDevice();

        assert device != null : "Must be established before by checking " +
                                "DataFilePlacement.hasMinimalSuitableDeviceCount().";

        // allDevices collects every pick across all stripes for the placement record.
        stripeDevices.addDeviceId(device.getDeviceRef().getDeviceId());
        allDevices.add(device);
      }

      RequestTrace.logLine("FilePlacementEngine:createSegment:selectDevicesForStripe");

      // For replicated layouts the exclusions are cleared after each stripe, so later stripes may
      // reuse devices picked for earlier ones; Reed-Solomon keeps whatever exclusions the selector
      // has accumulated across stripes.
      if (!isReedSolomon) {
        selector.setExcluded(Collections.emptyList());
      }

      segmentBuilder.addStripe(stripeDevices);

      RequestTrace.logLine("FilePlacementEngine:createSegment:addStripeToProto");
    }

    // A placement can succeed while still breaking the failure domain policy; that is only
    // counted, not treated as an error.
    if (selector.isPlacementViolated()) {
      failureDomainViolatedMetric.record(volumeUuidPrefix + fileRecord.getVolumeName().toStringUtf8(), 1.0);
    }

    // Recorded only once every stripe has been filled.
    placementRecorder.recordPlacement(volumeConfig, fileRecord.getFileName(),
        fileRecord.getVolumeName(), replicationFactor,
        stripesPerReplica, allDevices);

    // The effective failure domain spread is stored only for Reed-Solomon segments or for
    // replication factors of 3 and above, and only if the selector reports a domain type.
    if (isReedSolomon || replicationFactor >= 3) {
      GLOBALCONFIGURATION$FailureDomainType effectiveFailureDomain = selector.getFailureDomainType();
      if (effectiveFailureDomain != null) {
        segmentBuilder.setEffectiveFailureDomainSpread(effectiveFailureDomain);
      }
    }
  }

  /**
   * Select replicas for all given stripes.
   *
   * @param placementContext the placement configuration to use
   * @param fileRecord        the associated file metadata
   * @param stripesToReplace  stripe indices of stripes which require new devices; other stripes
   *                          will be blocked
   * @param devices           list of devices to use for the query
   * @return A map of the restored stripes where the keys are the stripe ids
   *         within the segment instead of the sequential list index.
   */
  @SneakyThrows
  public Map<Integer, Collection<Long>> replaceStripes(
      PlacementContext2 placementContext, FileMetadataRecord fileRecord,
      SegmentLayout layout, int segmentIndex, List<Integer> stripesToReplace,
      DeviceTable devices) {
    // Fails with IllegalStateException for any non-Reed-Solomon schema, before any device lookup.
    Preconditions.checkState(DistributionSchemas.isReedSolomon(
        placementContext.getDistributionSchema()),
        "Replace stripes operations only supported for EC files! " +
        "Segment %s of file %s in volume %s is not an erasure coded according to its placement " +
        "configuration %s, segment layout %s and file metadata %s",
        segmentIndex, fileRecord.getId(), fileRecord.getVolumeName().toStringUtf8(),
        placementContext, layout.getSegment(segmentIndex), fileRecord);
    // Devices of every other segment are blocked so replacements do not land on them.
    List<DeviceInfo> blockedDevices = new ArrayList<>();

    for (int i = 0; i < layout.getSegmentCount(); i++) {
      if (i != segmentIndex) {
        blockedDevices.addAll(devices.getDevices(layout.getSegmentDevices(i)));
      }
    }

    // allStripeDevices holds every device of this segment, including those of the stripes being
    // replaced, and is passed as a hard exclusion to the filter so a replacement never lands on a
    // device this segment already uses.
    Set<Long> allStripeDevices = new HashSet<>();
    Collection<DeviceInfo> requiredDevices = new ArrayList<>();
    MRCDATAMODEL$Segment segment = layout.getSegment(segmentIndex);

    for (int i = 0; i < segment.getStripeCount(); i++) {
      List<Long> stripeDevices = layout.getStripeDevices(segmentIndex, i);
      allStripeDevices.addAll(stripeDevices);

      // Stripes that keep their devices are both blocked and treated as required; stripes listed
      // for replacement contribute only to allStripeDevices.
      if (!stripesToReplace.contains(i)) {
        List<DeviceInfo> stripeDeviceInfos = devices.getDevices(stripeDevices);
        blockedDevices.addAll(stripeDeviceInfos);
        requiredDevices.addAll(stripeDeviceInfos);
      }
    }

    PlacementContext segmentPlacementContext = createPlacementContext(blockedDevices);
    VOLUMECONFIGURATION$PlacementConfigurationOrBuilder volumeConfig =
        placementContext.getPlacementConfiguration();
    segmentPlacementContext.configure(volumeConfig,
        placementContext.getDistributionSchema());
    // The kept stripes' devices become the exclusion set at this segment's start offset.
    segmentPlacementContext.setOffsetExclusions(segment.getStartOffset(), requiredDevices);

    int replicationFactor = placementContext.getReplicationFactor();
    // Each replaced stripe needs replicationFactor fresh devices, e.g. 2 stripes at factor 1 need
    // 2.
    int minimumRequired = replicationFactor * stripesToReplace.size();

    DeviceIndex deviceIndex = deviceRegistry.getDeviceIndex();
    ReplicaSelector selector;

    // Free space asked of each candidate is the smaller of the file's allocated bytes and the
    // segment length split over the data stripes, e.g. a 64 MiB segment with 4 data stripes gives
    // 16 MiB, and a file with 10 MiB allocated then asks for 10 MiB.
    final long maxAverageStripeSize = segment.getLength() /
                                      placementContext.getDistributionSchema().getDataStripeCount();
    final long minFreeBytes = Math.min(fileRecord.getAllocatedBytes(), maxAverageStripeSize);

    // newReplacementSelector returns null instead of throwing when the minimum cannot be met,
    // which triggers the tag-free retry below when the volume allows it.
    selector = newReplacementSelector(segmentPlacementContext, deviceIndex, volumeConfig,
        requiredDevices, false, minimumRequired, allStripeDevices, minFreeBytes,
        placementContext.getDistributionSchema());
    if (selector == null && volumeConfig.getSoftenTagRequirements()) {
      selector = newReplacementSelector(segmentPlacementContext, deviceIndex, volumeConfig,
          requiredDevices, true, minimumRequired, allStripeDevices, minFreeBytes,
          placementContext.getDistributionSchema());
    }

    // The message reports the segment's full stripe count, not the number of stripes being
    // replaced.
    if (selector == null) {
      String msg = "Could not replace stripe for file " + fileRecord.getFileName().toStringUtf8() +
                   " at volume " + fileRecord.getVolumeName().toStringUtf8() +
                   " because available storage devices do not match the requested stripe x " +
                   "replica configuration: " + segment.getStripeCount() + " x " + replicationFactor +
                   " [minimal required: " + minimumRequired + "]" +
                   ", got not enough suitable devices out of " + deviceIndex.size() +
                   " available devices [" + TextFormat.shortDebugString(volumeConfig) + "].";
      Logging.logMessage(Logging.LEVEL_WARN, this, msg);
      noSuitableDeviceMetric.record(volumeUuidPrefix + fileRecord.getVolumeName().toStringUtf8(), 1.0);
      placementRecorder.recordPlacement(volumeConfig, fileRecord.getFileName(),
          fileRecord.getVolumeName(), replicationFactor,
          segment.getStripeCount(), Collections.emptyList());
      throw new ErrorResponseException(RPC$ErrorType.NOT_ENOUGH_RESOURCES, msg);
    }

    List<DeviceInfo> allDevices = new ArrayList<>();
    Map<Integer, Collection<Long>> restored = new HashMap<>(stripesToReplace.size());

    // Iterates over positions in stripesToReplace, but the result map is keyed by the stripe id
    // stored at that position, e.g. stripesToReplace [1, 4] yields keys 1 and 4.
    for (int stripeIndex = 0; stripeIndex < stripesToReplace.size(); ++stripeIndex) {
      Collection<Long> stripe = new ArrayList<>(replicationFactor);

      for (int replica = 0; replica < replicationFactor; ++replica) {
        DeviceInfo device = selector.nextDevice();

        assert device != null : "Must be established before by checking " +
                                "DataFilePlacement.hasMinimalSuitableDeviceCount().";

        stripe.add(device.getDeviceRef().getDeviceId());
        allDevices.add(device);
      }

      restored.put(stripesToReplace.get(stripeIndex), stripe);
    }

    if (selector.isPlacementViolated()) {
      failureDomainViolatedMetric.record(volumeUuidPrefix + fileRecord.getVolumeName().toStringUtf8(), 1.0);
    }

    // The record lists only the devices newly chosen here.
    placementRecorder.recordPlacement(volumeConfig, fileRecord.getFileName(),
        fileRecord.getVolumeName(), replicationFactor,
        segment.getStripeCount(), allDevices);

    return restored;
  }


  /**
   * Creates a vector containing corrections which are required to repair a replicaSet.
   *
   * @param placementContext   the placement configuration to use
   * @param fileRecord         the file which the replica set belongs to
   * @param layout             the file layout
   * @param segmentIndex       the segment which stripe to correct
   * @param stripeIdxToCorrect the stripe(original position in the stripe list)
   *                           which should get corrections
   * @param minSpaceHint       minimum space in byte useful for the correction
   *                           to be considered by the device selector
   * @param devices            devices to use
   * @param segmentContext     decorated device list reused across corrections for one
   *                           file; if null, a new one will be constructed
   * @return correction vector
   */
  @SneakyThrows
  public CorrectionList correctReplicaSet(PlacementContext2 placementContext,
      FileMetadataRecord fileRecord, SegmentLayout layout, int segmentIndex,
      int stripeIdxToCorrect, long minSpaceHint,
      Collection<DeviceInfo> previousDevices,
      DeviceTable devices, PlacementContext segmentContext) {
    // A caller correcting several stripes of one file can pass the same context back in to skip
    // rebuilding it from the layout.
    if (segmentContext == null) {
      segmentContext = createPlacementContext(layout.getDevicesIn(devices));
      segmentContext.configure(placementContext.getPlacementConfiguration(),
          placementContext.getDistributionSchema());
    }
    // Exclusions are reset only when the context was last set for a different segment offset, so
    // consecutive calls on stripes of one segment keep the state built so far.
    long layoutOffset = segmentContext.getCurrentOffset();
    long segmentOffset = layout.getSegment(segmentIndex).getStartOffset();
    if (layoutOffset != segmentOffset) {
      segmentContext.setOffsetExclusions(segmentOffset,
          devices.getDevices(layout.getSegmentDevices(segmentIndex)));
    }

    VOLUMECONFIGURATION$PlacementConfigurationOrBuilder
        placementConfig = placementContext.getPlacementConfiguration();

    // Selector with the caller's space hint and no free-ratio filter, because a fraction of 0
    // skips setMinFreeRatio.
    ReplicaSelector selector = newPlacementSelector(
        segmentContext, placementConfig, deviceRegistry.getDeviceIndex(),
        minSpaceHint, 0, placementContext.getDistributionSchema());

    int replicationFactor = placementContext.getReplicationFactor();
    Preconditions.checkState(replicationFactor > 0,
        "Invalid target replication factor %s for file %s, segment# %s, stripe# %s",
        replicationFactor, fileRecord, segmentIndex, stripeIdxToCorrect);

    MRCDATAMODEL$Segment segment = layout.getSegment(segmentIndex);
    boolean isReedSolomon = DistributionSchemas.isReedSolomon(placementContext.getDistributionSchema());
    List<DeviceInfo> allButChosenStripeDevs;

    // For Reed-Solomon, devices of the segment's other stripes are collected so removal and
    // relocation keep this stripe off them; replicated layouts pass an empty list.
    if (isReedSolomon) {
      List<Long> allButChosenStripeDevIds = new ArrayList<>();

      for (int i = 0; i < segment.getStripeCount(); i++) {
        if (i != stripeIdxToCorrect) {
          allButChosenStripeDevIds.addAll(segment.getStripe(i).getDeviceIdList());
        }
      }

      allButChosenStripeDevs = devices.getDevices(allButChosenStripeDevIds);
    } else {
      allButChosenStripeDevs = Collections.emptyList();
    }

    MRCDATAMODEL$ReplicaSet distribution = layout.getReplicaSet(segmentIndex,
        stripeIdxToCorrect);
    // Counted from the raw id list, while chosenStripe is a set, so a device id listed twice
    // counts twice here but once in the set.
    int existingReplicaCount = distribution.getDeviceIdCount();
    Set<DeviceInfo> chosenStripe = new HashSet<>(
        devices.getDevices(distribution.getDeviceIdList()));
    List<PlacementCorrection> corrections = new ArrayList<>();
    CorrectionStatus status = CorrectionStatus.OK;
    // Removes unusable replicas and tries to fill back up to the replication factor; it throws if
    // the set is unreadable, and returns how many METADATA_DELETE steps may still be issued.
    int maxMetadataChanges = removeReplicas(selector, replicationFactor, chosenStripe,
        allButChosenStripeDevs, corrections);

    // If the set is still short after refilling, relocation and optimisation are skipped and the
    // stripe is reported as not matching its factor.
    if (replicationFactor - chosenStripe.size() > 0) {
      status = CorrectionStatus.UNMATCHED_REPLICATION_FACTOR;
    } else if (selector.isPlacementViolated()) {
      status = CorrectionStatus.PLACEMENT_VIOLATED;
    } else {
      maxMetadataChanges = relocateReplicas(selector, replicationFactor,
          maxMetadataChanges, chosenStripe, allButChosenStripeDevs, corrections);

      // Optimisation only runs when relocation left the policy intact and the selector sees room
      // to improve.
      if (selector.isPlacementViolated()) {
        status = CorrectionStatus.PLACEMENT_VIOLATED;
      } else if (selector.isImprovable() &&
                 // the stripe is not optimized if client local devices are preferred
                 // with the failure domain policy machine
                 !(placementConfig.getPreferClientLocalDevice() &&
                   placementConfig.getFailureDomainType() == GLOBALCONFIGURATION$FailureDomainType.MACHINE)) {
        optimizeReplicas(selector, replicationFactor, maxMetadataChanges, chosenStripe,
            corrections);
      }
    }

    // A negative value means the set holds more replicas than the factor, e.g. 4 devices at factor
    // 3 gives -1, so one device is removed in the set's iteration order.
    int requiredDeletionCount = replicationFactor - chosenStripe.size();
    if (requiredDeletionCount < 0) {
      Iterator<DeviceInfo> chosenStripeItr = chosenStripe.iterator();
      for (int i = 0; i < Math.abs(requiredDeletionCount); i++) {
        DeviceInfo deletedDevice = chosenStripeItr.next();
        chosenStripeItr.remove();
        // Inactive devices are dropped as METADATA_DELETE while the budget lasts; anything else
        // becomes a DELETE.
        if (!deletedDevice.isActive() && maxMetadataChanges > 0) {
          assert maxMetadataChanges > 0;
          maxMetadataChanges -= 1;
          corrections.add(new PlacementCorrection(
              CorrectionType.METADATA_DELETE, deletedDevice.getDeviceRef().getDeviceId()));
        } else {
          corrections.add(new PlacementCorrection(
              CorrectionType.DELETE, deletedDevice.getDeviceRef().getDeviceId()));
        }
      }
    }

    // Any correction on an otherwise fine stripe upgrades OK to CORRECTABLE; UNMATCHED and
    // VIOLATED statuses stay as they are.
    if (!corrections.isEmpty() && status == CorrectionStatus.OK) {
      status = CorrectionStatus.CORRECTABLE;
    }
    if (status == CorrectionStatus.PLACEMENT_VIOLATED) {
      failureDomainViolatedMetric.record(volumeUuidPrefix + fileRecord.getVolumeName().toStringUtf8(), 1.0);
    }
    // Evaluated against the replica count before any changes, e.g. 2 existing at factor 3 with one
    // METADATA_DELETE leaves 1, below the required 2.
    boolean unrecoverable = isReplicaSetUnrecoverable(existingReplicaCount, replicationFactor,
        corrections);
    // Erasure-coded stripes in this state throw ENTITY_UNREADABLE; replicated stripes carry the
    // flag in the returned list instead.
    if (isReedSolomon && unrecoverable) {
      throw new ErrorResponseException(RPC$ErrorType.ENTITY_UNREADABLE,
          "The data of the replica set is used as stripe in an erasure code cannot be restored " +
          "from a minority replica set. If possible, it will be recoded from other stripes.");
    }

    CorrectionList correctionVector = new CorrectionList(corrections, status, unrecoverable);
    // Normalised before the emptiness check and recording, so only the normalised list is recorded
    // and returned.
    correctionVector.normalize();
    if (!correctionVector.isEmpty()) {
      placementRecorder.recordCorrection(placementConfig, replicationFactor,
          fileRecord.getVolumeName(), fileRecord.getId(), segmentIndex,
          stripeIdxToCorrect, layout.getFileLayout(),
          correctionVector);
    }
    return correctionVector;
  }

  /**
   * Attempts removal of devices from the replica set as requested and attempt to fill up the
   * replica set to have replicationFactor number of devices. Gathered corrections are added to the
   * given correction vector.
   *
   * @param selector holding information necessary to select a device in accordance with the
   *                 required placement
   * @param replicationFactor target replication factor
   * @param chosenDevices reference to the replica set to use in this method
   * @param allButChosenStripeDevs excluded devices which are in use by other stripes, empty if not
   *                               reed solomon
   * @param corrections target for correction steps
   * @return maximum count of metadata deletes that are permissible
   */
  private int removeReplicas(ReplicaSelector selector, int replicationFactor,
      Set<DeviceInfo> chosenDevices, List<DeviceInfo> allButChosenStripeDevs,
      List<PlacementCorrection> corrections) throws ErrorResponseException {
    // Devices the selector wants out are sorted by state: active ones get DELETE, decommissioned
    // ones UNRECOVERABLE_DELETE, and all others METADATA_DELETE.
    Set<DeviceInfo> deviceRemovals = selector.selectForRemoval(chosenDevices);
    List<PlacementCorrection> removals = new ArrayList<>();
    List<PlacementCorrection> metadataRemovals = new ArrayList<>();
    List<PlacementCorrection> unrecoverableRemovals = new ArrayList<>();

    for (DeviceInfo device : deviceRemovals) {
      if (device.isActive()) {
        removals.add(new PlacementCorrection(
            CorrectionType.DELETE, device.getDeviceRef().getDeviceId()));
      } else if (device.isDecommissioned()) {
        unrecoverableRemovals.add(new PlacementCorrection(
            CorrectionType.UNRECOVERABLE_DELETE, device.getDeviceRef().getDeviceId()));
      } else {
        metadataRemovals.add(new PlacementCorrection(
            CorrectionType.METADATA_DELETE, device.getDeviceRef().getDeviceId()));
      }
    }

    // Throws when every replica sits on a decommissioned device; an empty replica set with no such
    // removals also gives 0 == 0 and throws here.
    if (unrecoverableRemovals.size() == chosenDevices.size()) {
      throw new ErrorResponseException(RPC$ErrorType.ENTITY_UNREADABLE,
          "The data of the replica set is not accessible. " +
          "All replicas are located at decommissioned devices.");
    }
    // The metadata budget comes from the replicas that are not decommissioned, e.g. 3 of them
    // allow 1 METADATA_DELETE and 5 allow 2.
    int maxMetadataChanges = tolerableFailures(chosenDevices.size() -
        unrecoverableRemovals.size());
    // More inaccessible replicas than the budget means no majority can be read, e.g. two
    // unreachable out of three, so the call throws MAJORITY_INACCESSIBLE.
    if (metadataRemovals.size() > 0 && maxMetadataChanges < metadataRemovals.size()) {
      throw new ErrorResponseException(RPC$ErrorType.MAJORITY_INACCESSIBLE,
          "The data of the replica set is not accessible " +
          "due to data device unavailability.");
    }
    chosenDevices.removeAll(deviceRemovals);

    // Excludes the surviving replicas and, for Reed-Solomon, the other stripes' devices, so
    // additions come from elsewhere.
    List<DeviceInfo> selectorExclusions = new ArrayList<>(allButChosenStripeDevs);
    selectorExclusions.addAll(chosenDevices);
    selector.setExcluded(selectorExclusions);

    List<PlacementCorrection> additions = new ArrayList<>();
    int requiredAdditions = replicationFactor - chosenDevices.size();

    if (requiredAdditions > 0) {
      for (int i = 0; i < requiredAdditions; i++) {
        // The removed devices are offered back to the selector; if one of them is picked again,
        // its pending removal is cancelled rather than emitting both a delete and an add.
        DeviceInfo addition = selector.pickReplacement(deviceRemovals);

        // Stops at the first failure; the shortfall is detected by the caller comparing the set
        // size to the factor.
        if (addition == null) {
          break;
        } else {
          chosenDevices.add(addition);
          long deviceId = addition.getDeviceRef().getDeviceId();

          if (deviceRemovals.contains(addition)) {
            removeCorrectionsForDevice(deviceId, removals);
            removeCorrectionsForDevice(deviceId, metadataRemovals);
            removeCorrectionsForDevice(deviceId, unrecoverableRemovals);
          } else {
            additions.add(new PlacementCorrection(CorrectionType.ADD, deviceId));
          }
        }
      }
      if (requiredAdditions < additions.size()) {
        int adaptedRequiredRemovals = additions.size() - requiredAdditions;
        for (int i = 0; i < adaptedRequiredRemovals; i++) {
          if (!metadataRemovals.isEmpty()) {
            metadataRemovals.remove(metadataRemovals.size());
          } else if (!removals.isEmpty()) {
            removals.remove(removals.size());
          } else {
            break;
          }
        }
      }
    }
    // Deletes of unreachable replicas come first, and deletes of active replicas come after every
    // ADD in the list.
    corrections.addAll(unrecoverableRemovals);
    corrections.addAll(metadataRemovals);
    corrections.addAll(additions);
    corrections.addAll(removals);

    // Throws NOT_ENOUGH_RESOURCES when the set would end up holding no device at all.
    if (chosenDevices.isEmpty()) {
      throw new ErrorResponseException(RPC$ErrorType.NOT_ENOUGH_RESOURCES,
          "No suitable devices left to place file data.");
    }
    return maxMetadataChanges;
  }

  /**
   * Attempts to relocate replicas to satisfy the placement requirements, Gathered corrections are
   * added to the given correction vector.
   */
  private int relocateReplicas(ReplicaSelector selector, int replicationFactor,
      int maxMetadataChanges, Set<DeviceInfo> chosenDevices,
      List<DeviceInfo> allButChosenStripeDevs,
      List<PlacementCorrection> corrections) {
    // Only called when removal left at least replicationFactor devices and no policy violation.
    assert chosenDevices.size() >= replicationFactor;
    assert !selector.isPlacementViolated();

    Set<DeviceInfo> relocations = selector.selectForRelocation(chosenDevices,
        allButChosenStripeDevs);

    for (DeviceInfo device : relocations) {
      // When the set is exactly at the factor, a replacement is added before the old device is
      // removed, so the ADD precedes the DELETE and the count never drops below the factor; above
      // the factor the device is just removed.
      if (replicationFactor == chosenDevices.size()) {
        DeviceInfo pickedDevice = selector.pickReplacement(relocations);

        if (pickedDevice == null) {
          assert selector.isPlacementViolated();
          break;
        }

        // If picking the replacement broke the policy, the loop stops without listing a delete,
        // and the remaining budget is returned unchanged.
        if (selector.isPlacementViolated()) {
          return maxMetadataChanges;
        }

        Preconditions.checkState(!device.getDeviceRef().equals(pickedDevice.getDeviceRef()),
            "No-op device relocation is forbidden " +
            "(correction list would not be minimal).");

        corrections.add(new PlacementCorrection(CorrectionType.ADD,
            pickedDevice.getDeviceRef().getDeviceId()));
        chosenDevices.add(pickedDevice);
      }

      // Inactive relocated devices use up the metadata delete budget; once it reaches zero, they
      // are deleted normally.
      if (!device.isActive() && maxMetadataChanges > 0) {
        assert maxMetadataChanges > 0;
        maxMetadataChanges -= 1;
        corrections.add(new PlacementCorrection(
            CorrectionType.METADATA_DELETE, device.getDeviceRef().getDeviceId()));
      } else {
        corrections.add(new PlacementCorrection(
            CorrectionType.DELETE, device.getDeviceRef().getDeviceId()));
      }
      chosenDevices.remove(device);
    }
    return maxMetadataChanges;
  }

  /**
   * Further optimize the replica set without violating any constraints.
   * The addition of a replacement is listed before the removal of the
   * device which is relocated.
   */
  private void optimizeReplicas(ReplicaSelector selector, int replicationFactor,
      int maxMetadataChanges, Set<DeviceInfo> chosenDevices,
      List<PlacementCorrection> corrections) {
    assert chosenDevices.size() >= replicationFactor;
    assert !selector.isPlacementViolated();

    // Changes to the set are made through the iterator or collected and applied after the loop, so
    // the set is not modified directly while it is iterated.
    Iterator<DeviceInfo> iter = chosenDevices.iterator();
    Collection<DeviceInfo> additions = Collections.emptyList();

    while (iter.hasNext()) {
      DeviceInfo device = iter.next();
      long deviceId = device.getDeviceRef().getDeviceId();
      // Recomputed each pass because removals below shrink the set, so at most size minus factor
      // replicas are dropped.
      boolean replicaRemovable = replicationFactor < chosenDevices.size();
      boolean deviceReplaceable = selector.needsReplacement(device);

      if (replicaRemovable && deviceReplaceable) {
        // This replica is redundant and located on a replaceable device.
        selector.release(device);

        // If the device was added earlier in this same correction run, cancelling that ADD
        // replaces the DELETE, so the list holds neither step.
        if (!removePendingAdd(deviceId, corrections)) {
          if (!device.isActive() && maxMetadataChanges > 0) {
            assert maxMetadataChanges > 0;
            corrections.add(new PlacementCorrection(CorrectionType.METADATA_DELETE, deviceId));
            maxMetadataChanges--;
          } else {
            corrections.add(new PlacementCorrection(CorrectionType.DELETE, deviceId));
          }
        }

        iter.remove();
        continue;
      }

      // At the factor, a replaceable device is swapped for the selector's better choice when one
      // exists.
      if (deviceReplaceable) {
        // This device can be replaced by a better device.
        DeviceInfo replacement = selector.pickOptimalReplacement(device);

        if (replacement != null) {
          Preconditions.checkState(!device.getDeviceRef().equals(replacement.getDeviceRef()),
              "No-op optimizations are not permitted (corrections list must be minimal).");

          if (!removePendingDelete(replacement.getDeviceRef().getDeviceId(), corrections)) {
            // A pending delete for this replacement is cancelled instead of
            // adding a second entry for the same device.
            corrections.add(new PlacementCorrection(CorrectionType.ADD,
                replacement.getDeviceRef().getDeviceId()));
          }

          // Cancelling a pending ADD for the source means it was added and dropped in the same
          // run, so neither step remains.
          if (!removePendingAdd(deviceId, corrections)) {
            // The source device has no pending addition, so it is deleted.
            corrections.add(new PlacementCorrection(CorrectionType.DELETE, deviceId));
          }

          iter.remove();

          // additions starts as the immutable empty list and becomes a real ArrayList on first
          // use.
          if (additions.isEmpty()) {
            additions = new ArrayList<>();
          }

          additions.add(replacement);
        }
      }
    }

    // Replacements join the set only after iteration, so they are not themselves reconsidered in
    // this pass.
    chosenDevices.addAll(additions);
  }

  /**
   * Searches the registry's full device index and applies the caller's minimum free-space
   * fraction.
   */
  public DeviceInfo chooseReplacementDevice(PlacementContext2 placementContext,
      FileMetadataRecord fileRecord, SegmentLayout segmentLayout,
      long offset, int stripeIndex,
      long targetDeviceId, float minFreeSpaceFraction,
      long minSpaceHint) {
    return chooseReplacementDeviceFrom(placementContext, fileRecord, segmentLayout,
        offset, stripeIndex, targetDeviceId,
        minFreeSpaceFraction, deviceRegistry.getDeviceIndex(), minSpaceHint);
  }

  /**
   * Builds a device index from the given device ids and searches only that, with no free-space
   * fraction filter.
   */
  public DeviceInfo chooseReplacementDevice(PlacementContext2 placementContext,
      FileMetadataRecord fileRecord, SegmentLayout layout,
      long offset, int stripeIndex, long targetDeviceId,
      Collection<Long> otherStripeDeviceIds, long minSpaceHint) {
    DeviceTable deviceTable = deviceRegistry.getDeviceTable();
    List<DeviceInfo> otherStripeDevices = deviceTable.getDevices(otherStripeDeviceIds);
    DeviceIndex dataDevices = new DeviceIndex(otherStripeDevices, deviceTable);
    return chooseReplacementDeviceFrom(placementContext, fileRecord, layout, offset, stripeIndex, targetDeviceId,
        0, dataDevices, minSpaceHint);
  }

  @SneakyThrows
  private DeviceInfo chooseReplacementDeviceFrom(
      PlacementContext2 placementContext, FileMetadataRecord fileRecord,
      SegmentLayout layout,
      final long offset, int stripeIndex, long targetDeviceId,
      float minFreeSpaceFraction,
      DeviceIndex deviceIndex, long minSpaceHint) {
    // Throws ENOENT when no segment covers the offset or the stripe index is past the segment's
    // stripe count.
    MRCDATAMODEL$Segment segment = layout.getSegmentAtOffset(offset);
    if (segment == null || segment.getStripeCount() <= stripeIndex) {
      throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
          "file '%s:%d' has no segment at offset %d", fileRecord.getVolumeName().toStringUtf8(),
          fileRecord.getId(), offset);
    }
    // A segment-level storage layout overrides the file's, e.g. in mixed-layout files.
    MRCDATAMODEL$StorageLayout storageLayout = segment.hasStorageLayout() ?
        segment.getStorageLayout() :
        fileRecord.getStorageLayout();
    VOLUMECONFIGURATION$PlacementConfigurationOrBuilder requiredVolumeConfig =
        placementContext.getPlacementConfiguration();

    int segmentIndex = layout.getSegmentIndex(offset);
    Set<Long> stripeDevices = new HashSet<>(segment.getStripe(stripeIndex).getDeviceIdList());
    // Throws ENOENT when the target device has already left this stripe.
    if (!stripeDevices.contains(targetDeviceId)) {
      throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
          "The device to replace is not in use anymore by this stripe.");
    }

    DeviceTable deviceTable = deviceRegistry.getDeviceTable();
    PlacementContext segmentContext =
        createPlacementContext(layout.getDevicesIn(deviceTable));
    segmentContext.configure(requiredVolumeConfig,
        storageLayout.getDistribution());
    List<DeviceInfo> otherStripeDevices;
    // For Reed-Solomon every device of the segment is excluded, so the replacement lands off all
    // stripes; for replicated layouts the selector excludes only this stripe's devices, while the
    // offset exclusions still cover the whole segment.
    if (DistributionSchemas.isReedSolomon(storageLayout.getDistribution())) {
      otherStripeDevices = deviceTable.getDevices(layout.getSegmentDevices(segmentIndex));
      segmentContext.setOffsetExclusions(offset, otherStripeDevices);
    } else {
      otherStripeDevices = deviceTable.getDevices(stripeDevices);
      segmentContext.setOffsetExclusions(offset,
          deviceTable.getDevices(layout.getSegmentDevices(segmentIndex)));
    }

    ReplicaSelector selector = newPlacementSelector(
        segmentContext, requiredVolumeConfig, deviceIndex,
        minSpaceHint, minFreeSpaceFraction,
        placementContext.getDistributionSchema());
    selector.setExcluded(otherStripeDevices);

    // Returns null when no device qualifies, and nothing is recorded in that case.
    DeviceInfo device = selector.replaceDevice(
        deviceTable.getDevice(targetDeviceId));
    if (device != null) {
      // Recorded as an ADD of the new device followed by a DELETE of the target.
      List<PlacementCorrection> proposedCorrections = Arrays.asList(
          new PlacementCorrection(CorrectionType.ADD, device.getDeviceRef().getDeviceId()),
          new PlacementCorrection(CorrectionType.DELETE, targetDeviceId));
      CorrectionList correctionList = new CorrectionList(proposedCorrections, false);
      placementRecorder.recordReplacement(requiredVolumeConfig, placementContext.getReplicationFactor(),
          fileRecord.getVolumeName(), fileRecord.getId(), segmentIndex, stripeIndex,
          layout.getFileLayout(), correctionList);
      return device;
    }
    return null;
  }

  /**
   * Schedules the periodic check for available space.
   */
  public void scheduleRetry(VolumeManager volumeManager, Scheduler scheduler, FileLayoutFactory fileLayoutFactory) {
    // The task gets this engine, the layout factory and the volume manager.
    final PlacementRetryTask retryJob =
        new PlacementRetryTask(this, fileLayoutFactory,
            volumeManager);

    // Passes a fixed 60000 ms value together with the check interval in milliseconds, which
    // defaults to 300 seconds.
    scheduler.schedule(retryJob, 60000L, availableSpaceCheckInterval.getInMs());
  }

  /**
   * Returns how many replicas of a set of the given size may fail while a strict majority
   * of the replicas remains.
   */
  static int tolerableFailures(int replicationFactor) {
    // Requires a positive size; e.g. 3 gives 3 - ceil(2.0) = 1, 4 gives 4 - ceil(2.5) = 1, 5 gives
    // 2, and 1 or 2 give 0.
    assert replicationFactor > 0;

    return replicationFactor -
           (int) Math.ceil((replicationFactor + 1.0) / 2);
  }

  /**
   * Creates a probe file record in the given volume.
   */
  static FileMetadataRecord createProbeFile(ByteString volumeUuid) {
    // Fixed owner and group strings, empty first argument and single parent and name entries;
    // nothing here depends on the requester.
    return FileMetadataRecord.createFile(ByteString.EMPTY,
        volumeUuid, Collections.singleton(1L),
        Collections.singleton(ByteString.copyFromUtf8("checkSpaceAvailabilityProbe")), 0L,
        1375315200L,
        ByteString.copyFromUtf8("root"), ByteString.copyFromUtf8("root"), 0777, 0L, false, 0, 0,
        null);
  }

  /**
   * Each context shares the engine's selector factory and starts from the given devices.
   */
  public PlacementContext createPlacementContext(List<DeviceInfo> devices) {
    return new PlacementContext(deviceSelectorFactory, devices);
  }

  /**
   * Variant for new placements: it takes a client address and the forgiving flag, with no space
   * hint or free-ratio filter.
   */
  private static ReplicaSelector newPlacementSelector(
      InetAddress clientIfany,
      PlacementContext placementContext,
      VOLUMECONFIGURATION$PlacementConfigurationOrBuilder placementConfig,
      DeviceIndex devices, boolean forgiving,
      FILEDATAMODEL$DistributionSchema distribution) {
    return newPlacementSelector(clientIfany, placementContext, placementConfig,
        devices, 0L, 0, forgiving, distribution);
  }

  /**
   * Variant for corrections and replacements: always strict about tags and never given a client
   * address.
   */
  private static ReplicaSelector newPlacementSelector(
      PlacementContext placementContext,
      VOLUMECONFIGURATION$PlacementConfigurationOrBuilder placementConfig,
      DeviceIndex deviceIndex,
      long minSpaceHint, float minFreeSpaceFraction,
      FILEDATAMODEL$DistributionSchema distribution) {
    return newPlacementSelector(null, placementContext, placementConfig,
        deviceIndex, minSpaceHint, minFreeSpaceFraction, false,
        distribution);
  }


  private static ReplicaSelector newPlacementSelector(
      InetAddress clientIfany, PlacementContext placementContext,
      VOLUMECONFIGURATION$PlacementConfigurationOrBuilder placementConfig,
      DeviceIndex devices, long minSpaceHint,
      float minFreeSpaceFraction, boolean forgiving,
      FILEDATAMODEL$DistributionSchema distribution) {
    // Forgiving mode must only be requested when the volume allows softened tag requirements.
    assert (!forgiving || placementConfig.getSoftenTagRequirements());

    final DeviceFilterBuilder deviceFilter;

    // Forgiving filters keep only the defaults and ignore required and forbidden tags.
    if (forgiving) {
      deviceFilter = new DeviceFilterBuilder()
          .withDefaults();
    } else {
      deviceFilter = new DeviceFilterBuilder()
          .withDefaults()
          .requiringTags(placementConfig.getRequiredDeviceTags().getTagsList())
          .forbiddingTags(placementConfig.getForbiddenDeviceTags().getTagsList());
    }

    // A fraction of 0 or less leaves the filter's default free ratio untouched.
    if (minFreeSpaceFraction > 0) {
      deviceFilter.setMinFreeRatio(minFreeSpaceFraction);
    }

    final GLOBALCONFIGURATION$FailureDomainType failureDomain = placementConfig.getFailureDomainType();

    // The client address is passed only when the volume prefers client-local devices and its
    // failure domain is MACHINE; in every other case it is null.
    ReplicaSelector selector = new ReplicaSelector(devices, failureDomain,
        deviceFilter, placementContext,
        placementConfig.getPreferClientLocalDevice() &&
        failureDomain == GLOBALCONFIGURATION$FailureDomainType.MACHINE ? clientIfany : null, minSpaceHint,
        DistributionSchemas.getStripeCount(distribution));

    return selector;
  }

  /**
   * Unlike newPlacementSelector, this returns null when too few devices qualify, leaving the error
   * handling to the caller.
   */
  private static ReplicaSelector newReplacementSelector(
      PlacementContext placementContext,
      DeviceIndex devices,
      VOLUMECONFIGURATION$PlacementConfigurationOrBuilder placementConfig,
      Collection<DeviceInfo> previouslyUsedDevices,
      boolean forgiving, int minimumRequired,
      Set<Long> allButReadDevs, long minSpaceHint,
      FILEDATAMODEL$DistributionSchema distribution) {
    assert (!forgiving || placementConfig.getSoftenTagRequirements());

    final DeviceFilterBuilder deviceFilter;

    // Both modes exclude every device already in the segment; forgiving mode only drops the tag
    // rules.
    if (forgiving) {
      deviceFilter = new DeviceFilterBuilder()
          .withDefaults()
          .excludingDevices(allButReadDevs);
    } else {
      deviceFilter = new DeviceFilterBuilder()
          .withDefaults()
          .requiringTags(placementConfig.getRequiredDeviceTags().getTagsList())
          .forbiddingTags(placementConfig.getForbiddenDeviceTags().getTagsList())
          .excludingDevices(allButReadDevs);
    }

    ReplicaSelector selector = new ReplicaSelector(devices,
        placementConfig.getFailureDomainType(), deviceFilter,
        placementContext, null, minSpaceHint, DistributionSchemas.getStripeCount(distribution));
    // Devices of kept stripes are excluded before the minimum-count check, so they do not count
    // toward it.
    selector.setExcluded(previouslyUsedDevices);

    if (selector.hasMinimalDevices(minimumRequired)) {
      return selector;
    }

    return null;
  }

  /**
   * Checks whether too few replicas remain after the metadata and unrecoverable deletes of the
   * proposed corrections to restore the replica set.
   */
  static boolean isReplicaSetUnrecoverable(int existingReplicaCount,
      int replicationFactor,
      Collection<PlacementCorrection> proposedCorrections) {
    // The baseline is the larger of the existing count and the factor, e.g. 2 existing at factor 3
    // gives baseline 3 and a majority of 3 - 1 = 2.
    int availabileReplicaCount = Math.max(existingReplicaCount, replicationFactor);
    int minimalReplicaCount =
        availabileReplicaCount - tolerableFailures(availabileReplicaCount);
    int remainingAfterReconstruction = existingReplicaCount;

    // Already below the majority before any change, e.g. 1 existing at factor 3 against 2
    // required, returns true without looking at corrections.
    if (existingReplicaCount < minimalReplicaCount) {
      return true;
    }
    // Only METADATA_DELETE and UNRECOVERABLE_DELETE reduce the count; ADD and DELETE do not.
    for (PlacementCorrection correction : proposedCorrections) {
      if (correction.getType() == CorrectionType.UNRECOVERABLE_DELETE ||
          correction.getType() == CorrectionType.METADATA_DELETE) {
        remainingAfterReconstruction--;
      }
    }
    return remainingAfterReconstruction < minimalReplicaCount;
  }

  /**
   * Removes only the first correction for the device, of any type, and does nothing if none
   * matches.
   */
  private static void removeCorrectionsForDevice(long deviceId,
      List<PlacementCorrection> corrections) {
    for (int i = 0; i < corrections.size(); ++i) {
      if (corrections.get(i).getTargetDeviceId() == deviceId) {
        corrections.remove(i);
        return;
      }
    }
  }

  /**
   * Returns whether an ADD for the device was found; only the first match is removed.
   */
  private static boolean removePendingAdd(long deviceId, List<PlacementCorrection> corrections) {
    for (int i = 0; i < corrections.size(); ++i) {
      if (corrections.get(i).getType() == CorrectionType.ADD &&
          corrections.get(i).getTargetDeviceId() == deviceId) {
        corrections.remove(i);
        return true;
      }
    }

    return false;
  }

  /**
   * Any of the three delete types matches; only the first match is removed, and the result tells
   * whether one was found.
   */
  private static boolean removePendingDelete(long deviceId, List<PlacementCorrection> corrections) {
    for (int i = 0; i < corrections.size(); ++i) {
      if (corrections.get(i).getTargetDeviceId() == deviceId &&
          (corrections.get(i).getType() == CorrectionType.DELETE ||
              corrections.get(i).getType() == CorrectionType.METADATA_DELETE ||
              corrections.get(i).getType() == CorrectionType.UNRECOVERABLE_DELETE)) {
        corrections.remove(i);
        return true;
      }
    }

    return false;
  }
}
