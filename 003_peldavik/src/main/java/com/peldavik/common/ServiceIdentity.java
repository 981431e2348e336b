package com.peldavik.common;

import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

/**
 * The service type of this process, set once by the service's main.
 */
public class ServiceIdentity {

    private static volatile DIRTYPES$ServiceOrDeviceType serviceType = DIRTYPES$ServiceOrDeviceType.CLIENT;

    private ServiceIdentity() {
    }

    public static void setServiceType(DIRTYPES$ServiceOrDeviceType type) {
        serviceType = type;
    }

    /** The service type; CLIENT until a main sets it. */
    public static DIRTYPES$ServiceOrDeviceType get() {
        return serviceType;
    }
}
