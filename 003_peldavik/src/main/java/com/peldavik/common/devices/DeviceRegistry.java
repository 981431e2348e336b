package com.peldavik.common.devices;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.RPC$ErrorType;

import java.util.Collection;
import java.util.function.Function;

public interface DeviceRegistry {

    /**
     * Endpoint given to every placeholder device built by createPlaceholderLookup.
     */
    public static final ServiceUuid EMPTY_NAME = new ServiceUuid("");

    /**
     * Returns all devices currently active.
     */
    public Collection<DeviceInfo> getDevices();
    
    /**
     * Returns all devices part of the registry, regardless if they are active or not.
     */
    public Collection<DeviceInfo> getRegisteredDevices();
    
    /**
     * Returns the active devices by failure domain.
     */
    public DeviceIndex getDeviceIndex();

    /**
     * Returns the device with the given id.
     */
    public DeviceInfo getDevice(long id);
    
    public DeviceTable getDeviceTable();
    
    /**
     * The returned function builds a new unavailable placeholder on each call, for positive ids
     * only.
     */
    public static Function<Long, DeviceInfo> createPlaceholderLookup(DIRTYPES$ServiceOrDeviceType type) {
        return new PlaceholderDeviceLookup(type);
    }

    /**
     * Lifecycle hooks default to doing nothing.
     */
    public default void start() {
    }

    public default void stop() {
    }
    
    public default void reset() {
    }

    /**
     * Blocks until the devices have been received once; a registry fed by no stream has them at
     * once.
     */
    public default void awaitInitialUpdate() {
    }

    public long getSequenceNumber();
    public void setSequenceNumber(DIRTYPES$DatabaseSequenceNumber sequenceNumber) throws ErrorResponseException;

    /**
     * Waits until the devices seen here include the registry update with the given sequence
     * number (as set by setSequenceNumber); fails with TIMEOUT after a minute.
     */
    public default void awaitSequenceNumber(DIRTYPES$DatabaseSequenceNumber sequenceNumber)
            throws ErrorResponseException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (getSequenceNumber() < sequenceNumber.getSequenceNo()) {
            if (System.currentTimeMillis() > deadline) {
                throw new ErrorResponseException(RPC$ErrorType.TIMEOUT,
                        "device registry at sequence number %d, not %d", getSequenceNumber(),
                        sequenceNumber.getSequenceNo());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ErrorResponseException(RPC$ErrorType.TIMEOUT, e);
            }
        }
    }
}
