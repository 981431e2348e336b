/*
 * Records failed directory creations for a CopyFilesTaskProgress by adding "path: message" to its
 * directoryErrors list and raising the directories-with-failed-creations counter in its builder.
 */
package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

class DirectoryErrorRecorder implements BiConsumer {

    final CopyFilesTaskProgress progress;

    DirectoryErrorRecorder(CopyFilesTaskProgress progress) {
        this.progress = progress;
    }

    public synchronized void recordError(final String path, final String message) {
        // A null path, which reportError sends once the listing cap is reached, raises only the
        // counter.
        if (path != null) {
            progress.directoryErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setDirectoriesWithFailedCreations(
                progress.copyFilesProgressBuilder.getDirectoriesWithFailedCreations() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
