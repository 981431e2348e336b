package com.peldavik.data.objectloader;

/**
 * Counts the objects waiting to be loaded onto a device, and with the object size the bytes (the
 * gauge of the bytes the loader has yet to write).
 */
final class DeviceThrottle {
    private final long objectSize;
    private long requests;

    DeviceThrottle(long objectSize) {
        this.objectSize = objectSize;
    }

    synchronized void addRequests(int count) {
        requests += count;
        ObjectLoader.objectLoaderBytes.add((double) count * objectSize);
    }

    synchronized void removeRequests(int count) {
        assert requests >= count;
        requests -= count;
        ObjectLoader.objectLoaderBytes.add(-(double) count * objectSize);
    }

    synchronized long getRequests() {
        return requests;
    }
}
