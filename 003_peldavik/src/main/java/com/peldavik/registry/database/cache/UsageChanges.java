/*
 * Carries the usage deltas produced by one cache update: one total delta, plus lists for users,
 * groups, devices and failure domains. computeChanges applies them to shared snapshot maps through
 * each delta's addTo or applyToCache. Along the way, diffEntries notes which keys gained or lost
 * an entry. Only user and group key changes are returned, each tagged with its entity type and the
 * volume.
 */
package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

class UsageChanges {
  private final UsageDelta total;
  private final Collection<UsageDelta> userChanges;
  private final Collection<UsageDelta> groupChanges;
  private final Collection<UsageDelta> deviceChanges;
  private final Collection<UsageDelta> failureDomainChanges;

  UsageChanges(UsageDelta total,
               Collection<UsageDelta> userChanges, Collection<UsageDelta> groupChanges,
               Collection<UsageDelta> deviceChanges,
               Collection<UsageDelta> failureDomainChanges) {
    this.total = total;
    this.userChanges = userChanges;
    this.groupChanges = groupChanges;
    this.deviceChanges = deviceChanges;
    this.failureDomainChanges = failureDomainChanges;
  }

  Collection<EntityChanges> computeChanges(
          ByteString volumeId, UsageTotals snapshot,
          UsageSnapshot dbSnapshot,
          Map<ByteString, ?> deviceVolumes,
          Map<ByteString, ?> failureDomainVolumes) {
    Collection<EntityChanges> changes = new ArrayList<>();
    // When the total delta is null, the snapshot and database cache are left unchanged. The total
    // delta has no key, so it goes to the volume's entry, which is dropped once it is empty.
    if (total != null) {
      total.addTo(snapshot);
      UsageTotals volumeTotals = dbSnapshot.cache.computeIfAbsent(volumeId, UsageTotals.factory);
      total.addTo(volumeTotals);
      if (volumeTotals.isEmpty()) {
        dbSnapshot.cache.remove(volumeId);
      }
    }
    EntityChanges userChanges = diffEntries(this.userChanges, dbSnapshot.users);
    userChanges.setEntity(QUOTADATAMODEL$ConsumingEntity$Type.USER, volumeId);
    changes.add(userChanges);
    EntityChanges groupChanges = diffEntries(this.groupChanges, dbSnapshot.groups);
    groupChanges.setEntity(QUOTADATAMODEL$ConsumingEntity$Type.GROUP, volumeId);
    changes.add(groupChanges);
    // Failure domain deltas update both the database snapshot and the per-volume map, and device
    // deltas update the device map. Their added and removed keys are computed but not kept, so the
    // result always holds exactly two entries, users then groups.
    diffEntries(failureDomainChanges, dbSnapshot.failureDomains);
    diffEntries(failureDomainChanges, failureDomainVolumes);

    diffEntries(deviceChanges, deviceVolumes);
    return changes;
  }

  /**
   * A key counts as added when the map lacked it before applyToCache and the call reports an entry
   * remains, and as removed in the reverse case. A key present both before and after, or absent
   * both times, is not listed. The cast treats the map's values as UsageTotals for applyToCache.
   */
  private static EntityChanges diffEntries(Collection<UsageDelta> usages, Map<ByteString, ?> quotas) {
    EntityChanges changes = new EntityChanges();
    for (UsageDelta delta : usages) {
      boolean hadQuota = quotas.containsKey(delta.volumeKey);
      @SuppressWarnings("unchecked")
      boolean hasQuota = delta.applyToCache((Map<ByteString, UsageTotals>) quotas);
      if (!hadQuota && hasQuota) {
        changes.added.add(delta.volumeKey);
      } else if (hadQuota && !hasQuota) {
        changes.removed.add(delta.volumeKey);
      }
    }
    return changes;
  }
}
