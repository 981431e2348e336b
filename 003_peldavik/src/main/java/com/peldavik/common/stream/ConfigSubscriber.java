package com.peldavik.common.stream;

import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;

/** An in-process subscriber of the system configuration a registry publishes. */
public interface ConfigSubscriber {

    boolean isInitialized();

    /** The configuration at the time the publisher becomes active. */
    void initialize(GLOBALCONFIGURATION$SystemConfiguration configuration);

    /** A changed configuration. */
    void update(GLOBALCONFIGURATION$SystemConfiguration configuration);
}
