/*
 * Keeps quota pools by pool id and license limits per unit, and compares them with usage read from
 * QuotaPoolDatabase for each consuming entity. updatePool, assignPool and applyLimits change pools
 * or limits and then run evaluate(), which rebuilds the out-of-quota and low-on-quota sets
 * inherited from QuotaState and returns a separate QuotaState with that outcome merged in. The
 * query methods test pools and limits against current usage on each call instead of reading those
 * sets; getOutOfQuotaEntities runs evaluate first. Usage is found by the entity's type (system,
 * tenant, volume, user or group) and then reduced to one number per resource unit.
 */
package com.peldavik.registry.database.cache;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$Resource;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.registry.accounting.DeviceFileStats;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;
import com.peldavik.registry.quota.QuotaState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The quota pools and the system limits of the license, checked against the current usage. A
 * consumer is out of quota once its usage reaches a limit of its pool and low on quota above the
 * low-quota share of it. The state of the last evaluation is kept.
 */
public class QuotaDatabase extends QuotaState implements QuotaPoolView {
    public static final String SYSTEM_CONSUMER = "system";
    /**
     * The system-wide consumer; evaluate and the unit queries measure the license limits against
     * its usage.
     */
    public static final QUOTADATAMODEL$ConsumingEntity SYSTEM_ENTITY = QUOTADATAMODEL$ConsumingEntity.newBuilder()
            .setType(QUOTADATAMODEL$ConsumingEntity$Type.SYSTEM).setIdentifier(SYSTEM_CONSUMER).build();
    /**
     * Share of a limit from which a consumer counts as low on quota; with the default 0.9 and a
     * limit of 100, usage of 90 through 99 is low and 100 or more is out.
     */
    static final DoubleConstant lowOnQuotaShare = new DoubleConstant("quota.lowOnQuotaShare", 0.9);

    private final QuotaPoolDatabase usage;
    private final QuotaPoolContext context;
    /**
     * Keyed by pool id; setPool makes each stored pool's own id equal its key.
     */
    private final Map<String, QUOTADATAMODEL$QuotaPool> pools = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by applyLimits rather than changed in place, which is why reload() can
     * give the new instance the same map.
     */
    private volatile Map<QUOTADATAMODEL$Resource$Unit, Long> systemLimits =
            new EnumMap<>(QUOTADATAMODEL$Resource$Unit.class);

    public QuotaDatabase(QuotaPoolDatabase usage, QuotaPoolContext context) {
        this.usage = usage;
        this.context = context;
    }

    /** A new database with the same pools and limits, evaluated afresh. */
    public QuotaDatabase reload() {
        // The copy gets the current pools and limits, and its state comes from its own evaluate,
        // not from this instance's sets.
        QuotaDatabase reloaded = new QuotaDatabase(usage, context);
        reloaded.pools.putAll(pools);
        reloaded.systemLimits = systemLimits;
        reloaded.evaluate();
        return reloaded;
    }

    @Override
    public Collection<QUOTADATAMODEL$QuotaPool> getPools() {
        return pools.values();
    }

    public void setPool(String poolId, QUOTADATAMODEL$QuotaPool pool) {
        // The stored copy takes poolId as its id, so a pool passed with another id or none is
        // filed and reported under poolId.
        pools.put(poolId, pool.toBuilder().setQuotaPoolId(poolId).build());
    }

    public QuotaState updatePool(QUOTADATAMODEL$QuotaPool pool) {
        setPool(pool.getQuotaPoolId(), pool);
        return evaluate();
    }

    /** Drops the pool clearPoolId and adds newPool, either may be null. */
    public QuotaState assignPool(String clearPoolId, QUOTADATAMODEL$QuotaPool newPool) {
        if (clearPoolId != null) {
            // Removal runs before the add, so passing the same id for both replaces that pool.
            pools.remove(clearPoolId);
        }
        if (newPool != null) {
            setPool(newPool.getQuotaPoolId(), newPool);
        }
        return evaluate();
    }

    @SuppressWarnings("unchecked")
    public QuotaState applyLimits(EnumMap limits) {
        // Copied into a new EnumMap, so later changes to the caller's map do not affect
        // evaluation.
        systemLimits = new EnumMap<>((Map<QUOTADATAMODEL$Resource$Unit, Long>) limits);
        return evaluate();
    }

    // ---- usage

    private DeviceFileStats usageOf(QUOTADATAMODEL$ConsumingEntity entity) {
        // The tenant id is used only for USER and GROUP, whose usage is looked up per tenant.
        ByteString tenant = entity.getTenantIdBytes();
        ByteString id = entity.getIdentifierBytes();
        switch (entity.getType()) {
            case SYSTEM:
                return usage.getSystemUsage();
            case TENANT:
                return usage.getTenantUsage(id);
            case VOLUME:
                return usage.getVolumeUsage(id);
            case USER:
                return usage.getTenantUserUsage(tenant, id);
            case GROUP:
                return usage.getTenantGroupUsage(tenant, id);
            // Other entity types have no usage source; amount() reads the null as zero usage.
            default:
                return null;
        }
    }

    private static long amount(DeviceFileStats usage, QUOTADATAMODEL$Resource$Unit unit) {
        if (usage == null) {
            return 0;
        }
        switch (unit) {
            case LOGICAL_DISK_SPACE:
                return usage.getLogicalBytes();
            case PHYSICAL_DISK_SPACE:
                // Physical space sums all three device classes; for example 10 HDD, 5 SSD and 2
                // NVMe bytes give 17.
                return usage.getHddPhysicalBytes() + usage.getSsdPhysicalBytes() + usage.getNvmePhysicalBytes();
            case FILE_COUNT:
                return usage.getFileCount();
            case VOLUME_COUNT:
                // Volume count is read through UsageTotals, so this unit requires the statistics
                // to be of that type.
                return ((UsageTotals) usage).getVolumeCount();
            case HDD_PHYSICAL_DISK_SPACE:
                return usage.getHddPhysicalBytes();
            case HDD_ALLOCATED_DISK_SPACE:
                return usage.getHddAllocatedBytes();
            case SSD_PHYSICAL_DISK_SPACE:
                // SSD units count NVMe bytes as well.
                return usage.getSsdPhysicalBytes() + usage.getNvmePhysicalBytes();
            default:
                // Every other unit is taken as SSD plus NVMe allocated space.
                return usage.getSsdAllocatedBytes() + usage.getNvmeAllocatedBytes();
        }
    }

    private long usage(QUOTADATAMODEL$ConsumingEntity entity, QUOTADATAMODEL$Resource$Unit unit) {
        return amount(usageOf(entity), unit);
    }

    /** Evaluates all pools and limits and keeps the outcome as this state. */
    private synchronized QuotaState evaluate() {
        // The sets are rebuilt from scratch, so an entity that fell back below its limits leaves
        // them; synchronized keeps two evaluations from interleaving their clearing and filling.
        outOfQuotaEntities.clear();
        lowOnQuotaEntities.clear();
        outOfQuotaUnits.clear();
        for (QUOTADATAMODEL$QuotaPool pool : pools.values()) {
            for (QUOTADATAMODEL$Resource quota : pool.getQuotaList()) {
                long used = usage(pool.getAssignedEntity(), quota.getUnit());
                // One pool can place its entity in both sets through different units, for example
                // out on file count and low on disk space. The limit test compares longs; the low
                // test compares against the double product.
                if (used >= quota.getValue()) {
                    outOfQuotaEntities.add(pool.getAssignedEntity());
                } else if (used >= quota.getValue() * lowOnQuotaShare.get()) {
                    lowOnQuotaEntities.add(pool.getAssignedEntity());
                }
            }
        }
        for (Map.Entry<QUOTADATAMODEL$Resource$Unit, Long> limit : systemLimits.entrySet()) {
            // A system unit is out once usage reaches its limit; evaluate records no low state for
            // system limits.
            if (usage(SYSTEM_ENTITY, limit.getKey()) >= limit.getValue()) {
                outOfQuotaUnits.add(limit.getKey());
            }
        }
        QuotaState state = new QuotaState();
        // Returns a separate object carrying this outcome, not this instance.
        state.merge(this);
        return state;
    }

    private static boolean selected(Set only, Object element) {
        // Null or empty means no filter, so an empty selection returns everything rather than
        // nothing.
        return only == null || only.isEmpty() || only.contains(element);
    }

    /** The consumers that reached a pool limit, by unit. */
    public synchronized Multimap getOutOfQuotaEntities(Set onlyEntities) {
        // Refreshes this instance's sets first; the result is then recomputed per unit with the
        // same test as evaluate.
        evaluate();
        Multimap<QUOTADATAMODEL$Resource$Unit, QUOTADATAMODEL$ConsumingEntity> result = HashMultimap.create();
        for (QUOTADATAMODEL$QuotaPool pool : pools.values()) {
            for (QUOTADATAMODEL$Resource quota : pool.getQuotaList()) {
                if (selected(onlyEntities, pool.getAssignedEntity())
                        && usage(pool.getAssignedEntity(), quota.getUnit()) >= quota.getValue()) {
                    result.put(quota.getUnit(), pool.getAssignedEntity());
                }
            }
        }
        return result;
    }

    /** The consumers low on quota (above the low-quota share of a pool limit, below it), by unit. */
    public Multimap getEnforcedEntities(Set onlyEntities) {
        Multimap<QUOTADATAMODEL$Resource$Unit, QUOTADATAMODEL$ConsumingEntity> result = HashMultimap.create();
        for (QUOTADATAMODEL$QuotaPool pool : pools.values()) {
            for (QUOTADATAMODEL$Resource quota : pool.getQuotaList()) {
                long used = usage(pool.getAssignedEntity(), quota.getUnit());
                // Strictly below the limit and at or above the share, so an entity at or over its
                // limit is left out here.
                if (selected(onlyEntities, pool.getAssignedEntity()) && used < quota.getValue()
                        && used >= quota.getValue() * lowOnQuotaShare.get()) {
                    result.put(quota.getUnit(), pool.getAssignedEntity());
                }
            }
        }
        return result;
    }

    /** The units whose system usage reached the license limit (the overage the license enforces). */
    public Set getEnforcedUnits(Set onlyUnits) {
        Set<QUOTADATAMODEL$Resource$Unit> units = EnumSet.noneOf(QUOTADATAMODEL$Resource$Unit.class);
        for (Map.Entry<QUOTADATAMODEL$Resource$Unit, Long> limit : systemLimits.entrySet()) {
            // Same test evaluate uses for outOfQuotaUnits, filtered by onlyUnits.
            if (selected(onlyUnits, limit.getKey()) && usage(SYSTEM_ENTITY, limit.getKey()) >= limit.getValue()) {
                units.add(limit.getKey());
            }
        }
        return units;
    }

    /** The units whose system usage is low on the license limit (above the low-quota share, below it). */
    public Set getOutOfQuotaUnits(Set onlyUnits) {
        Set<QUOTADATAMODEL$Resource$Unit> units = EnumSet.noneOf(QUOTADATAMODEL$Resource$Unit.class);
        for (Map.Entry<QUOTADATAMODEL$Resource$Unit, Long> limit : systemLimits.entrySet()) {
            long used = usage(SYSTEM_ENTITY, limit.getKey());
            // Example with limit 1000 and share 0.9: usage 900 to 999 is included, 1000 is not.
            if (selected(onlyUnits, limit.getKey()) && used < limit.getValue()
                    && used >= limit.getValue() * lowOnQuotaShare.get()) {
                units.add(limit.getKey());
            }
        }
        return units;
    }

    public boolean isAtLimit(QUOTADATAMODEL$ConsumingEntity entity, QUOTADATAMODEL$Resource$Unit unit) {
        for (QUOTADATAMODEL$QuotaPool pool : pools.values()) {
            // Matches on type and identifier; the tenant id must match as well only for USER and
            // GROUP, so the same user id in two tenants is told apart.
            if (pool.getAssignedEntity().getType() == entity.getType()
                    && pool.getAssignedEntity().getIdentifier().equals(entity.getIdentifier())
                    && (entity.getType() != QUOTADATAMODEL$ConsumingEntity$Type.USER
                        && entity.getType() != QUOTADATAMODEL$ConsumingEntity$Type.GROUP
                        || pool.getAssignedEntity().getTenantIdBytes().equals(entity.getTenantIdBytes()))) {
                for (QUOTADATAMODEL$Resource quota : pool.getQuotaList()) {
                    // Returns on the first quota of that unit that is reached, so a consumer with
                    // several pools is at its limit if any one of them is.
                    if (quota.getUnit() == unit && usage(pool.getAssignedEntity(), unit) >= quota.getValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Limit and usage of the pools of the given consumers (all for an empty list) in the given
     * units (all for an empty list), restricted to a tenant unless tenantId is null.
     */
    @SuppressWarnings("unchecked")
    public Collection<QUOTADATAMODEL$QuotaResourceUsage> getResourceUsage(Collection onlyEntities, Collection units, ByteString tenantId) {
        // Copied into sets for lookup; null stays null and, like an empty collection, selects all.
        Set entities = onlyEntities == null ? null : new HashSet(onlyEntities);
        Set unitSet = units == null ? null : new HashSet(units);
        List<QUOTADATAMODEL$QuotaResourceUsage> result = new ArrayList<>();
        for (QUOTADATAMODEL$QuotaPool pool : pools.values()) {
            QUOTADATAMODEL$ConsumingEntity entity = pool.getAssignedEntity();
            // With a tenantId, a pool is kept when its entity belongs to that tenant or is the
            // tenant itself, a TENANT entity carrying the tenant id as its identifier.
            if (!selected(entities, entity) || (tenantId != null && !tenantId.equals(entity.getTenantIdBytes())
                    && !(entity.getType() == QUOTADATAMODEL$ConsumingEntity$Type.TENANT
                         && tenantId.equals(entity.getIdentifierBytes())))) {
                continue;
            }
            for (QUOTADATAMODEL$Resource quota : pool.getQuotaList()) {
                if (selected(unitSet, quota.getUnit())) {
                    // One entry per selected quota of the pool, pairing the pool id and limit with
                    // the entity's current usage in that unit.
                    result.add(new QuotaEntry(pool.getQuotaPoolId(), quota.getValue())
                            .buildUsage(quota.getUnit(), entity, usage(entity, quota.getUnit())));
                }
            }
        }
        return result;
    }
}
