package com.peldavik.copyfiles2;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CopyLocation;

/**
 * Per-file operations for a copy worker. startCopy can also throw ErrorResponseException at call
 * time. Every other asynchronous call reports only through its ResultHandler, and getCopyLocation
 * returns its value directly.
 */
public interface CopyWorkerClient {
	void ensureFile(long fileId, ResultHandler callback);

	void estimateFileCountAndSize(ResultHandler callback);

	COPYWORKER$CopyLocation getCopyLocation(SourceFileInfo file);

	void startCopy(SourceFileInfo file, int newReplicationFactor, ResultHandler callback)
			throws ErrorResponseException;

	void deleteFile(SourceFileInfo file, ResultHandler callback);
}
