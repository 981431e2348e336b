package com.peldavik.instrumentation.status;

/** A component whose status page shows its toString(), refreshed before each rendering. */
public interface DeviceSource {

    void refresh();
}
