/*
 * Describes the alert for data services that reach the per-file lock limit. createInstance builds
 * a FileLockLimitSensor from the shared MetricSource and the parameter list, and evaluate asks
 * each instance to run its checks. No method here reads LOCK_LIMIT_PATH or LOCK_LIMIT_SECONDS;
 * they are exposed for other code.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class FileLockLimitAlert implements Sensor {

    /**
     * 10 * 60 = 600 seconds. It is public, so code outside the package can read it too.
     */
    public static final long LOCK_LIMIT_SECONDS = 10 * 60;
    public static final String FILE_LOCK_LIMIT_ID = "service.file_lock_limit";

    /**
     * The metric path for the lock-limit event. It is package-private, so it is visible to other
     * classes in com.peldavik.alert.
     */
    static final String LOCK_LIMIT_PATH = "/data/file_lock_manager/lock_limit_reached";

    private final MetricSource context;

    public FileLockLimitAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new FileLockLimitSensor(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return FILE_LOCK_LIMIT_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on data services that have reached the maximum number of locks on a file.";
    }

    @Override
    public String getSuggestedAction() {
        return "Your application needs to modified to request fewer (range) locks on a single file.";
    }

    @Override
    public String getMessage() {
        // %(service-uuid)s is the only placeholder, so each alert text names just the data
        // service.
        return "Data service %(service-uuid)s detected too many locks for a single file.";
    }

}
