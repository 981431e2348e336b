package com.peldavik.common.config;

import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;

/** Told about the system configuration the registry publishes, first and on every change. */
public interface ConfigurationListener {

    void onConfigurationChanged(GLOBALCONFIGURATION$SystemConfiguration configuration);
}
