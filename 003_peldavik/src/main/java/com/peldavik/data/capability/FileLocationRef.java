package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.ResultHandler;

/** Handler of a replication step holding a file location: the location is closed on completion. */
public class FileLocationRef extends ResultHandler {
    private final FileLocation location;

    public FileLocationRef(FileLocation location) {
        this.location = location;
    }

    @Override
    public void handleResult(Object result) {
        location.close();
    }

    @Override
    public void accept(Object error) {
        location.close();
    }
}
