package com.peldavik.replication;

/** A replica of a database opened on this machine, with the address its service is reached at. */
public class LocalReplica {
    private final String address;
    private final ReplicaDevice device;

    public LocalReplica(String address, ReplicaDevice device) {
        this.address = address;
        this.device = device;
    }

    public String getAddress() {
        return address;
    }

    public ReplicaDevice getDevice() {
        return device;
    }

    /** Closes the replica's databases. */
    public void shutdown() {
        device.shutdown();
    }
}
