package com.peldavik.data.copyworker;

import com.peldavik.proto.COPYWORKER$CopyResult$CopyStatusType;

/** Class to store the two pieces of state: Status and an optional
 * failure reason. Both need to be set atomically.
 */
class CopyState {
	/**
	 * The pair is immutable, so replacing the object swaps status and reason together.
	 */
	final COPYWORKER$CopyResult$CopyStatusType status;
	/**
	 * Failure reason; null when there is none.
	 */
	final String id;
	
	CopyState(COPYWORKER$CopyResult$CopyStatusType status, String id) {
		this.status = status;
		this.id = id;
	}
}
