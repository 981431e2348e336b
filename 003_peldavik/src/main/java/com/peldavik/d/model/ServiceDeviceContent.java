/*
 * Concrete content entry backed by a DeviceContent message held in a volatile field, so setContent
 * can swap the message and readers see the new one. Package code attaches and clears its service
 * and reports the availability metric with this entry's descriptors.
 */
package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$DeviceContent;

public class ServiceDeviceContent extends DeviceContentInfo {

    ServiceDeviceContent(long deviceId, DIRDATAMODEL$DeviceContent content) {
        super(deviceId, content.getContentType());
        this.content = content;
    }

    void setService(DeviceService service) {
        this.service = service;
    }

    void clearService() {
        service = null;
    }

    void reportMetric() {
        availabilityMetric.update(descriptors);
    }

    @Override
    public DeviceService getService() {
        return service;
    }

    void setContent(DIRDATAMODEL$DeviceContent content) {
        assert DeviceContentInfo.isSupportedType(content.getContentType());
        this.content = content;
        // With assertions on, the new record's uuid, current or last-seen, must match the attached
        // service, or be empty while no service is attached.
        assert getServiceUuidOrLast().isEmpty() && service == null ||
          getServiceUuidOrLast().equals(service.getUuid()) :
          "Associated service uuid mismatch: " + getServiceUuidOrLast() + " != " +
            service;
    }

    @Override
    protected DIRDATAMODEL$DeviceContent getContent() {
        return content;
    }

    private volatile DIRDATAMODEL$DeviceContent content;
}
