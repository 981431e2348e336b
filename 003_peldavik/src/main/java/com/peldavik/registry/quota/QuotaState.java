package com.peldavik.registry.quota;

import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;

import java.util.HashSet;
import java.util.Set;

/**
 * The outcome of a quota evaluation: the consumers out of quota, those close to their limit and
 * the system resources over the licensed limit.
 */
public class QuotaState {
    public enum Status {
        OK, LOW_ON_QUOTA, OUT_OF_QUOTA, OUT_AND_LOW
    }

    protected final Set<QUOTADATAMODEL$ConsumingEntity> outOfQuotaEntities = new HashSet<>();
    protected final Set<QUOTADATAMODEL$ConsumingEntity> lowOnQuotaEntities = new HashSet<>();
    protected final Set<QUOTADATAMODEL$Resource$Unit> outOfQuotaUnits = new HashSet<>();

    public Status getStatus() {
        boolean out = !outOfQuotaEntities.isEmpty() || !outOfQuotaUnits.isEmpty();
        boolean low = !lowOnQuotaEntities.isEmpty();
        return out && low ? Status.OUT_AND_LOW : out ? Status.OUT_OF_QUOTA : low ? Status.LOW_ON_QUOTA : Status.OK;
    }

    public Set getOutOfQuotaEntities() {
        return outOfQuotaEntities;
    }

    public Set getLowOnQuotaEntities() {
        return lowOnQuotaEntities;
    }

    public Set getOutOfQuotaUnits() {
        return outOfQuotaUnits;
    }

    /** Adds another evaluation's findings to this one. */
    public void merge(QuotaState other) {
        outOfQuotaEntities.addAll(other.outOfQuotaEntities);
        lowOnQuotaEntities.addAll(other.lowOnQuotaEntities);
        outOfQuotaUnits.addAll(other.outOfQuotaUnits);
    }
}
