package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.VolumeCounters;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.storage.AccountingValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sums the accounting changes of the volumes since they were last published.
 */
public class AccountingCollector implements AccountingSink {
    private final Map<ByteString, AccountingValue> pending = new ConcurrentHashMap<>();
    private volatile VolumeManager volumeManager;

    public void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    public VolumeManager getVolumeManager() {
        return volumeManager;
    }

    @Override
    public void accumulate(ByteString volumeId, VolumeCounters values) {
        pending.merge(volumeId, AccountingValue.ZERO.add(values), AccountingValue::add);
    }

    /** The changes summed so far, per volume; they are cleared. */
    public Map<ByteString, AccountingValue> drain() {
        Map<ByteString, AccountingValue> result = new java.util.HashMap<>();
        for (ByteString volume : pending.keySet()) {
            AccountingValue value = pending.remove(volume);
            if (value != null) {
                result.put(volume, value);
            }
        }
        return result;
    }

    /** True if some volume changed since the last drain. */
    public boolean hasChanges() {
        return !pending.isEmpty();
    }
}
