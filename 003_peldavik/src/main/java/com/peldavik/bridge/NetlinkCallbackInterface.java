package com.peldavik.bridge;

/**
 * Receiver the native netlink statistics calls hand their results to. No caller of
 * Bridge.triggerNetlinkStatistics exists yet, so it declares nothing beyond the type.
 */
public interface NetlinkCallbackInterface {
}
