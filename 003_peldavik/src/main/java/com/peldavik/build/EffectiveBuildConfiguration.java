/*
 * Holds fixed boolean switches, with RESTRICT_NO_LICENSE_KEY the only one set to true. Each is a
 * static final primitive initialised from a literal, so Java inlines its value into the code that
 * reads it, and changing one needs that code recompiled. The abstract class only serves as a
 * holder.
 */
package com.peldavik.build;

public abstract class EffectiveBuildConfiguration {

    public static final boolean MONITOR_UNANSWERED_CALLBACKS = false;
    public static final boolean RECORD_BUFFER_POOL_STRACE = false;
    public static final boolean RECORD_RPCCONTROL_ALLOCATION_STRACE = false;
    public static final boolean TRACE_RPC_REQUESTS = false;
    public static final boolean ALLOW_DEBUG = false;
    public static final boolean RESTRICT_NO_LICENSE_KEY = true;

    /**
     * Allows loopback addresses to be used for services.
     */
    public static final boolean ALLOW_LOOPBACK_ADDRESSES_FOR_SERVICES = false;
    /**
     * Enables printing of Flease debug logging events.
     */
    public static final boolean ALLOW_FLEASE_DEBUG_MESSAGE_PRINTING = false;

    /**
     * Like the flags above, this is a compile-time constant that readers receive inlined.
     */
    public static final boolean FREEZE_PROTOCOL_ENABLED = false;
}
