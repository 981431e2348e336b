/*
 * A record visitor that acts only on deleted volumes, inside the caller's DatabaseTransaction.
 * When request.getRemove() is set it deletes each one; otherwise it writes the record back
 * unchanged through updateVolume.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRVOLUMES$ResetTombstonesRequest;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.RecordVisitor;

class TombstoneResetVisitor implements RecordVisitor<DIRDATAMODEL$FilesystemVolume> {
    final DIRVOLUMES$ResetTombstonesRequest request;
    final DatabaseTransaction callback;
    final VolumeServiceImpl owner;

    TombstoneResetVisitor(VolumeServiceImpl owner, DIRVOLUMES$ResetTombstonesRequest request,
            DatabaseTransaction callback) {
        this.owner = owner;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public boolean visit(String id, DIRDATAMODEL$FilesystemVolume volume) {
        // Only volumes marked as deleted carry a tombstone.
        if (!volume.getDeleted()) {
            return false;
        }
        if (request.getRemove()) {
            owner.volumeDatabase.deleteVolume(id, callback);
        } else {
            owner.volumeDatabase.updateVolume(id, volume, callback);
        }
        // Every path returns false, the same value the other volume visitors return.
        return false;
    }
}
