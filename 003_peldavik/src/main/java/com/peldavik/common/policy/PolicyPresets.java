package com.peldavik.common.policy;

/** The presets the built-in policy rules refer to. */
public enum PolicyPresets {
    METADATA_REPLICATION("metadata_replication"),
    DATA_REPLICATION("data_replication");

    private final String id;

    PolicyPresets(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
