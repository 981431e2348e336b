package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The usage of every volume, as last reported by its metadata service or loaded from the usage
 * table.
 */
public class UsageRecordCache {
    private final ConcurrentMap<ByteString, VolumeUsageCache> volumes = new ConcurrentHashMap<>();

    public VolumeUsageCache get(ByteString volumeId) {
        return volumes.get(volumeId);
    }

    public Collection<VolumeUsageCache> getAll() {
        return volumes.values();
    }

    /** Takes over a stored usage record. */
    public void load(ByteString volumeId, ACCOUNTINGDATAMODEL$VolumeUsage usage) {
        volumes.computeIfAbsent(volumeId, VolumeUsageCache::new).applyUsage(usage);
    }

    /** Takes over a usage report; true if it changed the volume's totals. */
    public boolean apply(ByteString volumeId, MRCMANAGEMENT$VolumeUsage usage, long timestampMs) {
        VolumeUsageCache cache = volumes.computeIfAbsent(volumeId, VolumeUsageCache::new);
        UsageChanges changes = cache.applyMrcUsage(usage, timestampMs);
        return changes != null;
    }

    /** The volumes whose usage changed since their last write. */
    public List<VolumeUsageCache> getChanged() {
        List<VolumeUsageCache> changed = new ArrayList<>();
        for (VolumeUsageCache volume : volumes.values()) {
            if (volume.isSyncOverdue(0)) {
                changed.add(volume);
            }
        }
        return changed;
    }

    /** Records that the volumes' usage has been written. */
    public void markSynced(Collection<VolumeUsageCache> written) {
        for (VolumeUsageCache volume : written) {
            volume.markSynced();
        }
    }

    public void clear() {
        volumes.clear();
    }
}
