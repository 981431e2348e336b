/*
 * Result handler that ignores successful results and reports any error callback as an unexpected
 * call, for use where no error outcome is expected.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.concurrent.ResultHandler;

class UnexpectedCallHandler extends ResultHandler<Void> {
    final VolumeOpener owner;

    UnexpectedCallHandler(VolumeOpener owner) {
        this.owner = owner;
    }

    @Override
    public void handleResult(Void result) {
    }

    @Override
    public void handleError(Void errorDetails) {
        ErrorReporter.report(new IllegalStateException("unexpected call"));
    }
}
