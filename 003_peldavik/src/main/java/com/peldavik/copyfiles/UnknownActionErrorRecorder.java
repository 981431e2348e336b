package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

/**
 * Records files whose action is unknown by adding "path: message" to the progress's
 * unknownActionErrors list and raising its files-with-unknown-action counter.
 */
class UnknownActionErrorRecorder implements BiConsumer {

    final CopyFilesTaskProgress progress;

    UnknownActionErrorRecorder(CopyFilesTaskProgress progress) {
        this.progress = progress;
    }

    public synchronized void recordError(final String path, final String message) {
        // A null path, which reportError sends once the listing cap is reached, only counts the
        // error.
        if (path != null) {
            progress.unknownActionErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setFilesWithUnknownAction(
                progress.copyFilesProgressBuilder.getFilesWithUnknownAction() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
