/*
 * Records copy failures for a CopyFilesTaskProgress by adding "path: message" to its copyErrors
 * list and raising the files-with-copy-errors counter in its builder.
 */
package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

class CopyErrorRecorder implements BiConsumer {

    final CopyFilesTaskProgress progress;

    CopyErrorRecorder(CopyFilesTaskProgress progress) {
        this.progress = progress;
    }

    public synchronized void recordError(final String path, final String message) {
        // A null path, which reportError sends once the listing cap is reached, only counts the
        // error.
        if (path != null) {
            progress.copyErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setFilesWithCopyErrors(
                progress.copyFilesProgressBuilder.getFilesWithCopyErrors() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
