package com.peldavik.data;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/**
 * Provides a convenient interface to check whether the underlying device is available
 * and should be used.
 */
public abstract class DeviceAvailability {

    public abstract boolean isAvailable();

    public abstract boolean isFailed();

    public ConfigHelper getDevice() {
        return this.device;
    }

    public ConfigHelper getDeviceId() {
        return this.device;
    }

    /**
     * Returns true after failing the callback, so the caller must stop; false means the device is
     * available and nothing was sent.
     */
    public boolean rejectIfUnavailable(final ResultHandler callback) {
        if (this.isAvailable()) {
            return false;
        } else {
            callback.fail(unavailableError);
            return true;
        }
    }

    /**
     * Whether the work for the callback is to be dropped: true after failing the callback when
     * the device is not available.
     */
    public boolean isCancelledBy(final ResultHandler callback) {
        return rejectIfUnavailable(callback);
    }

    public void checkAvailable() throws ErrorResponseException {
        if (this.isAvailable()) {
            return;
        } else {
            throw new ErrorResponseException(unavailableError);
        }
    }

    /**
     * Returns null while the device is available.
     */
    public RPC$RPCHeader$ErrorResponse getUnavailableError() {
        if (this.isAvailable()) {
            return null;
        } else {
            return unavailableError;
        }
    }

    DeviceAvailability(final ConfigHelper device) {
        this.device = device;
        // The error is built once, so its message shows the device as it printed at construction
        // time.
        this.unavailableError = RpcChecks.error("device " + device + " is not available");
    }

    protected final ConfigHelper device;

    private final RPC$RPCHeader$ErrorResponse unavailableError;
}
