package com.peldavik.data.objectloader;

/** An object of a file in the version to load it in. */
public class ObjectVersionRef {
    private final long objectNumber;
    private final long objectVersion;

    public ObjectVersionRef(long objectNumber, long objectVersion) {
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
    }

    public long getObjectNumber() {
        return objectNumber;
    }

    public long getObjectVersion() {
        return objectVersion;
    }

    @Override
    public String toString() {
        return objectNumber + "@" + objectVersion;
    }
}
