package com.peldavik.task.throttle;

import com.peldavik.constants.IntegerConstant;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Allows to process registered files in parallel.
 *
 * Users have to call {@link #finish(Comparable)} to mark a file as processed.
 *
 * A fill is scheduled for all free slots of the pool, by default
 * {@link #parallelFilesProcessingLimit}. After a file was finished, a new
 * fill is scheduled only once at least half of the pool size or
 * {@link #preferredMinimalBatchSize} slots, whichever is less, are free.
 * T is the item type and R the result type of its {@link ProcessingCallback}.
 */
public class FileProcessingPool<T extends KeyedItem, R> {
    /**
     * Caps how many slots must be free before a refill is scheduled.
     */
    static final IntegerConstant preferredMinimalBatchSize = new IntegerConstant(
            "task.fileProcessingPool.preferredMinimalBatchSize", 5_000);

    public static final IntegerConstant parallelFilesProcessingLimit = new IntegerConstant(
            "task.parallelFilesProcessingLimit", 10_000);

    private final TaskSubmitter scheduler;
    final ProcessingCallback listener;
    final SortedSet<Comparable> processing;
    private final int maxPoolSize;
    /** Set when a new fill job was scheduled. */
    boolean fillScheduled;

    boolean sourceExhausted;

    /**
     * @param processedIdComparator if non-<code>null</code>, orders the files
     * in progress; otherwise their natural order is used.
     */
    public FileProcessingPool(TaskSubmitter scheduler, ProcessingCallback listener,
                              Comparator<?> processedIdComparator) {
        this(scheduler, listener, parallelFilesProcessingLimit.get(), processedIdComparator);
    }

    public FileProcessingPool(TaskSubmitter scheduler, ProcessingCallback listener,
            int maxPoolSize, Comparator<?> processedIdComparator) {
        // A pool size of 0 would give a fill size of 0 and no room for any file.
        assert maxPoolSize > 0 : "invalid max pool size " + maxPoolSize;
        this.scheduler = scheduler;
        this.listener = listener;
        this.maxPoolSize = maxPoolSize;

        if (processedIdComparator == null) {
            this.processing = new TreeSet<>();
        } else {
            // The comparator must accept the file ids passed to finish; the unchecked cast is only
            // checked when the set compares entries.
            @SuppressWarnings("unchecked")
            Comparator<Comparable> entryComparator = (Comparator<Comparable>) processedIdComparator;
            this.processing = new TreeSet<>(entryComparator);
        }
    }

    /** Returns the first file in progress. */
    public synchronized Comparable first() {
        // TreeSet.first throws NoSuchElementException when no file is in progress.
        return this.processing.first();
    }

    /**
     * Marks the given file as processed and schedules a fill when enough
     * slots are free.
     */
    public synchronized void finish(Comparable fileId) {
        boolean wasInAvailableFiles = this.processing.remove(fileId);
        assert wasInAvailableFiles : "File " + fileId
                + " could not be marked as finished, since it was not registered as processing.";

        // Example: with the defaults 10,000 and 5,000 the threshold is 10,000 - min(5,000, 5,000)
        // = 5,000; with a pool of 100 it is 100 - 50 = 50; with a pool of 1 it is 0, so a fill
        // waits until the pool is empty.
        final int minNumberFillupFiles = this.maxPoolSize - Math.min(this.maxPoolSize / 2,
                preferredMinimalBatchSize.get());

        if (this.processing.size() <= minNumberFillupFiles) {
            scheduleFill();
        }
    }

    public boolean isFillScheduled() {
        return fillScheduled;
    }

    public void scheduleFill() {
        // While a fill is scheduled, further calls do nothing, so several finishes never submit
        // overlapping fills.
        if (fillScheduled) {
            return;
        }
        fillScheduled = true;
        // The fill size is fixed at scheduling time, based on the files in progress at that
        // moment.
        int fillSize = this.maxPoolSize - this.processing.size();
        scheduler.submit(fillSize, new FillPoolTask(this));
    }

    synchronized void markProcessing(Comparable processedId) {
        boolean wasNotProcessing = this.processing.add(processedId);
        assert wasNotProcessing : "File " + processedId + " was already registered as processing.";
    }

    public synchronized String describeState(boolean withInProgressFiles) {
        StringBuilder builder = new StringBuilder("Files in progress: ");
        builder.append(this.processing.size() + " / " + this.maxPoolSize + "<br>\n");
        builder.append("File source has more files? " + !this.sourceExhausted + "<br>\n");
        if (withInProgressFiles) {
            builder.append("<br>\n");
            for (Comparable fileId : this.processing) {
                builder.append(fileId + "<br>\n");
            }
        }

        return builder.toString();
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder("processing files:\n");
        for (Comparable fileId : this.processing) {
            builder.append(fileId + "\n");
        }

        return builder.toString();
    }
}
