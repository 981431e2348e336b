/*
 * Maps raw device ids to ConfigHelper descriptors. A data-device descriptor is created the first
 * time an id is seen and kept in an LruMap sized by deviceIdCache.limit, 5000 by default.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.LruMap;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Bounded cache of data device descriptors, keyed by device id.
 */
public class DeviceIdCache {

    private static final IntegerConstant LIMIT =
            new IntegerConstant("deviceIdCache.limit", 5000);

    private final LruMap<ByteString, ConfigHelper> cache;

    public DeviceIdCache() {
        this(LIMIT.get());
    }

    DeviceIdCache(int limit) {
        cache = new LruMap<>(limit);
    }

    /**
     * Synchronized so two callers with a new id cannot both create and store a descriptor. The id
     * bytes are decoded as UTF-8 to build the descriptor.
     */
    synchronized ConfigHelper lookup(ByteString deviceId) {
        ConfigHelper device = cache.get(deviceId);
        if (device == null) {
            device = new ConfigHelper(deviceId.toStringUtf8(),
                    DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
            cache.put(deviceId, device);
            return device;
        }
        return device;
    }

    /**
     * Returns a copy, so callers can iterate while lookups keep changing the map.
     */
    synchronized Collection<ConfigHelper> getCachedDevices() {
        return new ArrayList<>(cache.values());
    }

}
