/*
 * Per-volume usage is held in a UsageRecordCache. The cache is filled from the usage table at
 * construction and then updated by the metadata services' reports, and a single daemon thread
 * writes the changed volumes back; stopUpdates ends that thread with one last write. A volume to
 * tenant map, replaced as a whole by write(batch), lets queries limit themselves to one tenant's
 * volumes. Each query sums the UsageTotals of the volumes it selects at the time of the call. The
 * top consumer queries group usage by user, group, volume or failure domain and rank the consumers
 * for each resource type.
 */
package com.peldavik.registry.database.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.ACCOUNTING$ConsumerType;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$Consumer;
import com.peldavik.proto.ACCOUNTING$ResourceType;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;
import com.peldavik.registry.accounting.DeviceFileStats;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.cache.QuotaPoolBatch;
import com.peldavik.registry.database.cache.UsageRecordCache;
import com.peldavik.registry.database.cache.UsageTotals;
import com.peldavik.registry.database.cache.VolumeUsageCache;
import com.peldavik.registry.streaming.QuotaListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The usage of the volumes and of their users, groups, devices and failure domains. Usage
 * reports of the metadata services update the in-memory cache; changed volumes are written to the
 * usage table periodically. Sums over tenants, users and the system are computed on demand from
 * the cache. The quota listeners hear of every usage change.
 */
public class QuotaPoolDatabase implements com.peldavik.d.model.VolumeIndex {
    /**
     * The default is 60 seconds. It is used both as the delay before the first write and as the
     * pause between the end of one write and the start of the next.
     */
    static final TimeConstant syncInterval = new TimeConstant("accounting.syncInterval", 60L, TimeUnit.SECONDS);

    private final Table table;
    private final UsageRecordCache cache;
    private final List<QuotaListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a volume id to the key of its tenant. A concurrent map lets queries read it while write
     * replaces its entries.
     */
    private final Map<ByteString, ByteString> volumeTenants = new ConcurrentHashMap<>();
    /**
     * Interns the tenant keys, so the same tenant id always yields the same ByteString object.
     */
    private final Map<String, ByteString> tenantKeys = new ConcurrentHashMap<>();
    private final ScheduledExecutorService syncer;

    public QuotaPoolDatabase(Table table, UsageRecordCache cache) {
        this.table = table;
        this.cache = cache;
        // A daemon thread does not keep the JVM alive on its own. Errors that escape the thread go
        // to the ErrorReporter handler.
        this.syncer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "accounting-sync");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler(ErrorReporter.getHandler());
            return t;
        });
        syncer.scheduleWithFixedDelay(() -> {
            // scheduleWithFixedDelay cancels all later runs once a task throws, so catching here
            // keeps the periodic writes going after a failed one.
            try {
                sync();
            } catch (RuntimeException e) {
                ErrorReporter.getHandler().uncaughtException(Thread.currentThread(), e);
            }
        }, syncInterval.getInMs(), syncInterval.getInMs(),
                TimeUnit.MILLISECONDS);
        // reload runs at the end of the constructor, while the first scheduled write is only due a
        // whole interval later.
        reload();
    }

    public void addListeners(QuotaListener... quotaListeners) {
        Collections.addAll(listeners, quotaListeners);
    }

    /** Loads the stored usage records into the cache. */
    public void reload() {
        // The cache is cleared first so that volumes no longer in the table do not linger in it.
        cache.clear();
        table.visitAll((key, record) -> {
            cache.load(ByteString.copyFromUtf8(key), (ACCOUNTINGDATAMODEL$VolumeUsage) record);
            // As with the other record visitors, returning false lets the scan go on through the
            // whole table.
            return false;
        });
    }

    /** Takes over a metadata service's usage report of one volume. */
    public void applyVolumeUsage(MRCMANAGEMENT$VolumeUsage usage) {
        // The listeners are refreshed only when apply returns true. The local time from TimeSync
        // is passed along with the report.
        if (cache.apply(ByteString.copyFromUtf8(usage.getVolumeUuid()), usage, TimeSync.getMillis())) {
            for (QuotaListener listener : listeners) {
                listener.refreshQuotas();
            }
        }
    }

    /** Writes the volumes whose usage changed since their last write. */
    synchronized void sync() {
        // Because sync is synchronized, a scheduled run and the final run from stopUpdates never
        // interleave.
        List<VolumeUsageCache> due = cache.getChanged();
        if (due.isEmpty()) {
            return;
        }
        try (DatabaseTransaction txn = table.beginTransaction()) {
            for (VolumeUsageCache volume : due) {
                table.put(volume.getVolumeId().toStringUtf8(), volume.toProto(), txn);
            }
            txn.commit();
        }
        // markSynced runs only after the commit. If a put or the commit throws, the volumes stay
        // marked as changed and are written again on the next run.
        cache.markSynced(due);
    }

    /** Stops the periodic writes after a last one. */
    public void stopUpdates() {
        // shutdown stops further scheduled runs. The sync call after it waits for any run still in
        // progress, because sync is synchronized.
        syncer.shutdown();
        sync();
    }

    // ---- volumes and tenants

    /** The interned key of a tenant. */
    public ByteString resolve(String tenantId) {
        return tenantKeys.computeIfAbsent(tenantId, ByteString::copyFromUtf8);
    }

    /** Takes over the volume to tenant assignments of a batch. */
    public void write(QuotaPoolBatch batch) {
        // Volumes missing from the batch are dropped and the rest are replaced. For example, a map
        // holding a and b, given a batch of b and c, ends as b and c, with b's tenant taken from
        // the batch. A reader between the two steps can see b but not yet c.
        volumeTenants.keySet().retainAll(batch.getVolumeTenants().keySet());
        volumeTenants.putAll(batch.getVolumeTenants());
    }

    private List<VolumeUsageCache> volumesOf(ByteString tenantId) {
        List<VolumeUsageCache> volumes = new ArrayList<>();
        for (VolumeUsageCache volume : cache.getAll()) {
            // A null tenant selects every cached volume. A volume with no tenant entry shows up
            // only in that null selection.
            if (tenantId == null || tenantId.equals(volumeTenants.get(volume.getVolumeId()))) {
                volumes.add(volume);
            }
        }
        return volumes;
    }

    private static UsageTotals sum(Collection<? extends DeviceFileStats> usages) {
        return UsageTotals.sum(usages);
    }

    // ---- queries

    public DeviceFileStats getSystemUsage() {
        // The system usage is the tenant sum taken with a null tenant, so it covers every cached
        // volume.
        return getTenantUsage(null);
    }

    /** The sum of the tenant's volumes; of all volumes for null. */
    public DeviceFileStats getTenantUsage(ByteString tenantId) {
        List<UsageTotals> totals = new ArrayList<>();
        for (VolumeUsageCache volume : volumesOf(tenantId)) {
            totals.add(volume.getTotal());
        }
        return sum(totals);
    }

    public DeviceFileStats getVolumeUsage(ByteString volumeId) {
        VolumeUsageCache volume = cache.get(volumeId);
        // An unknown volume gives null, not zero totals.
        return volume == null ? null : volume.getTotal();
    }

    public DeviceFileStats getVolumeUserUsage(ByteString volumeId, ByteString user) {
        VolumeUsageCache volume = cache.get(volumeId);
        return volume == null ? null : volume.getUserUsage(user);
    }

    public DeviceFileStats getVolumeGroupUsage(ByteString volumeId, ByteString group) {
        VolumeUsageCache volume = cache.get(volumeId);
        return volume == null ? null : volume.getGroupUsage(group);
    }

    public DeviceFileStats getTenantUserUsage(ByteString tenantId, ByteString user) {
        List<UsageTotals> totals = new ArrayList<>();
        for (VolumeUsageCache volume : volumesOf(tenantId)) {
            // Volumes where the user has no usage are skipped. If none of the tenant's volumes has
            // any, the result is null rather than an empty sum.
            if (volume.getUserUsage(user) != null) {
                totals.add(volume.getUserUsage(user));
            }
        }
        return totals.isEmpty() ? null : sum(totals);
    }

    public DeviceFileStats getTenantGroupUsage(ByteString tenantId, ByteString group) {
        List<UsageTotals> totals = new ArrayList<>();
        for (VolumeUsageCache volume : volumesOf(tenantId)) {
            if (volume.getGroupUsage(group) != null) {
                totals.add(volume.getGroupUsage(group));
            }
        }
        return totals.isEmpty() ? null : sum(totals);
    }

    public Map<ByteString, DeviceFileStats> getSnapshotUsages(ByteString volumeId) {
        VolumeUsageCache volume = cache.get(volumeId);
        return volume == null ? null : new HashMap<>(volume.getVolumeSnapshotUsages());
    }

    // ---- the system state's view (VolumeIndex)

    @Override
    public Map getVolumeMap(ByteString volumeId) {
        return getSnapshotUsages(volumeId);
    }

    /** When the volume's usage was last reported, 0 if never. */
    @Override
    public long getSequence(ByteString volumeId) {
        VolumeUsageCache volume = cache.get(volumeId);
        // An unknown volume gives 0.
        return volume == null ? 0 : volume.toProto().getLastUpdateTimestampMs();
    }

    @Override
    public DeviceFileStats getDeviceInfo(long deviceId) {
        return getDeviceUsage(deviceId);
    }

    @Override
    public DeviceFileStats getVolumeInfo(ByteString volumeId) {
        return getVolumeUsage(volumeId);
    }

    /** The usage stored on a device, summed over all volumes. */
    public DeviceFileStats getDeviceUsage(long deviceId) {
        // Device usage entries are keyed by the device id written in decimal; device 42 matches
        // the entry "42", compared as bytes.
        ByteString key = ByteString.copyFromUtf8(Long.toString(deviceId));
        List<UsageTotals> totals = new ArrayList<>();
        for (VolumeUsageCache volume : cache.getAll()) {
            for (ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage device : volume.toProto().getDeviceUsageList()) {
                if (device.getEntityBytes().equals(key)) {
                    totals.add(UsageTotals.of(key, device.getUsage()));
                }
            }
        }
        return totals.isEmpty() ? null : sum(totals);
    }

    /** The devices holding data of the volume. */
    public Collection<Long> getDeviceSpread(ByteString volumeId) {
        VolumeUsageCache volume = cache.get(volumeId);
        if (volume == null) {
            return null;
        }
        List<Long> devices = new ArrayList<>();
        for (ACCOUNTINGDATAMODEL$VolumeUsage$EntityUsage device : volume.toProto().getDeviceUsageList()) {
            // An entity that is not a decimal number makes parseLong throw a
            // NumberFormatException.
            devices.add(Long.parseLong(device.getEntity()));
        }
        return devices;
    }

    private static FailureDomain failureDomainOf(ByteString key) {
        // Ints.fromByteArray reads the key's first four bytes as a big-endian int and throws if
        // there are fewer than four. For example, bytes 00 00 00 02 give 2, which is passed to
        // forNumber. Any negative id maps to NONE.
        int id = Ints.fromByteArray(key.toByteArray());
        return id < 0 ? FailureDomain.NONE : FailureDomain.valueOf(GLOBALCONFIGURATION$FailureDomainType.forNumber(id));
    }

    private static Map<FailureDomain, DeviceFileStats> failureDomainUsages(Collection<VolumeUsageCache> volumes) {
        // An EnumMap keeps the domains in enum order.
        Map<FailureDomain, List<UsageTotals>> byDomain = new EnumMap<>(FailureDomain.class);
        for (VolumeUsageCache volume : volumes) {
            for (Map.Entry<ByteString, UsageTotals> e : volume.getFailureDomainUsages().entrySet()) {
                byDomain.computeIfAbsent(failureDomainOf(e.getKey()), d -> new ArrayList<>()).add(e.getValue());
            }
        }
        Map<FailureDomain, DeviceFileStats> result = new EnumMap<>(FailureDomain.class);
        for (Map.Entry<FailureDomain, List<UsageTotals>> e : byDomain.entrySet()) {
            result.put(e.getKey(), sum(e.getValue()));
        }
        return result;
    }

    /** Usage by failure domain of the tenant's volumes, of all for null; null for a tenant without volumes. */
    public Map<FailureDomain, DeviceFileStats> getFailureDomainUsages(ByteString tenantId) {
        List<VolumeUsageCache> volumes = volumesOf(tenantId);
        // A tenant without volumes gets null, while a null tenant over an empty cache gets an
        // empty map.
        return tenantId != null && volumes.isEmpty() ? null : failureDomainUsages(volumes);
    }

    public Map<FailureDomain, DeviceFileStats> getVolumeFailureDomainUsages(ByteString volumeId) {
        VolumeUsageCache volume = cache.get(volumeId);
        return volume == null ? null : failureDomainUsages(Collections.singletonList(volume));
    }

    // ---- top consumers

    private static long amount(DeviceFileStats usage, ACCOUNTING$ResourceType resource) {
        // For VOLUME_COUNT the usage is cast to UsageTotals, which holds for the sums that
        // consumers produces.
        switch (resource) {
            case VOLUME_COUNT:
                return ((UsageTotals) usage).getVolumeCount();
            case FILE_COUNT:
                return usage.getFileCount();
            case DIRECTORY_COUNT:
                return usage.getDirectoryCount();
            case LOGICAL_BYTES:
                return usage.getLogicalBytes();
            default:
                // Any other resource type counts physical bytes across all three media; for
                // example, 10 HDD, 5 SSD and 0 NVMe bytes give 15.
                return usage.getHddPhysicalBytes() + usage.getSsdPhysicalBytes() + usage.getNvmePhysicalBytes();
        }
    }

    /** The consumers of one kind among the volumes, with their summed usage. */
    private static Map<String, UsageTotals> consumers(Collection<VolumeUsageCache> volumes,
            ACCOUNTING$ConsumerType type) {
        Map<String, List<UsageTotals>> byConsumer = new HashMap<>();
        for (VolumeUsageCache volume : volumes) {
            // Usages are first keyed by bytes for each volume and then grouped by their string
            // form across volumes. A user with 3 files in one volume and 4 in another becomes one
            // consumer whose summed file count is 7. Failure domains appear under their enum name.
            Map<ByteString, UsageTotals> usages = new HashMap<>();
            switch (type) {
                case USERS:
                    volume.getUserUsages().forEach(u -> usages.put(u.getBytes(), u));
                    break;
                case GROUPS:
                    volume.getGroupUsages().forEach(u -> usages.put(u.getBytes(), u));
                    break;
                case VOLUMES:
                    usages.put(volume.getVolumeId(), volume.getTotal());
                    break;
                default:
                    volume.getFailureDomainUsages().forEach((k, u) -> usages.put(
                            ByteString.copyFromUtf8(failureDomainOf(k).name()), u));
            }
            for (Map.Entry<ByteString, UsageTotals> e : usages.entrySet()) {
                byConsumer.computeIfAbsent(e.getKey().toStringUtf8(), c -> new ArrayList<>()).add(e.getValue());
            }
        }
        Map<String, UsageTotals> result = new HashMap<>();
        byConsumer.forEach((consumer, totals) -> result.put(consumer, sum(totals)));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Multimap<UsageKey, ACCOUNTING$GetTopConsumerResponse$Consumer> topConsumers(
            Collection<VolumeUsageCache> volumes, Collection<ACCOUNTING$ConsumerType> consumerTypes,
            Collection<ACCOUNTING$ResourceType> resourceTypes, int limit) {
        Multimap<UsageKey, ACCOUNTING$GetTopConsumerResponse$Consumer> result = ArrayListMultimap.create();
        for (ACCOUNTING$ConsumerType consumerType : consumerTypes) {
            Map<String, UsageTotals> consumers = consumers(volumes, consumerType);
            for (ACCOUNTING$ResourceType resourceType : resourceTypes) {
                List<ACCOUNTING$GetTopConsumerResponse$Consumer> ranked = new ArrayList<>();
                for (Map.Entry<String, UsageTotals> e : consumers.entrySet()) {
                    ranked.add(ACCOUNTING$GetTopConsumerResponse$Consumer.newBuilder()
                            .setIdentifier(e.getKey()).setUsage(amount(e.getValue(), resourceType)).build());
                }
                // Reverse order puts the largest usage first.
                ranked.sort(Collections.reverseOrder(UsageComparator.INSTANCE));
                // The limit keeps at most that many consumers per key: a limit of 0 keeps none,
                // and a negative limit makes subList throw.
                result.putAll(new UsageKey(consumerType, resourceType), ranked.subList(0, Math.min(limit, ranked.size())));
            }
        }
        return result;
    }

    public Multimap<UsageKey, ACCOUNTING$GetTopConsumerResponse$Consumer> getTopConsumers(
            Collection<ACCOUNTING$ConsumerType> consumerTypes, Collection<ACCOUNTING$ResourceType> resourceTypes, int limit) {
        return topConsumers(cache.getAll(), consumerTypes, resourceTypes, limit);
    }

    public Multimap<UsageKey, ACCOUNTING$GetTopConsumerResponse$Consumer> getTenantTopConsumers(ByteString tenantId,
            Collection<ACCOUNTING$ConsumerType> consumerTypes, Collection<ACCOUNTING$ResourceType> resourceTypes, int limit) {
        return topConsumers(volumesOf(tenantId), consumerTypes, resourceTypes, limit);
    }

    public Multimap<UsageKey, ACCOUNTING$GetTopConsumerResponse$Consumer> getVolumeTopConsumers(ByteString volumeId,
            Collection<ACCOUNTING$ConsumerType> consumerTypes, Collection<ACCOUNTING$ResourceType> resourceTypes, int limit) {
        VolumeUsageCache volume = cache.get(volumeId);
        // An unknown volume gives no entries for any key.
        return topConsumers(volume == null ? Collections.emptyList() : Collections.singletonList(volume),
                consumerTypes, resourceTypes, limit);
    }

    /** The volumes that hold usage, for the status page. */
    public Collection<VolumeUsageCache> getVolumeUsages() {
        return cache.getAll();
    }

    public ByteString getTenantOf(ByteString volumeId) {
        // Null for a volume that was not in the last batch.
        return volumeTenants.get(volumeId);
    }
}
