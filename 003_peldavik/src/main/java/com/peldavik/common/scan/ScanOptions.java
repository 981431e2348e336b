package com.peldavik.common.scan;

/** Options a volume file scan hands to each of its file callbacks; the defaults scan every file. */
public class ScanOptions {
}
