/*
 * Removes a directory identified by its parent id, the parent version and its name rather than by
 * a path.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;

class RmdirByParentAndNameTask extends PathTask {

    final ByteString parentId;
    final long parentVersion;
    final ByteString name;
    final MaintenanceClient owner;

    RmdirByParentAndNameTask(MaintenanceClient owner,
                            String taskName,
                            ByteString volumeUuid,
                            ByteString path,
                            long originVersion,
                            boolean isForced,
                            ByteString parentId,
                            long parentVersion,
                            ByteString name) {
        super(owner, taskName, volumeUuid, path, originVersion, isForced);
        this.owner = owner;
        this.parentId = parentId;
        this.parentVersion = parentVersion;
        this.name = name;
    }

    /**
     * Ignores the three arguments it receives and uses only the fields set in the constructor.
     * enqueueRmdirByParentAndName passes the parent id as volumeUuid and a null path to the
     * superclass.
     */
    @Override
    Void perform(ByteString volumeUuid, ByteString path, long originVersion) {
        owner.nativeClient.removeDirectoryByParentAndName(null, parentId, parentVersion, name);
        return null;
    }

}
