/*
 * Builds DeviceId values from a database name and a fixed service name; a null service name is
 * stored as an empty string.
 */
package com.peldavik.replication;

public class ReplicaRequestFactory {
    private final String serviceName;

    public ReplicaRequestFactory(String serviceName) {
        this.serviceName = serviceName == null ? "" : serviceName;
    }

    public DeviceId createRequest(String databaseName) {
        return new DeviceId(databaseName, serviceName);
    }
}
