package com.peldavik.client;

import com.peldavik.bridge.NativeLibraryLoader;

/**
 * The native client library (libbridgejni) the Java client calls. Services load it at start, so
 * a missing library shows at once rather than on the first file operation.
 */
public class ClientLibrary {

    private ClientLibrary() {
    }

    public static void initialize() {
        NativeLibraryLoader.load("bridgejni");
    }
}
