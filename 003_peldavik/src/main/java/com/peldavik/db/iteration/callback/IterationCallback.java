package com.peldavik.db.iteration.callback;

import com.peldavik.storage.scan.callback.ScanCallback;

/** Sees every row an iteration over an index hands out. */
public interface IterationCallback extends ScanCallback {
}
