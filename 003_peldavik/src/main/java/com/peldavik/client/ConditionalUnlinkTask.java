/*
 * Simple JNI operation that asks the native client to unlink a file conditionally, passing the
 * file id, the parent id and the expected access and change times; run simply delegates to
 * unlinkConditionally.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;

class ConditionalUnlinkTask extends JniSimpleOperation {
    final String path;
    final long fileId;
    final ByteString parentFileId;
    final long expectedCtimeS;
    final long expectedAtimeS;
    final boolean isForced;
    final MaintenanceClient owner;

    ConditionalUnlinkTask(MaintenanceClient owner, String taskName, boolean isNonBlocking,
                          String path,
                          long fileId,
                          ByteString parentFileId,
                          long expectedAtimeS,
                          long expectedCtimeS, boolean isForced) {
        super(owner, taskName, isNonBlocking);
        this.owner = owner;
        this.path = path;
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.expectedAtimeS = expectedAtimeS;
        this.expectedCtimeS = expectedCtimeS;
        this.isForced = isForced;
    }

    /**
     * Passes null as the first argument and isForced last; enqueueConditionalUnlink fills isForced
     * from its unlink flag. Always returns null.
     */
    Void unlinkConditionally() {
        owner.nativeClient.conditionalUnlinkChecked(null, path, fileId, parentFileId, expectedAtimeS,
                expectedCtimeS, isForced);
        return null;
    }

    @Override
    Object run() {
        return unlinkConditionally();
    }
}
