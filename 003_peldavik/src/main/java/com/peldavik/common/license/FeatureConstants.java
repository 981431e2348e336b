/*
 * Maps each licensed feature to a boolean global constant whose name is the prefix plus the enum
 * name. Feature wraps that constant and reads it on every isEnabled() call, with false as its
 * default. Only some identifiers have a public Feature field here.
 */
package com.peldavik.common.license;

import com.peldavik.constants.BooleanConstant;

/**
 * The licensed features. The registry resolves from the license which features are enabled and
 * hands them to every service as global constants ("featureManager.feature.&lt;FEATURE&gt;");
 * until a service has received them, every feature is off.
 */
public class FeatureConstants {

    /**
     * The enum names are part of the constant names, so renaming one changes which constant
     * switches it.
     */
    public enum FeatureIdentifier {
        POLICY_ERASURE_CODING,
        POLICY_ENCRYPTION,
        ENCRYPTED_TLS,
        SERVICE_CERTIFICATES,
        FILE_SYSTEM_ACCESS_KEYS,
        COPY_WORKER,
        ASYNC_REPLICATION,
        FEDERATION,
        MANAGEMENT_UNPRIVILEGED_USER,
        MANAGEMENT_DIFFERENTIATED_ROLES,
        SNAPSHOTS,
        MULTI_TENANCY,
        WINDOWS_CLIENT,
        MACOS_CLIENT,
        RDMA,
        QUERY_ENGINE
    }

    /** A feature switch. */
    public static final class Feature {
        private final BooleanConstant enabled;

        Feature(FeatureIdentifier feature) {
            // Registers under the feature's constant name with false as the default.
            this.enabled = new BooleanConstant(getGlobalConstantName(feature), false);
        }

        public boolean isEnabled() {
            // Delegates to the constant on each call; nothing is cached here.
            return enabled.get();
        }
    }

    private static final String CONSTANT_PREFIX = "featureManager.feature.";

    /**
     * Static fields are built when the class loads, each creating its constant by name at that
     * point.
     */
    public static final Feature FEATURE_ENCRYPTED_TLS = new Feature(FeatureIdentifier.ENCRYPTED_TLS);
    public static final Feature FEATURE_COPY_WORKER = new Feature(FeatureIdentifier.COPY_WORKER);
    public static final Feature FEATURE_ASYNC_REPLICATION = new Feature(FeatureIdentifier.ASYNC_REPLICATION);
    public static final Feature FEATURE_FEDERATION = new Feature(FeatureIdentifier.FEDERATION);
    public static final Feature FEATURE_MANAGEMENT_UNPRIVILEGED_USER =
            new Feature(FeatureIdentifier.MANAGEMENT_UNPRIVILEGED_USER);
    public static final Feature MANAGEMENT_DIFFERENTIATED_ROLES =
            new Feature(FeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES);
    public static final Feature FEATURE_SNAPSHOTS = new Feature(FeatureIdentifier.SNAPSHOTS);
    public static final Feature FEATURE_MULTI_TENANCY = new Feature(FeatureIdentifier.MULTI_TENANCY);
    public static final Feature FEATURE_RDMA = new Feature(FeatureIdentifier.RDMA);
    public static final Feature FEATURE_QUERY_ENGINE = new Feature(FeatureIdentifier.QUERY_ENGINE);

    private FeatureConstants() {
    }

    /** The name of the global constant that switches a feature. */
    public static String getGlobalConstantName(FeatureIdentifier feature) {
        // E.g. RDMA gives featureManager.feature.RDMA.
        return CONSTANT_PREFIX + feature.name();
    }
}
