package com.peldavik.devicehealth;

/**
 * One check of a device's health.
 */
interface ErrorCheck {
    /**
     * @param deviceKey the metric key of the device, e.g. "device-id=42"
     * @return the message describing the error found, or null if the check passes
     */
    String getErrorMessage(String deviceKey);
}
