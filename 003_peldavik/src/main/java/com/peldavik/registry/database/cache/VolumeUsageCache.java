/*
 * Keeps one volume's running usage: a total plus per-entity totals for users, groups, devices,
 * failure domains and volume snapshots, each in a concurrent map keyed by entity bytes. applyUsage
 * merges an accounting-model record and counts it as synced. applyMrcUsage merges an MRC report,
 * drops entities the report no longer lists, and only advances the update time. Both methods, and
 * drainDelta, return a UsageChanges of the deltas they caused, which UsageChanges.computeChanges
 * applies elsewhere. Snapshot usage is tracked and exported by toProto, but its deltas are never
 * passed on. isSyncOverdue and markSynced compare the two timestamps to decide when a database
 * write is due.
 */
package com.peldavik.registry.database.cache;

import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$Usage;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage$Builder;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$EntityUsage;
import com.peldavik.registry.database.dao.FailureDomain;
import com.peldavik.util.IsoTimestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class VolumeUsageCache {

  private final ByteString volumeId;
  private final UsageTotals total;
  private final ConcurrentMap<ByteString, UsageTotals> userUsages;
  private final ConcurrentMap<ByteString, UsageTotals> groupUsages;
  private final ConcurrentMap<ByteString, UsageTotals> deviceUsages;
  private final ConcurrentMap<ByteString, UsageTotals> failureDomainUsages;
  private final ConcurrentMap<ByteString, UsageTotals> volumeSnapshotUsages;

  /**
   * Volatile, unlike the timestamps below; each applied update replaces this value rather than
   * adding to it.
   */
  private volatile long catchUpRequiredFileCount;
  // last update received
  private long lastUpdateTimestampMs;
  // last successful update to the database
  private long lastSyncTimestampMs;

  VolumeUsageCache(ByteString volumeId) {
    this.volumeId = volumeId;
    // The total is built by the same factory used for per-entity entries, called with a null key.
    this.total = UsageTotals.factory.apply(null);

    this.userUsages = new ConcurrentHashMap<>();
    this.groupUsages = new ConcurrentHashMap<>();
    this.deviceUsages = new ConcurrentHashMap<>();
    this.failureDomainUsages = new ConcurrentHashMap<>();
    this.volumeSnapshotUsages = new ConcurrentHashMap<>();
  }

  public ByteString getVolumeId() {
    return volumeId;
  }

  /**
   * Returns a live view of the map values, so later merges and removals show through.
   */
  public Collection<UsageTotals> getUserUsages() {
    return userUsages.values();
  }

  public Collection<UsageTotals> getGroupUsages() {
    return groupUsages.values();
  }

  public UsageTotals getTotal() {
    return total;
  }

  public Map<ByteString, UsageTotals> getFailureDomainUsages() {
    return failureDomainUsages;
  }

  public long getCatchUpRequiredFileCount() {
    return catchUpRequiredFileCount;
  }

  public Map<ByteString, UsageTotals> getVolumeSnapshotUsages() {
    return volumeSnapshotUsages;
  }

  public UsageTotals getUserUsage(ByteString userBytes) {
    return userUsages.get(userBytes);
  }

  public UsageTotals getGroupUsage(ByteString groupBytes) {
    return groupUsages.get(groupBytes);
  }

  /**
   * Copies the total and every per-entity map into one record; only the last update time is
   * written, not the sync time.
   */
  public ACCOUNTINGDATAMODEL$VolumeUsage toProto() {
    ACCOUNTINGDATAMODEL$VolumeUsage$Builder builder = ACCOUNTINGDATAMODEL$VolumeUsage.newBuilder()
            .setTotalUsage(total.toProto())
            .setLastUpdateTimestampMs(lastUpdateTimestampMs);
    for (Map.Entry<ByteString, UsageTotals> e : userUsages.entrySet()) {
      builder.addUserUsage(entryToUsageBuilder(e));
    }
    for (Map.Entry<ByteString, UsageTotals> e : groupUsages.entrySet()) {
      builder.addGroupUsage(entryToUsageBuilder(e));
    }
    for (Map.Entry<ByteString, UsageTotals> e : deviceUsages.entrySet()) {
      builder.addDeviceUsage(entryToUsageBuilder(e));
    }
    for (Map.Entry<ByteString, UsageTotals> e : failureDomainUsages.entrySet()) {
      builder.addFailureDomainUsage(entryToUsageBuilder(e));
    }
    for (Map.Entry<ByteString, UsageTotals> e : volumeSnapshotUsages.entrySet()) {
      builder.addVolumeSnapshotUsage(entryToUsageBuilder(e));
    }
    return builder.build();
  }

  Collection<ByteString> getDeviceKeys() {
    return deviceUsages.keySet();
  }

  UsageChanges applyUsage(ACCOUNTINGDATAMODEL$VolumeUsage usage) {
    // A null record yields only the total's delta from applyUsage(null), with no entity deltas.
    // Timestamps, snapshot usage and the catch-up count stay as they were. The cast selects the
    // accounting overload of applyUsage.
    if (usage == null) {
      return new UsageChanges(total.applyUsage((ACCOUNTINGDATAMODEL$Usage) null),
              Collections.<UsageDelta>emptyList(),
              Collections.<UsageDelta>emptyList(),
              Collections.<UsageDelta>emptyList(),
              Collections.<UsageDelta>emptyList());
    }
    // Setting both times to the record's value makes isSyncOverdue false until a later update
    // moves lastUpdateTimestampMs ahead.
    lastUpdateTimestampMs = lastSyncTimestampMs = usage.getLastUpdateTimestampMs();
    // The snapshot deltas returned here are discarded.
    mergeEntityUsages(volumeSnapshotUsages, usage.getVolumeSnapshotUsageList());
    catchUpRequiredFileCount = usage.getCatchUpRequiredFileCount();

    return new UsageChanges(total.applyUsage(usage.getTotalUsage()),
            mergeEntityUsages(userUsages, usage.getUserUsageList()),
            mergeEntityUsages(groupUsages, usage.getGroupUsageList()),
            mergeEntityUsages(deviceUsages, usage.getDeviceUsageList()),
            mergeEntityUsages(failureDomainUsages, usage.getFailureDomainUsageList()));
  }

  UsageChanges applyMrcUsage(MRCMANAGEMENT$VolumeUsage usage, long timestampMs) {
    // Only the update time moves, so the gap to the last sync grows until markSynced closes it.
    lastUpdateTimestampMs = timestampMs;
    // Unlike applyUsage, entities missing from the report are removed from each map, and their
    // drained deltas join the returned changes.
    mergeMrcEntityUsages(volumeSnapshotUsages, usage.getVolumeSnapshotUsageList());
    catchUpRequiredFileCount = usage.getCatchUpRequiredFileCount();

    return new UsageChanges(total.applyUsage(usage.getTotalUsage()),
            mergeMrcEntityUsages(userUsages, usage.getUserUsageList()),
            mergeMrcEntityUsages(groupUsages, usage.getGroupUsageList()),
            mergeMrcEntityUsages(deviceUsages, usage.getDeviceUsageList()),
            mergeMrcEntityUsages(failureDomainUsages, usage.getFailureDomainUsageList()));
  }

  UsageChanges drainDelta() {
    assert !total.isEmpty() : "Empty usage cache entry was not properly purged: "
            + total.getBytes().toStringUtf8();

    // Snapshot deltas are not reported.
    removeAllUsages(volumeSnapshotUsages);

    // Every user, group, device and failure domain entry is removed and drained, so after this
    // call the per-entity maps are empty.
    return new UsageChanges(total.drainDelta(),
            removeAllUsages(userUsages),
            removeAllUsages(groupUsages),
            removeAllUsages(deviceUsages),
            removeAllUsages(failureDomainUsages));
  }

  /**
   * Example: an update at 10000 ms and a sync at 4000 ms with an interval of 5000 gives 6000 >
   * 5000, so the sync is overdue. A gap exactly equal to the interval is not overdue.
   */
  boolean isSyncOverdue(long syncInterval) {
    return lastUpdateTimestampMs - lastSyncTimestampMs > syncInterval;
  }

  void markSynced() {
    // Closes the gap, so isSyncOverdue stays false until an update with a later timestamp arrives.
    lastSyncTimestampMs = lastUpdateTimestampMs;
  }

  private static ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage$Builder entryToUsageBuilder(Map.Entry<ByteString, UsageTotals> e) {
    return ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage.newBuilder()
            .setEntityBytes(e.getKey())
            .setUsage(e.getValue().toProto());
  }

  private static Collection<UsageDelta> mergeEntityUsages(
          Map<ByteString, UsageTotals> usages,
          Collection<ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage> entityUsages) {
    // An unseen entity key gets a fresh entry through computeIfAbsent, and a null delta means
    // nothing changed, so it is skipped. Entities absent from the list keep their current totals.
    Collection<UsageDelta> changes = new ArrayList<>();
    for (ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage entityUsage : entityUsages) {
      UsageTotals totals = usages.computeIfAbsent(entityUsage.getEntityBytes(), UsageTotals.factory);
      UsageDelta delta = totals.applyUsage(entityUsage.getUsage());
      if (delta != null) {
        changes.add(delta);
      }
    }
    return changes;
  }

  /**
   * Merges the given usages and removes all entries that were not reported.
   */
  private static Collection<UsageDelta> mergeMrcEntityUsages(
          Map<ByteString, UsageTotals> usages,
          Collection<MRCMANAGEMENT$VolumeUsage$EntityUsage> entityUsages) {
    Collection<UsageDelta> changes = new ArrayList<>();
    // Keys seen in this report; every map key outside this set is removed below.
    Set<ByteString> remoteEntities = new HashSet<>();
    for (MRCMANAGEMENT$VolumeUsage$EntityUsage entityUsage : entityUsages) {
      remoteEntities.add(entityUsage.getEntityBytes());
      UsageTotals totals = usages.computeIfAbsent(entityUsage.getEntityBytes(), UsageTotals.factory);
      UsageDelta delta = totals.applyUsage(entityUsage.getUsage());
      if (delta != null) {
        changes.add(delta);
      }
    }
    // Removal runs only after all merges, so an entity listed in the report is never dropped. With
    // an empty report, every entry is removed.
    changes.addAll(removeUsages(usages, remoteEntities));
    return changes;
  }

  private static Collection<UsageDelta> removeAllUsages(Map<ByteString, UsageTotals> usages) {
    return removeUsages(usages, null);
  }

  private static Collection<UsageDelta> removeUsages(Map<ByteString, UsageTotals> usages, Set<ByteString> remoteEntities) {
    Collection<UsageDelta> removed = new ArrayList<>();
    // Keys are copied into a list first because both keySet and Sets.difference are live views of
    // the map the loop removes from. Example: keys {a, b, c} with remote {a} removes b and c,
    // while a null or empty remote set removes all three.
    Collection<ByteString> toRemove = new ArrayList<>(remoteEntities == null || remoteEntities.isEmpty()
            ? usages.keySet() : Sets.difference(usages.keySet(), remoteEntities));
    for (ByteString b : toRemove) {
      UsageTotals totals = usages.remove(b);
      UsageDelta delta = totals.drainDelta();
      // Each removed entry's drainDelta result is kept when non-null, so callers see the removal
      // as a change.
      if (delta != null) {
        removed.add(delta);
      }
    }
    return removed;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Last Update Received: ")
            .append(IsoTimestamp.getIsoTimestampWithSeconds(this.lastUpdateTimestampMs)).append("\n");
    sb.append("Last Sync to Database: ")
            .append(IsoTimestamp.getIsoTimestampWithSeconds(this.lastSyncTimestampMs)).append("\n");
    // Read once into a local so the zero check and the printed value come from the same volatile
    // read.
    long catchUpRequiredFileCount = this.catchUpRequiredFileCount;
    if (catchUpRequiredFileCount != 0) {
      sb.append("Catch Up Required File Count: ").append(catchUpRequiredFileCount).append("\n");
    }
    for (Map.Entry<ByteString, UsageTotals> e : failureDomainUsages.entrySet()) {
      long fileCount = e.getValue().getFileCount();
      // Failure domains with no files are left out of the text.
      if (fileCount == 0) {
        continue;
      }
      sb.append("Failure Domain ")
              .append(failureDomainName(e.getKey())).append(": ").append(fileCount).append("\n");
    }

    sb.append(total.toString());
    return sb.toString();
  }

  private static String failureDomainName(ByteString idBytes) {
    // Ints.fromByteArray reads the first four key bytes as a big-endian int and throws if there
    // are fewer. A negative value names FailureDomain.NONE; any other value is mapped through the
    // configuration enum by its number.
    int failureDomainId = Ints.fromByteArray(idBytes.toByteArray());
    return failureDomainId < 0
            ? FailureDomain.NONE.name()
            : FailureDomain.valueOf(GLOBALCONFIGURATION$FailureDomainType.forNumber(failureDomainId)).name();
  }
}
