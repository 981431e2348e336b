package com.peldavik.common.accounting;

import com.peldavik.metadata.accounting.UsageCollector;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;

import java.util.Collection;
import java.util.Collections;

/** The current accounting of all volumes of this service, read on demand (for status pages). */
public class AccountingSnapshot {

    private final UsageCollector collector;

    public AccountingSnapshot(UsageCollector collector) {
        this.collector = collector;
    }

    /** The usage of every volume, collected now. */
    public Collection<MRCMANAGEMENT$VolumeUsage> getVolumeUsage() {
        return collector.collectUsage(Collections.emptyList());
    }
}
