package com.peldavik.d.model;

import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;

import com.peldavik.constants.TimeConstant;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistrationOrBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A service of the system state: its registration (none for a service known only through the
 * devices naming it), the devices whose contents it serves, and its liveness as the service
 * health monitor reports it.
 */
public class DeviceService {
    private final String uuid;
    private final DIRDATAMODEL$DeviceContent$ContentType contentType;
    private final ServiceIdResolver liveness;
    private final TagValueSource tagValues;
    private final Set<AbstractDevice> devices;
    private volatile DIRDATAMODEL$NetworkServiceRegistration registration;
    private LogSequenceNumber version;

    DeviceService(DIRDATAMODEL$NetworkServiceRegistration registration, ServiceIdResolver liveness,
            TagValueSource tagValues, LogSequenceNumber version) {
        this.uuid = registration.getUuid();
        this.contentType = contentTypeOf(registration.getServiceType());
        this.liveness = liveness;
        this.tagValues = tagValues;
        this.devices = new ConcurrentSkipListSet<>();
        this.registration = registration;
        this.version = version;
    }

    /** A service known only by uuid and the content type of the devices naming it. */
    DeviceService(String uuid, DIRDATAMODEL$DeviceContent$ContentType contentType,
            ServiceIdResolver liveness, TagValueSource tagValues) {
        this.uuid = uuid;
        this.contentType = contentType;
        this.liveness = liveness;
        this.tagValues = tagValues;
        this.devices = new ConcurrentSkipListSet<>();
    }

    /** A view of other (e.g. a record being edited) sharing its devices and liveness. */
    protected DeviceService(DeviceService other) {
        this.uuid = other.uuid;
        this.contentType = other.contentType;
        this.liveness = other.liveness;
        this.tagValues = other.tagValues;
        this.devices = other.devices;
        this.registration = other.registration;
        this.version = other.version;
    }

    /** The content type the devices of a service of that type hold; null for other services. */
    static DIRDATAMODEL$DeviceContent$ContentType contentTypeOf(
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType) {
        switch (serviceType) {
        case STORAGE_SERVICE:
            return DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE;
        case METADATA_SERVICE:
            return DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE;
        case DIRECTORY_SERVICE:
            return DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE;
        default:
            return null;
        }
    }

    /** The registration; for a service without one just its uuid. */
    protected DIRDATAMODEL$NetworkServiceRegistrationOrBuilder currentMessage() {
        DIRDATAMODEL$NetworkServiceRegistration current = registration;
        return current != null ? current : DIRDATAMODEL$NetworkServiceRegistration.newBuilder().setUuid(uuid);
    }

    /** Takes a newer registration; false when the given version is not newer. */
    synchronized boolean update(LogSequenceNumber version, DIRDATAMODEL$NetworkServiceRegistration registration) {
        if (this.version != null && version != null && this.version.compareTo(version) >= 0) {
            return false;
        }
        this.version = version;
        this.registration = registration;
        return true;
    }

    void addDevice(AbstractDevice device) {
        devices.add(device);
    }

    /** @return true when the service has no devices left */
    boolean removeDevice(AbstractDevice device) {
        devices.remove(device);
        return devices.isEmpty();
    }

    public Collection<AbstractDevice> getDevices() {
        return Collections.unmodifiableCollection(devices);
    }

    public String getUuid() {
        return uuid;
    }

    public String getHostname() {
        return currentMessage().getHostname();
    }

    public DIRDATAMODEL$NetworkServiceRegistration$ServiceType getServiceType() {
        return currentMessage().getServiceType();
    }

    public long getServiceRevision() {
        return currentMessage().getServiceRevision();
    }

    public long getLastRegisteredTimestampMs() {
        return currentMessage().getLastRegisteredTimestampMs();
    }

    public DIRDATAMODEL$DeviceContent$ContentType getContentType() {
        return contentType;
    }

    /** A service known only through its devices cannot be edited. */
    public boolean isLocked() {
        return registration == null;
    }

    /** Deregistered: the registration was cut back to uuid and type, or there never was one. */
    public boolean isDeregistered() {
        return ServiceFilter.isUnregistered(currentMessage());
    }

    public String getReleaseVersion() {
        return liveness == null ? "" : liveness.getServiceName(ServiceIdResolver.toServiceUuidKey(uuid));
    }

    /** When the service last reported itself. */
    public long getLastSeenTimestampMs() {
        return liveness == null ? getLastRegisteredTimestampMs() : liveness.getServiceLease(ServiceIdResolver.toServiceUuidKey(uuid));
    }

    /** The later of the service's last report and the given time. */
    public long getLastSeenTimestampMs(long otherTimestampMs) {
        return Math.max(getLastSeenTimestampMs(), otherTimestampMs);
    }

    public boolean isAvailable() {
        return !isDeregistered() && liveness != null && liveness.updateService(ServiceIdResolver.toServiceUuidKey(uuid), TimeSync.getMillis(),
                getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT);
    }

    public boolean isDown() {
        return !isAvailable();
    }

    /** The registered endpoints that accept a connection within the timeout; empty if none. */
    public Collection<DIRDATAMODEL$NetworkEndpoint> getReachableAddresses(TimeConstant timeout) {
        List<DIRDATAMODEL$NetworkEndpoint> reachable = new ArrayList<>();
        for (DIRDATAMODEL$NetworkEndpoint endpoint : currentMessage().getNetworkAddressesList()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(endpoint.getIpAddress(), endpoint.getPort()),
                        (int) timeout.getInMs());
                reachable.add(endpoint);
            } catch (IOException | IllegalArgumentException e) {
                // not reachable
            }
        }
        return reachable;
    }

    /** The failure domains this service sits in (empty when no source was given). */
    public List<DIRREGISTRY$FailureDomainInfo> getFailureDomains() {
        return tagValues == null ? Collections.emptyList() : tagValues.getValues(uuid);
    }

    @Override
    public String toString() {
        return "service " + uuid + " (" + getServiceType() + " on " + getHostname() + ")";
    }
}
