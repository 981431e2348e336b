/*
 * Holds the changes the health manager decided for one device: the device id, the audit text, an
 * optional new status, and optional health, health sample, mount state and LED values. The status
 * and audit text are fixed when the object is built. The other parts start as null and are set
 * through chaining setters that return this. Each has* method reports whether its part is set, so
 * the code applying the decision can change only the set parts. toString joins the set parts for
 * logs.
 */
package com.peldavik.server.healthmanager.decision;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/**
 * The changes the health manager decided for one device: a new status and optionally its health,
 * health sample, mount state and LED. Unset parts stay unchanged.
 */
public class DeviceDecision {
    private final long deviceId;
    private final DIRDATAMODEL$StorageDevice$Status newStatus;
    private final String auditDetails;
    private DIRDATAMODEL$StorageDevice$DeviceHealth deviceHealth;
    private DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample deviceHealthMetricSample;
    private DIRDATAMODEL$StorageDevice$MountState mountState;
    private DIRDATAMODEL$StorageDevice$LEDStatus ledStatus;

    public DeviceDecision(long deviceId, DIRDATAMODEL$StorageDevice$Status newStatus, String auditDetails) {
        this.deviceId = deviceId;
        this.newStatus = newStatus;
        this.auditDetails = auditDetails;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getAuditDetails() {
        return auditDetails;
    }

    /**
     * The constructor accepts a null status, meaning the decision leaves the status as it is.
     */
    public boolean hasNewStatus() {
        return newStatus != null;
    }

    public DIRDATAMODEL$StorageDevice$Status getNewStatus() {
        return newStatus;
    }

    public boolean hasDeviceHealth() {
        return deviceHealth != null;
    }

    public DIRDATAMODEL$StorageDevice$DeviceHealth getDeviceHealth() {
        return deviceHealth;
    }

    /**
     * Setters return the same object, so several optional parts can be chained onto a new decision
     * in one expression.
     */
    public DeviceDecision setDeviceHealth(DIRDATAMODEL$StorageDevice$DeviceHealth deviceHealth) {
        this.deviceHealth = deviceHealth;
        return this;
    }

    public boolean hasDeviceHealthMetricSample() {
        return deviceHealthMetricSample != null;
    }

    public DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample getDeviceHealthMetricSample() {
        return deviceHealthMetricSample;
    }

    public DeviceDecision setDeviceHealthMetricSample(DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample sample) {
        this.deviceHealthMetricSample = sample;
        return this;
    }

    public boolean hasMountState() {
        return mountState != null;
    }

    public DIRDATAMODEL$StorageDevice$MountState getMountState() {
        return mountState;
    }

    public DeviceDecision setMountState(DIRDATAMODEL$StorageDevice$MountState mountState) {
        this.mountState = mountState;
        return this;
    }

    public boolean hasLedStatus() {
        return ledStatus != null;
    }

    public DIRDATAMODEL$StorageDevice$LEDStatus getLedStatus() {
        return ledStatus;
    }

    public DeviceDecision setLedStatus(DIRDATAMODEL$StorageDevice$LEDStatus ledStatus) {
        this.ledStatus = ledStatus;
        return this;
    }

    @Override
    public String toString() {
        // Unset parts are left out. A decision for device 7 with only a mount state set prints
        // "device 7 mount " followed by the state, a colon and the audit text.
        return "device " + deviceId + (newStatus != null ? " -> " + newStatus : "")
                + (deviceHealth != null ? " health " + deviceHealth.getHealthStatus() : "")
                + (mountState != null ? " mount " + mountState : "")
                + (ledStatus != null ? " led " + ledStatus : "") + ": " + auditDetails;
    }
}
