package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * All three fields are required: build() fails unless volume_uuid, source_path and target_path are
 * set. Both paths are raw bytes with no UTF-8 check.
 */
public interface MRCHIGHLEVEL$renameRequestOrBuilder extends
        MessageOrBuilder {

    /**
     * required string volume_uuid = 1;
     */
    boolean hasVolumeUuid();

    /**
     * required string volume_uuid = 1;
     */
    String getVolumeUuid();

    /**
     * required string volume_uuid = 1;
     */
    ByteString
    getVolumeUuidBytes();

    /**
     * required bytes source_path = 2;
     */
    boolean hasSourcePath();

    /**
     * required bytes source_path = 2;
     */
    ByteString getSourcePath();

    /**
     * required bytes target_path = 3;
     */
    boolean hasTargetPath();

    /**
     * required bytes target_path = 3;
     */
    ByteString getTargetPath();
}
