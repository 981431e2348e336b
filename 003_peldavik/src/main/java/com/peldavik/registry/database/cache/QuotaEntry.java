/*
 * Holds one quota's limit and optional pool ID in a reusable protobuf builder, and turns them into
 * a usage message for a given unit, consuming entity and current usage. Two entries are equal when
 * their limits match and both have, or both lack, a pool ID; the pool ID itself is not compared.
 * Entries sort poolless first, then by ascending limit.
 */
package com.peldavik.registry.database.cache;

import com.google.common.base.Strings;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage$Builder;
import com.peldavik.proto.QUOTADATAMODEL$Resource;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;

class QuotaEntry implements Comparable {
  private final QUOTADATAMODEL$QuotaResourceUsage$Builder usageBuilder;
  final long limit;

  QuotaEntry(String quotaPoolId, long limit) {
    assert limit > 0;

    usageBuilder = QUOTADATAMODEL$QuotaResourceUsage.newBuilder();
    if (!Strings.isNullOrEmpty(quotaPoolId)) {
      usageBuilder.setQuotaPoolId(quotaPoolId);
    }
    this.limit = limit;
  }

  long getLimit() {
    return limit;
  }

  boolean isPoolless() {
    return !usageBuilder.hasQuotaPoolId();
  }

  /**
   * Each call overwrites the consuming entity, limit and current usage on the one shared builder,
   * while the pool ID set in the constructor carries over; limit and current usage always get the
   * same unit.
   */
  QUOTADATAMODEL$QuotaResourceUsage buildUsage(
          QUOTADATAMODEL$Resource$Unit unit, QUOTADATAMODEL$ConsumingEntity entity,
          long currentUsage) {
    return usageBuilder
            .setConsumingEntity(entity)
            .setLimit(QUOTADATAMODEL$Resource.newBuilder().setUnit(unit).setValue(limit))
            .setCurrentUsage(QUOTADATAMODEL$Resource.newBuilder().setUnit(unit).setValue(currentUsage))
            .build();
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof QuotaEntry) {
      final QuotaEntry that = (QuotaEntry) other;
      return (limit == that.limit)
              && (isPoolless() == that.isPoolless());
    }
    return false;
  }

  public int compareWith(QuotaEntry other) {
    // The arguments are swapped so a poolless entry ranks first: this poolless and other pooled
    // gives Boolean.compare(false, true) = -1. Ties fall to the limit, so limit 5 sorts before
    // limit 9.
    int compare = Boolean.compare(other.isPoolless(), isPoolless());
    if (compare == 0) {
      compare = Long.compare(limit, other.limit);
    }
    return compare;
  }

  @Override
  public int compareTo(Object o) {
    return compareWith((QuotaEntry) o);
  }
}
