package com.peldavik.client;

import java.nio.file.NoSuchFileException;

/** A volume (or a bucket's volume) that does not exist. */
public class VolumeNotFoundException extends NoSuchFileException {
    private static final long serialVersionUID = 1L;

    public VolumeNotFoundException(String volume) {
        super(volume, null, "Volume not found");
    }
}
