package com.peldavik.copyfiles2;

import com.peldavik.maintenance.TaskListener;

/**
 * Decorates a TaskListener so that the task's temporary directory is deleted recursively first.
 * The delegate is told only from the deletion callbacks, after the deletion attempt completes.
 */
class TmpDirDeleteListener implements TaskListener {
	final TaskListener delegate;
	final TmpDirectory tmpDir;

	TmpDirDeleteListener(TmpDirectory tmpDir, TaskListener delegate) {
		this.tmpDir = tmpDir;
		this.delegate = delegate;
	}

	@Override
	public void finish(String path) {
		tmpDir.deleteTmpDirRecursive(new TmpDirDeleteOkCallback(this, path));
	}

	@Override
	public void abort(String path) {
		tmpDir.deleteTmpDirRecursive(new TmpDirDeleteErrorCallback(this, path));
	}
}
