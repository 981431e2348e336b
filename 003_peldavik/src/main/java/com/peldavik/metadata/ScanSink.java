package com.peldavik.metadata;

/**
 * Takes the files a volume scan selects, in the order they are found.
 */
public interface ScanSink {

    void add(ScannedFile file);
}
