/*
 * Gates the copy on a preceding mapping step. Completion dispatches the copy, and an error fails
 * the task with a result built from the mapping outcome.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;

class ErrorCallback extends ResultHandler<Void, MappingResult> {
    final CopyFilesTask task;
    
    ErrorCallback(final CopyFilesTask task) {
        this.task = task;
    }
    
    @Override
    public void onComplete(Void dummy) {
        task.dispatchCopy();
    }

    @Override
    public void onError(MappingResult result) {
        // A MappingSuccess arriving as an error becomes FatalErrorResult, and anything else is
        // cast to MappingFailure.
        if (result instanceof MappingSuccess) {
            task.callback.fail(new FatalErrorResult());
        } else {
            assert (result instanceof MappingFailure) : "Unexpected error type.";
            task.callback.fail(new FailureResult((MappingFailure) result));
        }
    }
}
