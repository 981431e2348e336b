/*
 * Holds Sensor templates by identifier and builds SensorInstances from them. The constructor only
 * stores the MetricSource and creates an empty map. initialize then registers the built-in
 * sensors, each given that same MetricSource. After that, hasSensor and instantiate look a
 * template up by its getIdentifier() value, so initialize or registerSensor must run first; until
 * then every lookup misses.
 */
package com.peldavik.alert;

import com.google.common.collect.Maps;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;
import java.util.Map;

/**
 * Instantiates Sensor which serves as the template for different MonitoringRule instances.
 */
public class SensorRegistry {

    /**
     * Shared MetricSource handed to each built-in sensor and returned by getConfig.
     */
    private final MetricSource config;
    /**
     * Raw map from identifier string to Sensor; instantiate casts values back to Sensor, so
     * entries go in only through registerSensor.
     */
    private final Map sensorsByIdentifier;

    public SensorRegistry(MetricSource config) {
        this.config = config;
        this.sensorsByIdentifier = Maps.newHashMap();
    }

    /**
     * Order matters only for duplicate identifiers: the map keeps whichever sensor with a given
     * identifier is registered last. Calling this twice replaces each entry with a fresh object of
     * the same class.
     */
    public void initialize() {
        // Here we register the actual sensors.
        registerSensor(new DeviceUnavailableAlert(config));
        registerSensor(new DeviceOfflineAlert(config));
        registerSensor(new VolumeConfigurationAlert(config));
        registerSensor(new DeviceMountAlert(config));
        registerSensor(new DeviceNotRegisteredAlert(config));
        registerSensor(new DeviceNotReadyAlert(config));
        registerSensor(new VolumeMirrorAlert(config));
        registerSensor(new DeviceTooFullAlert(config));
        registerSensor(new DeviceNotScrubbedAlert(config));
        registerSensor(new DeviceNotUsedAlert(config));
        registerSensor(new FilePlacementErrorsAlert(config));
        registerSensor(new FailureDomainPlacementAlert(config));
        // Instances of this sensor need exactly one numeric parameter, such as ["3"], to be
        // created without an exception.
        registerSensor(new InsufficientReplicasSensor(config));
        registerSensor(new DeviceDegradedAlert(config));
        registerSensor(new DeviceLatencyAlert(config));
        registerSensor(new DeviceCapacityAlert(config));
        registerSensor(new DeviceErrorAlert(config));
        registerSensor(new ClusterHealthAlert(config));
        registerSensor(new TimeSource(config));
        registerSensor(new DeviceFailingAlert(config));
        registerSensor(new DatabaseErrorAlert(config));
        registerSensor(new DatabaseSizeAlert(config));
        registerSensor(new ClientTimeoutAlert(config));
        registerSensor(new CpuLoadAlert(config));
        registerSensor(new DeviceMissingAlert(config));
        registerSensor(new DeviceLoadAlert(config));
        registerSensor(new NetworkLinkAlert(config));
        registerSensor(new OldReleaseSensor(config));
        registerSensor(new WebConsoleAlert(config));
        registerSensor(new DeviceNotLabeledAlert(config));
        registerSensor(new VolumeReplicationAlert(config));
        registerSensor(new UnhealthyVolumesAlert(config));
        registerSensor(new VolumeAccessAlert(config));
        registerSensor(new EthernetPacketErrorsAlert(config));
        registerSensor(new NotSeenForLongAlert(config));
        registerSensor(new ReplicasetDiffersSensor(config));
        registerSensor(new TaskTimeoutAlert(config));
        registerSensor(new DeviceIoErrorsAlert(config));
        registerSensor(new FailedTaskAlert(config));
        registerSensor(new SwapUsageAlert(config));
        registerSensor(new FreeSpaceAlert(config));
        registerSensor(new DeviceNotResponsiveAlert(config));
        registerSensor(new OldVersionAlert(config));
        registerSensor(new ClockSyncSensor(config));
        registerSensor(new FreeSpaceSensor(config));
        registerSensor(new DeviceNearlyFullAlert(config));
        registerSensor(new OutOfQuotaSensor(config));
        registerSensor(new MetadataErrorAlert(config));
        registerSensor(new OutOfLicenseQuotaSensor(config));
        registerSensor(new LowMemoryAlert(config));
        registerSensor(new LicenseLimitAlert(config));
        registerSensor(new SmartSensorParams(config));
        registerSensor(new ServiceOverloadAlert(config));
        registerSensor(new UnreachableVolumesAlert(config));
        registerSensor(new AsyncReplicationErrorAlert(config));
        registerSensor(new AsyncReplicationLagAlert(config));
        registerSensor(new UnderReplicatedFilesAlert(config));
        registerSensor(new TenantQuotaAlert(config));
        registerSensor(new TemperatureSensorParams(config));
        registerSensor(new HddEndOfLifeAlert(config));
        registerSensor(new ClientConnectionAlert(config));
        registerSensor(new ClientMountAlert(config));
        registerSensor(new CertificateExpiryAlert(config));
        registerSensor(new DevicesWithoutSmartDataAlert(config));
        registerSensor(new DeprecatedPresetSensor(config));
        registerSensor(new MissingServiceAlert(config));
        registerSensor(new FullJvmHeapAlert(config));
        registerSensor(new FileLockLimitAlert(config));
        registerSensor(new KernelProblemAlert(config));
        registerSensor(new LicenseExpiryAlert(config));
        registerSensor(new NetworkSpeedAlert(config));
        registerSensor(new NicModelSensor(config));
        registerSensor(new NetworkErrorsAlert(config));
        registerSensor(new DeviceCrashAlert(config));
        registerSensor(new FrequentRestartAlert(config));
        // Instances of this sensor read the registry address setting when they are created, so
        // creating one before that setting exists yields an instance with nothing registered.
        registerSensor(new DifferingRegistryConfigSensor(config));
        registerSensor(new ServiceRpcErrorsAlert(config));
        registerSensor(new NfsProxyAlert(config));
        registerSensor(new VolumeErasureCodingAlert(config));
        registerSensor(new CrcIoErrorsAlert(config));
    }

    public void registerSensor(Sensor candidate) {
        // The key is candidate.getIdentifier() at call time; registering a sensor whose identifier
        // is already present replaces the earlier one without notice.
        sensorsByIdentifier.put(candidate.getIdentifier(), candidate);
    }

    /**
     * True once a sensor with this identifier has been registered; use it before instantiate to
     * avoid the failing lookup.
     */
    public boolean hasSensor(String identifier) {
        return sensorsByIdentifier.containsKey(identifier);
    }

    /**
     * Delegates to the template's createInstance, so parameter checks and their exceptions come
     * from the sensor's check class. An unknown identifier makes get return null and this line
     * throw NullPointerException. For example, "registry.has_insufficient_replicas" with ["3"]
     * returns an InsufficientReplicasCheck with a minimum of 3.
     */
    public SensorInstance instantiate(String identifier, List<String> parameters) {
        return ((Sensor) sensorsByIdentifier.get(identifier))
                .createInstance(parameters);
    }

    public MetricSource getConfig() {
        return config;
    }

}
