/*
 * Records files skipped for a recent change or access by adding "path: message" to the progress's
 * recentTimeSkipErrors list and raising its files-skipped-with-recent-time counter.
 */
package com.peldavik.copyfiles;

import java.util.function.BiConsumer;

class RecentTimeSkipRecorder implements BiConsumer {

    final boolean suppressRecords;
    final CopyFilesTaskProgress progress;

    RecentTimeSkipRecorder(CopyFilesTaskProgress progress, boolean suppressRecentTimeDetails) {
        this.progress = progress;
        this.suppressRecords = suppressRecentTimeDetails;
    }

    public synchronized void recordError(final String path, final String message) {
        // With suppressRecords set, nothing is listed and only the counter rises, so these skips
        // never lengthen the list.
        if (path != null && !suppressRecords) {
            progress.recentTimeSkipErrors.add(path + ": " + message);
        }
        progress.copyFilesProgressBuilder.setFilesSkippedWithRecentTime(
                progress.copyFilesProgressBuilder.getFilesSkippedWithRecentTime() + 1);
    }

    @Override
    public void accept(Object t, Object u) {
        recordError((String) t, (String) u);
    }
}
