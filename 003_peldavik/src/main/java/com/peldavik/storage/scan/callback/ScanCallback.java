package com.peldavik.storage.scan.callback;

import com.peldavik.store.table.DirectoryTreeRow;

/** Sees every row a scan hands out, before the caller gets it. */
public interface ScanCallback {
    void onRow(DirectoryTreeRow row);
}
