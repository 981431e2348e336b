/*
 * Builds a RegistryState by scanning the registry stores in a fixed order (services, devices,
 * quotas, volumes, then tasks) and records each phase's latency under its own label. The
 * collaborators held here, including one PlacementSettings made from the config, are shared by
 * every state this factory builds. Each scan hands its records to a loader holding this factory
 * and the state or quota facade being filled. The quota scan has to come before the volumes
 * because the volume batch is built on the facade's pool view.
 */
package com.peldavik.d.model;

import com.peldavik.registry.streaming.LabelSource;
import com.peldavik.foundation.TimeSync;
import com.peldavik.common.config.PlacementConfig;
import com.peldavik.instrumentation.metrics.HistogramRecorder;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyMetricFamily;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.registry.LicenseFeatureResolver;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.cache.QuotaPoolContext;
import com.peldavik.registry.database.cache.QuotaPoolView;
import com.peldavik.registry.database.dao.BatchWriter;
import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.ServiceDatabase;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.registry.service.DynamicVolumeInfoSource;
import com.peldavik.registry.service.QuotaPoolFacade;
import com.peldavik.registry.streaming.DynamicDevicePublisher;

public class SystemStateFactory {

    /**
     * One latency family in microseconds; the constructor derives one recorder per scan phase from
     * it by label.
     */
    private static final LatencyMetricFamily scrapeLatencyMetric =
            new LatencyMetricFamily("/maintenance/scrape_system_state_latency",
                    "Latencies for scraping the registry database for a system state in memory snapshot.",
                    LatencyMetric.DEFAULT_BUCKETS,
                    Metrics$MetricDescription$Unit.MICROSECONDS);


    final private ServiceIdResolver serviceStore;
    final private TagValueSource deviceStore;
    final private DeviceIdResolver quotaStore;
    final private DynamicDevicePublisher clock;
    /**
     * In buildSnapshot a QuotaPoolDao parameter has the same name, so this.volumeStore is used
     * there for the QuotaPoolContext handed to the QuotaPoolFacade.
     */
    final private QuotaPoolContext volumeStore;
    /**
     * In buildSnapshot a VolumeStore parameter has the same name, hence this.taskStore there; each
     * RegistryState receives this field as its deviceCallbacks.
     */
    final private VolumeIndex taskStore;
    final private VolumeStateResolver serviceHandler;
    final private VolumeSnapshotStore volumeHandler;
    final private DynamicVolumeInfoSource deviceHandler;
    final private TagConstraint quotaHandler;
    /**
     * Built once from the config and shared by every state this factory builds.
     */
    final private PlacementSettings aggregator;
    /**
     * Exposed through getHandler for the DatabaseTransaction objects that SystemStateProvider
     * creates.
     */
    final ServiceRegistrationListener handler;
    final private LicenseFeatureResolver replicaNotifier;

    final private HistogramRecorder serviceMetric;
    final private HistogramRecorder deviceMetric;
    final private HistogramRecorder quotaMetric;
    final private HistogramRecorder volumeMetric;
    final private HistogramRecorder taskMetric;


    public SystemStateFactory(ServiceIdResolver serviceStore,
            TagValueSource deviceStore,
            DeviceIdResolver quotaStore,
            DynamicDevicePublisher clock,
            QuotaPoolContext volumeStore,
            VolumeIndex taskStore,
            VolumeStateResolver serviceHandler,
            VolumeSnapshotStore volumeHandler,
            DynamicVolumeInfoSource deviceHandler,
            TagConstraint quotaHandler,
            PlacementConfig placementConfig,
            ServiceRegistrationListener serviceHandler2,
            LicenseFeatureResolver dev) {
        this.serviceStore = serviceStore;
        this.deviceStore = deviceStore;
        this.quotaStore = quotaStore;
        this.clock = clock;
        this.volumeStore = volumeStore;
        this.taskStore = taskStore;
        this.serviceHandler = serviceHandler;
        this.volumeHandler = volumeHandler;
        this.deviceHandler = deviceHandler;
        this.quotaHandler = quotaHandler;
        aggregator = new PlacementSettings(placementConfig);
        this.handler = serviceHandler2;
        replicaNotifier = dev;
        serviceMetric = scrapeLatencyMetric.withLabels("phase=service");
        deviceMetric = scrapeLatencyMetric.withLabels("phase=device");
        quotaMetric = scrapeLatencyMetric.withLabels("phase=quota");
        volumeMetric = scrapeLatencyMetric.withLabels("phase=volume");
        taskMetric = scrapeLatencyMetric.withLabels("phase=task");
    }

    public  ServiceRegistrationListener getHandler() {
        return handler;
    }

    RegistryState buildSnapshot(final RegistryDatabase database,
                                final ServiceDatabase serviceDatabase,
                                final DeviceRegistry deviceRegistry,
                                final VolumeStore taskStore,
                                final QuotaPoolDao volumeStore,
                                final TaskStore maintenanceTaskStore,
                                final LabelSource volumeClock) {
        // TimeSync nanoseconds. Each phase is the difference between consecutive readings divided
        // by 1000, so 2,500,000 ns is recorded as 2500 microseconds.
        long start = TimeSync.getNanos();
        RegistryState state = new RegistryState(
                serviceStore,
                database,
                aggregator,
                quotaStore,
                clock,
                quotaHandler,
                this.taskStore,
                volumeHandler,
                volumeClock,
                serviceHandler,
                deviceHandler,
                deviceStore,
                volumeStore.getQuotaManager());
        // Each scan feeds its records through a loader that holds this factory and the state being
        // filled.
        serviceDatabase.scanServices(new ServiceLoader(this, state));
        long serviceTimestamp = TimeSync.getNanos();
        serviceMetric.record( (serviceTimestamp - start) / 1000);
        deviceRegistry.scanDevices(new DeviceLoader(this, state));
        long deviceTimestamp = TimeSync.getNanos();
        deviceMetric.record((deviceTimestamp - serviceTimestamp) / 1000);

        // Combines the quota manager of the quota DAO, the quota source of the volume store and
        // the QuotaPoolContext field. The quota scan fills it, and its pool view later backs the
        // volume batch.
        QuotaPoolFacade quotaPoolFacade = new QuotaPoolFacade(
                volumeStore.getQuotaManager(),
                taskStore.getQuotaSource(),
                this.volumeStore);

        volumeStore.scanQuotas(new QuotaLoader(this, quotaPoolFacade));
        long quotaTimestamp = TimeSync.getNanos();
        quotaMetric.record((quotaTimestamp - deviceTimestamp) / 1000);

        final QuotaPoolView quotaPoolView=  quotaPoolFacade.getPoolView();
        // License constants are applied to the quota manager after the quota scan and before any
        // volume is loaded.
        replicaNotifier.applyLicenseConstants(volumeStore.getQuotaManager());
        // Volume loading writes into one batch that is flushed after the whole scan; the flush
        // happens before the timestamp, so its cost counts toward the volume phase.
        BatchWriter batch = taskStore.newBatch(quotaPoolView);
        taskStore.scanVolumes(null,new VolumeLoader(this, state, batch));
        batch.flush();
        long volumeTimestamp = TimeSync.getNanos();
        volumeMetric.record( (volumeTimestamp - quotaTimestamp) / 1000);

        // Tasks are loaded last; the state is returned without caching, and SystemStateProvider
        // decides whether to keep it.
        maintenanceTaskStore.scanAllTasks(new TaskLoader(this, state));
        long taskTimestamp = TimeSync.getNanos();
        taskMetric.record((taskTimestamp - volumeTimestamp) / 1000);
        return state;
    }
}
