/*
 * A record visitor that converts every visited volume with the owner's toRegisteredVolume and
 * appends it to the caller's list in visiting order. The list is raw, so nothing checks element
 * types.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.registry.database.RecordVisitor;

import java.util.List;

class VolumeCollector implements RecordVisitor<DIRDATAMODEL$FilesystemVolume> {
    final List volumes;
    final VolumeServiceImpl owner;

    VolumeCollector(VolumeServiceImpl owner, List volumes) {
        this.owner = owner;
        this.volumes = volumes;
    }

    @Override
    public boolean visit(String volumeName, DIRDATAMODEL$FilesystemVolume volume) {
        volumes.add(owner.toRegisteredVolume(volume));
        return false;
    }
}
