/*
 * Records replica-set update failures for a CopyFilesTaskProgress by adding "path: message" to its
 * replicaSetUpdateErrors list and raising the files-with-replica-set-update-errors counter in its
 * builder.
 */
package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

class ReplicaSetUpdateErrorRecorder implements BiConsumer {

    final CopyFilesTaskProgress progress;

    ReplicaSetUpdateErrorRecorder(CopyFilesTaskProgress progress) {
        this.progress = progress;
    }

    public synchronized void recordError(final String path, final String message) {
        // A null path, which reportError sends once the listing cap is reached, only counts the
        // error.
        if (path != null) {
            progress.replicaSetUpdateErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setFilesWithReplicaSetUpdateErrors(
                progress.copyFilesProgressBuilder.getFilesWithReplicaSetUpdateErrors() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
