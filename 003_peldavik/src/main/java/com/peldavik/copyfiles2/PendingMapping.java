/*
 * A request parked in DirectoryMapper's backlog: the entry, which may be a file or a directory,
 * and the handler that completeMapping will answer.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;

class PendingMapping {
    final SourceFileInfo directory;
    final ResultHandler callback;

    PendingMapping(SourceFileInfo directory, ResultHandler callback) {
        this.directory = directory;
        this.callback = callback;
    }

    @Override
    public String toString() {
        return directory.toString() + " (" + callback + ")";
    }
}
