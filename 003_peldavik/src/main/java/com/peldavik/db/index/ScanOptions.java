package com.peldavik.db.index;

/** Options of a read of index blocks; the defaults read blocks from their files without caching. */
public class ScanOptions {
}
