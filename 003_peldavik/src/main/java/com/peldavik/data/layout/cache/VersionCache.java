package com.peldavik.data.layout.cache;

/** Per-device cache of file layout versions, handed to the device's storage stage. */
public class VersionCache {
}
