package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.ResultHandler;

/** Passes the outcome of a step on a file location to the caller and closes the location. */
public class FileLocationHandler extends ResultHandler {
    private final FileLocation location;
    private final ResultHandler callback;

    public FileLocationHandler(FileLocation location, ResultHandler callback) {
        this.location = location;
        this.callback = callback;
    }

    @Override
    public void handleResult(Object result) {
        try {
            callback.succeed(result);
        } finally {
            location.close();
        }
    }

    @Override
    public void accept(Object error) {
        try {
            callback.fail(error);
        } finally {
            location.close();
        }
    }
}
