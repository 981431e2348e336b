package com.peldavik.maintenance.range;

import com.peldavik.task.throttle.TaskSubmitter;

/**
 * A range of files to work through, read in batches: each submit delivers the next files as
 * {@link com.peldavik.maintenance.FileEntry} items, an empty batch or null at the end.
 */
public interface RangeHandle extends TaskSubmitter {
}
