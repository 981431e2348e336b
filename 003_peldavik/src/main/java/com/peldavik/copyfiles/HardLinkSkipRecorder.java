/*
 * Records files skipped for having hard links by adding "path: message" to the progress's
 * hardLinkSkipErrors list and raising its files-skipped-with-hard-links counter.
 */
package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

class HardLinkSkipRecorder implements BiConsumer {

    final CopyFilesTaskProgress progress;

    HardLinkSkipRecorder(CopyFilesTaskProgress progress) {
        this.progress = progress;
    }

    public synchronized void recordError(final String path, final String message) {
        // A null path, which reportError sends once the listing cap is reached, only counts the
        // skip.
        if (path != null) {
            progress.hardLinkSkipErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setFilesSkippedWithHardLinks(
                progress.copyFilesProgressBuilder.getFilesSkippedWithHardLinks() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
