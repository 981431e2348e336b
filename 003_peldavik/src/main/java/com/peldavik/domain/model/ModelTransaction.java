package com.peldavik.domain.model;

import com.google.protobuf.ByteString;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;

/**
 * A registry transaction on the device model, committed by whoever began it.
 */
public interface ModelTransaction {

    /** @return the device with the model and serial number, or null */
    AbstractDevice findDeviceByModelAndSerial(String model, String serialNumber);

    long allocateDeviceId();

    DeviceEditor createDevice(long deviceId);

    void logAuditEvent(ByteString actor, String message, DIRDATAMODEL$AuditEvent$SubjectType subjectType,
            String subjectId, ByteString details);
}
