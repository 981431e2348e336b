package com.peldavik.maintenance.reaccount;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

/**
 * Progress of a volume reaccounting: once the accounting is written, the volume's reaccounted
 * file count (the files processed and the estimate) and logical size.
 */
public class ReaccountProgress extends ProgressBase {
    private SizeAndFileCount reaccounted;

    public ReaccountProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }

    /** Records the volume's usage as the new accounting counted it. */
    public synchronized void setReaccounted(SizeAndFileCount counts) {
        reaccounted = counts;
        setFileCount(counts.getFileCount());
        setSizeBytes(counts.getSizeInBytes());
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder build() {
        MAINTENANCEDATAMODEL$TaskProgress$Builder builder = super.build();
        if (reaccounted != null) {
            builder.getFileProgressBuilder().setFilesProcessed(reaccounted.getFileCount());
        }
        return builder;
    }

    @Override
    public synchronized String describe() {
        return reaccounted == null ? super.describe()
                : reaccounted.getFileCount() + " files, " + reaccounted.getSizeInBytes() + " bytes reaccounted";
    }
}
