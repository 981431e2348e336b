package com.peldavik.common.networktest;

import com.peldavik.proto.NETWORKTESTPINGServiceSkeleton;

/**
 * The endpoint network tests connect to on a service (interface NETWORKTESTPING). It has no
 * procedures: reaching it measures the connection.
 */
public class PingService extends NETWORKTESTPINGServiceSkeleton {

    private final String serviceUuid;

    public PingService(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    @Override
    public String toString() {
        return "network test ping endpoint of " + serviceUuid;
    }
}
