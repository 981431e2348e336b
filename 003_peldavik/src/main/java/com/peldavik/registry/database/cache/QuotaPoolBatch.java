package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.Map;

/**
 * Volume to tenant assignments collected while the volumes are loaded, written at once.
 */
public class QuotaPoolBatch {
    private final Map<ByteString, ByteString> volumeTenants = new HashMap<>();
    private QuotaPoolView view;

    public void setView(QuotaPoolView view) {
        this.view = view;
    }

    public QuotaPoolView getView() {
        return view;
    }

    /** Assigns the volume to the tenant; value is the tenant id, resolved its interned form. */
    public void put(ByteString volumeId, ByteString value, ByteString resolvedTenant) {
        volumeTenants.put(volumeId, resolvedTenant != null ? resolvedTenant : value);
    }

    public Map<ByteString, ByteString> getVolumeTenants() {
        return volumeTenants;
    }
}
