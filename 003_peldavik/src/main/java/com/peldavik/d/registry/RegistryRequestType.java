/*
 * Request-type labels placed into registry call contexts; each label equals its constant's name.
 */
package com.peldavik.d.registry;

enum RegistryRequestType {
    IS_VOLUME_DELETED("IS_VOLUME_DELETED"),
    GET_DATA_DEVICES("GET_DATA_DEVICES"),
    RESOLVE_UUID("RESOLVE_UUID");

    private final String label;

    RegistryRequestType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
