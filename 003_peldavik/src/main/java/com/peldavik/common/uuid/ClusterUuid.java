package com.peldavik.common.uuid;

/** Cluster UUIDs in registry targets: "registry:" names the own registry, "registry:&lt;uuid&gt;" another cluster's. */
public class ClusterUuid {

    private static final String REGISTRY_PREFIX = "registry:";

    private ClusterUuid() {
    }

    /** The cluster UUID of a registry target; null for the own registry or another target. */
    public static String extractFromTarget(String target) {
        if (target == null || !target.startsWith(REGISTRY_PREFIX) || target.length() == REGISTRY_PREFIX.length()) {
            return null;
        }
        return target.substring(REGISTRY_PREFIX.length());
    }
}
