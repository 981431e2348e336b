package com.peldavik.metadata.attributes.model;

/**
 * Where in a directory a listing starts: the directory tree key of the first entry (null: at the
 * start of the directory).
 */
public class NodeLocation {
    private final byte[] key;

    public NodeLocation(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
