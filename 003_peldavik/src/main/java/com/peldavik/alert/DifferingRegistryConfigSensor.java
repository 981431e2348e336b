/*
 * Sensor template for services whose registry address differs from the primary's. createInstance
 * builds a DifferingRegistryConfigCheck, which looks up the current /service/registry_address
 * setting once at construction. Only when that setting exists does the check register a match of
 * each service's reported address against it; evaluate then runs those checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Alerts when a service's registry configuration differs from that of the primary Registry.
 */
public class DifferingRegistryConfigSensor implements Sensor {

    public final static String differingRegistryConfigId =
            "service.differing_registry_configuration";

    private static final String registryAddressPath = "/service/registry_address";

    private final MetricSource config;

    public DifferingRegistryConfigSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        // The expected address is looked up in the check's constructor, so it is fixed for each
        // instance. A null lookup leaves the instance with nothing registered.
        return new DifferingRegistryConfigCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return differingRegistryConfigId;
    }

    @Override
    public String getDescription() {
        return "Alert if a service's configured registry address differs from the one of " +
                "the primary Registry service";
    }

    @Override
    public String getSuggestedAction() {
        return "Please make sure that all registry= lines in your .cfg files are equal.";
    }

    @Override
    public String getMessage() {
        return "Service %(service-uuid)s on %(hostname)s has a Registry address configured that " +
                "is different from the one in the primary Registry (usually registry= in " +
                "/etc/acme/host.cfg). Likely this is not intended, and may cause later " +
                "outages. Please homogenize Registry configurations across the cluster and " +
                "restart the respective services.";
    }

}
