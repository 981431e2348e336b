/*
 * Describes one kind of content (data, metadata or registry) on one device, reading its fields
 * from a DeviceContent record that subclasses supply through getContent(). The record's two
 * timestamps form an availability window, and an attached DeviceService, if there is one, decides
 * whether the content is usable. Equality and hashing use the device id and the content type, and
 * the fixed descriptors label the shared availability metric.
 */
package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$DeviceContentOrBuilder;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.monitoring.metrics.Metric;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public abstract class DeviceContentInfo {

    /**
     * Two labels built at construction: device 42 with DATA_DEVICE gives device-id=42 and
     * device-type=DATA_DEVICE.
     */
    protected final String[] descriptors;
    protected final long deviceId;
    /**
     * Null until attached; while it is null, isUsable is false and getServiceDevices is empty.
     */
    protected DeviceService service;

    /**
     * Reuses the other object's descriptor array, the same reference, and its device id; the
     * service field starts null.
     */
    protected DeviceContentInfo(ServiceDeviceContent other) {
        descriptors = other.descriptors;
        deviceId = other.deviceId;
    }

    /**
     * The type must be one of the three in contentTypes, which is checked only when assertions are
     * on.
     */
    protected DeviceContentInfo(long deviceId, DIRDATAMODEL$DeviceContent$ContentType contentType) {
        assert isSupportedType(contentType);
        this.deviceId = deviceId;
        descriptors = new String[2];
        descriptors[0] = deviceIdPrefix + deviceId;
        descriptors[1] = deviceTypePrefix + contentType;
    }

    public DeviceService getService() {
        return service;
    }

    /**
     * With no service, returns the last availability time; otherwise passes that time to the
     * service and returns its answer.
     */
    long getLastSeenTimestampMs() {
        long last = getLastContentAvailableMs();
        return service == null ? last : service.getLastSeenTimestampMs(last);
    }

    public boolean isUsable() {
        return hasServiceUuid() && service != null && service.isAvailable();
    }

    public Collection getServiceDevices() {
        return service == null ? Collections.emptyList() : service.getDevices();
    }

    public DIRDATAMODEL$DeviceContent$ContentType getContentType() {
        return getContent().getContentType();
    }

    public String getTypeName() {
        switch (getContentType()) {
        case DIR_DEVICE:
            return "registry";
        case METADATA_DEVICE:
            return "metadata";
        case DATA_DEVICE:
            return "data";
        }
        throw new UnsupportedOperationException("unsupported device type " + getContentType());
    }

    /**
     * Falls back to the last-seen uuid when the current one is empty.
     */
    public String getServiceUuidOrLast() {
        return getServiceUuid().isEmpty() ? getLastSeenServiceUuid() : getServiceUuid();
    }

    public String getServiceUuid() {
        return getContent().getServiceUuid();
    }

    public boolean hasLastSeenServiceUuid() {
        return !getContent().getLastSeenServiceUuidBytes().isEmpty();
    }

    public String getLastSeenServiceUuid() {
        return getContent().getLastSeenServiceUuid();
    }

    public String getLastSeenDeviceLocation() {
        return getContent().getLastSeenDeviceLocation();
    }

    public long getLastContentAvailableMs() {
        return getContent().getLastContentAvailableMs();
    }

    public long getLastContentUnavailableMs() {
        return getContent().getLastContentUnavailableMs();
    }

    /**
     * Both timestamps must be set, that is, non-zero.
     */
    public boolean hasAvailabilityWindow() {
        return getLastContentAvailableMs() != 0 && getLastContentUnavailableMs() != 0;
    }

    /**
     * Unavailable only when the last unavailability is strictly later: available at 1000 and
     * unavailable at 4000 counts, but equal timestamps do not.
     */
    public boolean isUnavailable() {
        return hasAvailabilityWindow() && getLastContentAvailableMs() < getLastContentUnavailableMs();
    }

    /**
     * Length of the current outage, 3000 in that example, and 0 when the content is not
     * unavailable.
     */
    public long getAvailableDurationMs() {
        return isUnavailable() ? getLastContentUnavailableMs() - getLastContentAvailableMs() : 0;
    }

    public long getDeregisteredAtMs() {
        return getContent().getDeregisteredAtMs();
    }

    protected abstract DIRDATAMODEL$DeviceContentOrBuilder getContent();

    protected boolean hasServiceUuid() {
        return !getContent().getServiceUuidBytes().isEmpty();
    }

    @Override
    public String toString() {
        return deviceIdPrefix + deviceId + " " + deviceTypePrefix + getContentType();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceContentInfo &&
          deviceId == ((DeviceContentInfo) o).deviceId &&
          getContentType() == ((DeviceContentInfo) o).getContentType();
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only the device id and the content type.
        return 31 * Long.hashCode(deviceId) + getContentType().hashCode();
    }

    /**
     * With no service, the record must carry neither uuid; with a service, the last-seen uuid is
     * compared if it is set, otherwise the current uuid.
     */
    protected boolean matchesService(DIRDATAMODEL$DeviceContent content) {
        if (service == null) {
            return content.getServiceUuidBytes().isEmpty() && content.getLastSeenServiceUuidBytes().isEmpty();
        }

        if (content.getLastSeenServiceUuidBytes().isEmpty()) {
            return content.getServiceUuid().equals(service.getUuid());
        }
        return content.getLastSeenServiceUuid().equals(service.getUuid());
    }

    public static boolean isSupportedType(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        return contentTypes.contains(contentType);
    }

    /**
     * The three types that getTypeName and the switches in AbstractDevice handle.
     */
    static final Set<DIRDATAMODEL$DeviceContent$ContentType> contentTypes =
      Collections.unmodifiableSet(EnumSet.of(
        DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE,
        DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE,
        DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE));

    protected static final Metric availabilityMetric = new Metric(
      "/health_manager/device_availability",
      Metrics$MetricDescription$Unit.MILLISECONDS,
      "Timestamp of the last reported device availability.");

    private static final String deviceIdPrefix = "device-id=";
    private static final String deviceTypePrefix = "device-type=";

}
