/*
 * Records file creation failures for a CopyFilesTaskProgress by adding "path: message" to its
 * creationErrors list and raising the files-with-creation-errors counter in its builder.
 */
package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

class CreationErrorRecorder implements BiConsumer {

    final CopyFilesTaskProgress progress;

    CreationErrorRecorder(CopyFilesTaskProgress progress) {
        this.progress = progress;
    }

    public synchronized void recordError(final String path, final String message) {
        // A null path, which reportError sends once the listing cap is reached, only counts the
        // error.
        if (path != null) {
            progress.creationErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setFilesWithCreationErrors(
                progress.copyFilesProgressBuilder.getFilesWithCreationErrors() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
