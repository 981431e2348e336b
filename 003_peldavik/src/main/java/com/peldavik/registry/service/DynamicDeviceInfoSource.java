/*
 * Declares a lookup of one storage device's dynamic information by id within a given system state,
 * which may fail with ErrorResponseException.
 */
package com.peldavik.registry.service;

import com.peldavik.d.model.SystemState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRREGISTRY$DynamicStorageDeviceInfo;

public interface DynamicDeviceInfoSource {

    public DIRREGISTRY$DynamicStorageDeviceInfo findDeviceInfo(SystemState systemState, long deviceId)
            throws ErrorResponseException;
}
