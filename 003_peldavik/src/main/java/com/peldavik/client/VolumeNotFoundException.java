package com.peldavik.client;

import java.io.IOException;

/** A volume (or a bucket's volume) that does not exist. */
public class VolumeNotFoundException extends IOException {
    private static final long serialVersionUID = 1L;

    public VolumeNotFoundException(String volume) {
        super("Volume not found: " + volume);
    }
}
