/*
 * Holds the arguments of one conditional rename until the task runs, then makes a single native
 * conditionalRename call through the owner's client.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;

/**
 * Renames an entry only while it is still the expected item; the arguments are handed to the
 * native conditionalRename in the order given.
 */
class ConditionalRenameTask extends JniSimpleOperation {
    final String volumeUuid;
    final long oldParentId;
    final ByteString oldName;
    final long newParentId;
    final ByteString newName;
    final boolean isDirectory;
    /**
     * These values go to the native call unchanged and in the same order as the constructor takes
     * them.
     */
    final long specificItemId;
    final long specificItemVersion;
    final boolean overwrite;
    final boolean overwriteSkipReplaced;

    ConditionalRenameTask(MaintenanceClient owner, String taskName, boolean isNonBlocking, String volumeUuid,
            long oldParentId, ByteString oldName, long newParentId, ByteString newName, boolean isDirectory,
            long specificItemId, long specificItemVersion, boolean overwrite, boolean overwriteSkipReplaced) {
        super(owner, taskName, isNonBlocking);
        this.volumeUuid = volumeUuid;
        this.oldParentId = oldParentId;
        this.oldName = oldName;
        this.newParentId = newParentId;
        this.newName = newName;
        this.isDirectory = isDirectory;
        this.specificItemId = specificItemId;
        this.specificItemVersion = specificItemVersion;
        this.overwrite = overwrite;
        this.overwriteSkipReplaced = overwriteSkipReplaced;
    }

    @Override
    Object run() {
        // The first argument is always null. Any exception from the native call propagates out of
        // run, and on success the task's result is null.
        owner.nativeClient.conditionalRename(null, volumeUuid, oldParentId, oldName, newParentId, newName,
                isDirectory, specificItemId, specificItemVersion, overwrite, overwriteSkipReplaced);
        return null;
    }
}
