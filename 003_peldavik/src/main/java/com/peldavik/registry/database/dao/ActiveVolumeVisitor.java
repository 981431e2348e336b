/*
 * Reports whether a tenant still has a live volume. visitVolume skips volumes flagged deleted. On
 * the first volume that is not deleted, it sets the shared flag and returns true.
 */
package com.peldavik.registry.database.dao;

import com.google.protobuf.Message;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.registry.database.RecordVisitor;

class ActiveVolumeVisitor implements RecordVisitor {
    /**
     * One-element array owned by the caller, so the result stays readable after the visit ends.
     */
    final boolean[] found;
    final TenantManager manager;

    ActiveVolumeVisitor(TenantManager manager, boolean[] found) {
        this.manager = manager;
        this.found = found;
    }

    public boolean visitVolume(String s, DIRDATAMODEL$FilesystemVolume volume) {
        if (volume.getDeleted()) {
            return false;
        } else {
            found[0] = true;
            return true;
        }
    }
    @Override
    public boolean visit(String s, Message volume) { return this.visitVolume(s, (DIRDATAMODEL$FilesystemVolume) volume); }
}
