package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Implemented by the message and its builder. Presence and value are queried separately.
 */
public interface MRCHIGHLEVEL$linkResponseOrBuilder extends
		MessageOrBuilder {

	/**
	 * <code>optional int64 new_mtime_s = 1;</code>
	 */
	boolean hasNewMtimeS();

	/**
	 * <code>optional int64 new_mtime_s = 1;</code>
	 */
	long getNewMtimeS();
}
