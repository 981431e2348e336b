/*
 * Keeps the registry's quota view. It turns license limits into per-unit limits, applies pool
 * updates and assignments through the current QuotaDatabase, and reports each resulting QuotaState
 * to the QuotaNotifier and the registered QuotaListener. Read methods forward to the database and
 * wrap its results as EntitiesByResource messages: either one entry per unit listing its entities,
 * or one entry per unit holding only the system entity. setEventProcessor must run before any
 * license or pool change, and refreshQuotaPools swaps the database reference that later calls
 * read.
 */
package com.peldavik.registry.service;

import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.proto.LICENSE$LicenseDetails;
import com.peldavik.proto.QUOTA$EntitiesByResource;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.registry.database.cache.QuotaDatabase;
import com.peldavik.registry.quota.QuotaNotifier;
import com.peldavik.registry.quota.QuotaState;
import com.peldavik.registry.streaming.QuotaEntitySource;
import com.peldavik.registry.streaming.QuotaListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * API for quota checks and updates.
 */
public class QuotaManager implements QuotaEntitySource {

  /** Limit put on logical disk space when the license is read-only. */
  static final long MIN_LIMIT = 1L;

  /**
   * Receives both service events and the out-of-quota and low-on-quota notifications; final, so it
   * stays the same for the life of the manager.
   */
  private final QuotaNotifier quotaNotifier;

  /**
   * Set once by setEventProcessor and told to refresh quotas whenever a state change reports
   * out-of-quota status; volatile so threads applying changes see the registered listener.
   */
  private volatile QuotaListener quotaEnforcementEventProcessor;

  /**
   * Replaced as a whole by refreshQuotaPools; volatile so each call reads whichever instance is
   * current when it starts.
   */
  private volatile QuotaDatabase quotaDatabase;

  /**
   * Copied from the last license applied; it stays false until applyLicenseLimits runs, and while
   * false getOutOfQuotaResources returns an empty list.
   */
  volatile boolean enforceCapacityLimits;

  /** Publishes a system-wide event of the system state to the notified users. */
  public void publish(String event) {
    // Passes null for both the service id and the details.
    quotaNotifier.notifyServiceEvent(null, event, null);
  }

  /** Publishes an event of one service of the system state to the notified users. */
  public void publish(String serviceUuid, String event, String details) {
    quotaNotifier.notifyServiceEvent(serviceUuid, event, details);
  }

  public QuotaManager(QuotaDatabase quotaDatabase, QuotaNotifier quotaNotifier) {
    this.quotaDatabase = quotaDatabase;
    this.quotaNotifier = quotaNotifier;
  }

  public void setEventProcessor(QuotaListener eventProcessor) {
    // Both checks run only with assertions enabled; the listener must be registered once, before
    // applyLicenseLimits or any pool update.
    assert quotaEnforcementEventProcessor == null;
    assert eventProcessor != null;
    quotaEnforcementEventProcessor = eventProcessor;
  }


  @Override
  public Collection getOutOfQuotaEntities() {
    // A null filter asks the database for every out-of-quota entity, not for none.
    return loadEntitiesByResource(null);
  }

  /**
   * A non-null onlyEntities restricts the lookup; units whose entity list comes back empty are
   * dropped by toEntitiesByResource.
   */
  public Collection loadEntitiesByResource(Set onlyEntities) {
    Multimap entities = quotaDatabase.getOutOfQuotaEntities(onlyEntities);
    return toEntitiesByResource(entities);
  }

  /**
   * The results are grouped by resource unit.
   */
  public Multimap getEntityMultimap() {
    return quotaDatabase.getOutOfQuotaEntities(null);
  }

  /**
   * The results are grouped by resource unit.
   */
  public Multimap getEnforcedEntityMultimap() {
    return quotaDatabase.getEnforcedEntities(null);
  }

  @Override
  public Collection getOutOfQuotaResources() {
    // Without capacity enforcement from the license, nothing is reported here, even if the
    // database holds enforced units.
    if (enforceCapacityLimits) {
      return loadEnforcedEntitiesByResource(null);
    }
    return Collections.emptyList();
  }

  /**
   * Each enforced unit becomes one entry holding only the system entity, so three units yield
   * three entries; an empty set yields an immutable empty list.
   */
  public Collection loadEnforcedEntitiesByResource(Set onlyUnits) {
    Set units = quotaDatabase.getEnforcedUnits(onlyUnits);
    return toEntitiesByUnits(units);
  }

  public Set getEnforcedResourceUnits() {
    return loadEnforcedResourceUnits(null);
  }

  public Set loadEnforcedResourceUnits(Set onlyUnits) {
    return quotaDatabase.getEnforcedUnits(onlyUnits);
  }

  public Set getOutOfQuotaResourceUnits() {
    return quotaDatabase.getOutOfQuotaUnits(null);
  }


  /**
   * reload returns a new instance that replaces the field; calls that already read the old
   * reference finish against it.
   */
  public void refreshQuotaPools() {
    setQuotaDatabase(quotaDatabase.reload());
  }

  void setQuotaDatabase(QuotaDatabase quotaDatabase) {
    this.quotaDatabase = quotaDatabase;
  }

  /**
   * Looks up the enforced entities among the given set and groups them per resource unit.
   */
  Collection collectEntities(Set entities) {
    Multimap entityMultimap = quotaDatabase.getEnforcedEntities(entities);
    return toEntitiesByResource(entityMultimap);
  }

  /**
   * Narrows the given units to those out of quota and reports each one against the system entity.
   */
  Collection collectEnforcedEntities(Set units) {
    Set relevantUnits = quotaDatabase.getOutOfQuotaUnits(units);
    return toEntitiesByUnits(relevantUnits);
  }

  public boolean isTenantAtVolumeLimit(ByteString tenantId) {
    // Builds a TENANT consuming entity keyed by the raw tenant id bytes and asks only about the
    // VOLUME_COUNT unit.
    return quotaDatabase.isAtLimit(QUOTADATAMODEL$ConsumingEntity.newBuilder()
        .setType(QUOTADATAMODEL$ConsumingEntity$Type.TENANT).setIdentifierBytes(tenantId).build(),
        QUOTADATAMODEL$Resource$Unit.VOLUME_COUNT);
  }

  public Collection<QUOTADATAMODEL$QuotaResourceUsage> loadEntities(Collection only, Collection units, ByteString tenantId) {
    // A null tenantId is passed straight to the database along with both filter collections.
    return quotaDatabase.getResourceUsage(only, units, tenantId);
  }

  public void applyLicenseLimits(LICENSE$LicenseDetails limits) {
    assert quotaEnforcementEventProcessor != null : "register quotaEnforcementEventProcessor first";
    // Recorded before the limits are applied, so getOutOfQuotaResources already follows the new
    // license while applyLimits runs.
    enforceCapacityLimits = limits.getEnforceCapacityLimits();
    EnumMap limitsMap = buildLimitsMap(limits);
    QuotaState state = quotaDatabase.applyLimits(limitsMap);
    // Out-of-quota states refresh the listener, notify out-of-quota entities and units when there
    // are any, then fall through to also report low-on-quota entities; any other status sends
    // nothing.
    switch (state.getStatus()) {
      case OUT_AND_LOW:
      case OUT_OF_QUOTA:
        quotaEnforcementEventProcessor.refreshQuotas();
        Set outOfQuotaEntities = state.getOutOfQuotaEntities();
        if (!outOfQuotaEntities.isEmpty()) {
          quotaNotifier.notifyOutOfQuota(outOfQuotaEntities);
        }
        Set outOfQuotaUnits = state.getOutOfQuotaUnits();
        if (!outOfQuotaUnits.isEmpty()) {
          quotaNotifier.notifyOutOfQuotaUnits(outOfQuotaUnits);
        }
        // falls through
      case LOW_ON_QUOTA:
        Set states = state.getLowOnQuotaEntities();
        if (!states.isEmpty()) {
          quotaNotifier.notifyLowOnQuota(states);
        }
        break;
      default:
        break;
    }
  }

  public void updateQuotaPool(QUOTADATAMODEL$QuotaPool qp) {
    // A null pool is ignored; it causes no database change and no notification.
    if (qp == null) {
      return;
    }
    QuotaState quotaState = quotaDatabase.updatePool(qp);
    notifyQuotaState(quotaState);
  }

  public void updateQuotaPoolAssignment(String clearPoolId, QUOTADATAMODEL$QuotaPool qp, QUOTADATAMODEL$QuotaPool newQp) {
    QuotaState quotaState;
    // With no pool to update, only the assignment of newQp to clearPoolId is applied and reported.
    if (qp == null) {
      quotaState = quotaDatabase.assignPool(clearPoolId, newQp);
    } else {
      quotaState = quotaDatabase.updatePool(qp);
      // The assignment's state is merged into the update's state, so a single notification pass
      // covers both changes.
      quotaState.merge(quotaDatabase.assignPool(clearPoolId, newQp));
    }

    notifyQuotaState(quotaState);
  }

  /**
   * Converts the license limits into quota limits per resource unit. Separate HDD and SSD limits
   * are stored increased by one.
   */
  static EnumMap buildLimitsMap(LICENSE$LicenseDetails limits) {
    EnumMap resourceQuotaSummary =
        new EnumMap(QUOTADATAMODEL$Resource$Unit.class);
    // A read-only license returns early: only LOGICAL_DISK_SPACE gets a limit, MIN_LIMIT, and all
    // other limits in the license are ignored.
    if (limits.getIsReadOnly()) {
      // minimum limit is required when writes are disabled
      resourceQuotaSummary.put(QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE, MIN_LIMIT);
      return resourceQuotaSummary;
    }

    long totalAnyValueLimits = limits.getLimitedToTotalAllocatedBytes();

    // Zero or negative means the license sets no limit, so the unit is left out of the map.
    if (totalAnyValueLimits > 0) {
      resourceQuotaSummary.put(
          QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE, totalAnyValueLimits);
    }

    // If either device type has a limit, both get an entry; for example, HDD 500 and SSD 0 store
    // HDD 501 and SSD 1.
    if (limits.getLimitedToHddAllocatedBytes() > 0 || limits.getLimitedToSsdAllocatedBytes() > 0) {
      long hddLimit = limits.getLimitedToHddAllocatedBytes();
      resourceQuotaSummary.put(
          QUOTADATAMODEL$Resource$Unit.HDD_ALLOCATED_DISK_SPACE, hddLimit + 1);
      long ssdLimit = limits.getLimitedToSsdAllocatedBytes();
      resourceQuotaSummary.put(
          QUOTADATAMODEL$Resource$Unit.SSD_ALLOCATED_DISK_SPACE, ssdLimit + 1);
    }

    long physSpace = limits.getLimitedToTotalDeviceCapacityBytes();
    if (physSpace > 0) {
      resourceQuotaSummary.put(QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE, physSpace);
    }

    // Physical capacity is paired the same way: HDD 0 and SSD 2000 store HDD 1 and SSD 2001.
    if (limits.getLimitedToHddDeviceCapacityBytes() > 0
        || limits.getLimitedToSsdDeviceCapacityBytes() > 0) {
      long hddLimit = limits.getLimitedToHddDeviceCapacityBytes();
      resourceQuotaSummary.put(
          QUOTADATAMODEL$Resource$Unit.HDD_PHYSICAL_DISK_SPACE, hddLimit + 1);
      long ssdLimit = limits.getLimitedToSsdDeviceCapacityBytes();
      resourceQuotaSummary.put(
          QUOTADATAMODEL$Resource$Unit.SSD_PHYSICAL_DISK_SPACE, ssdLimit + 1);
    }

    long fileCount = limits.getLimitedToTotalFiles();
    if (fileCount > 0) {
      resourceQuotaSummary.put(QUOTADATAMODEL$Resource$Unit.FILE_COUNT, fileCount);
    }

    long volumeCount = limits.getLimitedToTotalVolumes();
    if (volumeCount > 0) {
      resourceQuotaSummary.put(QUOTADATAMODEL$Resource$Unit.VOLUME_COUNT, volumeCount);
    }
    return resourceQuotaSummary;
  }

  /**
   * Used by both pool-update paths; it needs the listener to be registered, which is checked only
   * with assertions enabled.
   */
  void notifyQuotaState(QuotaState quotaState) {
    assert quotaEnforcementEventProcessor != null : "register quotaEnforcementEventProcessor first";

    // The listener refresh comes before the notifier calls, and it runs even when both
    // out-of-quota sets turn out empty.
    switch (quotaState.getStatus()) {
      case OUT_AND_LOW:
      case OUT_OF_QUOTA:
        quotaEnforcementEventProcessor.refreshQuotas();
        Set outOfQuotaEntities = quotaState.getOutOfQuotaEntities();
        if (!outOfQuotaEntities.isEmpty()) {
          quotaNotifier.notifyOutOfQuota(outOfQuotaEntities);
        }
        Set outOfQuotaUnits = quotaState.getOutOfQuotaUnits();
        if (!outOfQuotaUnits.isEmpty()) {
          quotaNotifier.notifyOutOfQuotaUnits(outOfQuotaUnits);
        }
        // falls through
      case LOW_ON_QUOTA:
        Set states = quotaState.getLowOnQuotaEntities();
        if (!states.isEmpty()) {
          quotaNotifier.notifyLowOnQuota(states);
        }
        break;
      default:
        break;
    }
  }

  private static Collection toEntitiesByResource(Multimap entities) {
    // Makes one entry per unit that has entities; for example, {VOLUME_COUNT: [a, b], FILE_COUNT:
    // []} produces a single VOLUME_COUNT entry holding a and b.
    Collection result = new ArrayList(entities.keySet().size());
    for (Map.Entry entitiesInUnit : (Set<Map.Entry>) entities.asMap().entrySet()) {
      if (((Collection) entitiesInUnit.getValue()).isEmpty()) {
        continue;
      }
      QUOTADATAMODEL$Resource$Unit unit = (QUOTADATAMODEL$Resource$Unit) entitiesInUnit.getKey();
      result.add(QUOTA$EntitiesByResource.newBuilder().setResourceUnit(unit)
          .addAllConsumingEntity((Iterable) entitiesInUnit.getValue())
          .build());
    }
    return result;
  }

  private static Collection toEntitiesByUnits(Set units) {
    // Empty input returns the shared immutable empty list, so callers must not add to the result.
    if (units.isEmpty()) {
      return Collections.emptyList();
    }

    Collection result = new ArrayList(units.size());
    for (QUOTADATAMODEL$Resource$Unit unit : (Set<QUOTADATAMODEL$Resource$Unit>) units) {
      // Each unit is paired only with QuotaDatabase.SYSTEM_ENTITY, not with the entities that
      // consume it.
      result.add(QUOTA$EntitiesByResource.newBuilder().setResourceUnit(unit)
          .addConsumingEntity(QuotaDatabase.SYSTEM_ENTITY).build());
    }
    return result;
  }

}
