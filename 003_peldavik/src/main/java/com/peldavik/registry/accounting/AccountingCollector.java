/*
 * Keeps one periodic accounting fetch per registered metadata service: registerService schedules
 * collect for the component, unregisterService cancels it, and each run asks that service for its
 * volume usage and passes every entry to the quota source of the volume store. The collections
 * map, keyed by component id, is the only state shared between the registration callbacks and the
 * scheduled runs.
 */
package com.peldavik.registry.accounting;

import com.peldavik.common.clients.ClientFactory;
import com.peldavik.constants.TimeConstant;
import com.peldavik.d.model.ServiceRegistrationListener;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.MRCMANAGEMENT$GetAccountingRequest;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Collects the accounting of the volumes from their metadata services: while a metadata service
 * is registered, its volume usage is fetched periodically and handed to the usage table of the
 * volumes.
 */
public class AccountingCollector implements ServiceRegistrationListener {
    static final TimeConstant collectInterval =
            new TimeConstant("accounting.collectInterval", 60L, TimeUnit.SECONDS);

    private final String collectorId;
    private final ClientFactory clientFactory;
    private final VolumeStore volumes;
    private final ScheduledExecutorService executor;
    /**
     * Component id to its scheduled task; at most one entry per id.
     */
    private final Map<String, ScheduledFuture<?>> collections = new ConcurrentHashMap<>();

    public AccountingCollector(String collectorId, ClientFactory clientFactory, VolumeStore volumes,
            ScheduledExecutorService executor) {
        this.collectorId = collectorId;
        this.clientFactory = clientFactory;
        this.volumes = volumes;
        this.executor = executor;
    }

    public String getCollectorId() {
        return collectorId;
    }

    @Override
    public void registerService(DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType,
            String componentId) {
        if (serviceType != DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE) {
            return;
        }
        // computeIfAbsent makes a repeated registration a no-op instead of a second schedule; the
        // first fetch comes one interval after registration, 60 s by default, and each next one an
        // interval after the previous run ends.
        collections.computeIfAbsent(componentId, id -> executor.scheduleWithFixedDelay(
                () -> collect(id), collectInterval.getInMs(), collectInterval.getInMs(), TimeUnit.MILLISECONDS));
    }

    @Override
    public void unregisterService(DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType,
            String componentId) {
        // Removes by component id only, whatever the service type; cancel(false) lets a fetch
        // already running finish.
        ScheduledFuture<?> collection = collections.remove(componentId);
        if (collection != null) {
            collection.cancel(false);
        }
    }

    /** Fetches the volume usage the metadata service reports; a failure waits for the next round. */
    void collect(String serviceUuid) {
        // Exceptions are caught here so the fixed-delay task keeps running; an exception thrown
        // out of a scheduled task would stop its later runs.
        try {
            // Addresses the service by its uuid with one try per target, so an unreachable service
            // costs a single attempt per round.
            MRCMANAGEMENTServiceClient client = clientFactory.createManagementClientAt(
                    "service:" + serviceUuid, RetryOptions$RetryBehavior.ONCE_PER_TARGET);
            for (MRCMANAGEMENT$VolumeUsage usage
                    : client.getAccounting(MRCMANAGEMENT$GetAccountingRequest.getDefaultInstance()).getUsageList()) {
                volumes.getQuotaSource().applyVolumeUsage(usage);
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Collecting the accounting of %s failed: %s", serviceUuid, e);
        }
    }
}
