/*
 * Looks up a volume by id in the owner's volume database and returns it converted through
 * toRegisteredVolume, or null when the database has no such volume.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.registry.streaming.VolumeLookup;

class VolumeLookupImpl implements VolumeLookup {
    final VolumeServiceImpl owner;

    VolumeLookupImpl(VolumeServiceImpl owner) {
        this.owner = owner;
    }

    @Override
    public DIRVOLUMES$RegisteredVolume findVolume(String volumeId) {
        DIRDATAMODEL$FilesystemVolume volume = owner.volumeDatabase.getVolume(volumeId);
        if (volume == null) {
            return null;
        }
        return owner.toRegisteredVolume(volume);
    }
}
