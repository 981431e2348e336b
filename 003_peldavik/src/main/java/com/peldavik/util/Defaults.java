package com.peldavik.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Defaults for settings the configuration leaves open.
 */
public final class Defaults {

    private static final Defaults INSTANCE = new Defaults();

    private Defaults() {
    }

    public static Defaults getInstance() {
        return INSTANCE;
    }

    /** A TCP port on loopback that is free right now. */
    public int getFreePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
