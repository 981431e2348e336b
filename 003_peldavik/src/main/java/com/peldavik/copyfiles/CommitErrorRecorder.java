/*
 * Records commit failures for a CopyFilesTaskProgress by adding "path: message" to its
 * commitErrors list and raising the files-with-commit-errors counter in its builder.
 */
package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

class CommitErrorRecorder implements BiConsumer {

    final CopyFilesTaskProgress progress;

    CommitErrorRecorder(CopyFilesTaskProgress progress) {
        this.progress = progress;
    }

    public synchronized void recordError(final String path, final String message) {
        // A null path, which reportError sends once the listing cap is reached, only counts the
        // error.
        if (path != null) {
            progress.commitErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setFilesWithCommitErrors(
                progress.copyFilesProgressBuilder.getFilesWithCommitErrors() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
