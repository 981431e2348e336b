/*
 * Receives each device state response in full from DeviceStateStream.
 */
package com.peldavik.common.devices;

import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateResponse;

interface DeviceStateListener {

    public void onDeviceStateChanged(DIRREGISTRY$StreamDeviceStateResponse response);
}
