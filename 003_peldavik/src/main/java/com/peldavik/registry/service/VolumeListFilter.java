/*
 * A record visitor that adds a volume to a GetVolumes response only if it passes three filters in
 * turn: the caller's VOLUME_LIST permission on the volume's tenant, a set of volume uuids, and a
 * set of device ids. An empty filter set admits every volume, and a null authorizer skips the
 * permission check.
 */
package com.peldavik.registry.service;

import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRVOLUMES$GetVolumesResponse$Builder;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Set;

class VolumeListFilter implements RecordVisitor<DIRDATAMODEL$FilesystemVolume> {
    final AccessContext authorizer;
    final Set uuidFilter;
    final Set deviceIdFilter;
    final DIRVOLUMES$GetVolumesResponse$Builder response;
    final VolumeServiceImpl owner;

    VolumeListFilter(VolumeServiceImpl owner, AccessContext authorizer, Set uuidFilter, Set deviceIdFilter,
            DIRVOLUMES$GetVolumesResponse$Builder response) {
        this.owner = owner;
        this.authorizer = authorizer;
        this.uuidFilter = uuidFilter;
        this.deviceIdFilter = deviceIdFilter;
        this.response = response;
    }

    @Override
    public boolean visit(String unused, DIRDATAMODEL$FilesystemVolume volume) {
        if (authorizer != null && !authorizer.hasPermission(Permission.VOLUME_LIST, volume.getTenantIdBytes())) {
            return false;
        }
        // uuidFilter is matched against the volume's uuid as a ByteString, so the set must hold
        // ByteStrings for contains to succeed.
        if (!uuidFilter.isEmpty() && !uuidFilter.contains(volume.getUuidBytes())) {
            return false;
        }
        if (!deviceIdFilter.isEmpty()) {
            // One replica on a listed device is enough. For example, with filter {d1} and replicas
            // on d2 then d1, the volume matches at the second replica.
            boolean deviceIdFound = false;
            for (DIRDATAMODEL$FilesystemVolumeReplica replica : volume.getReplicaList()) {
                if (deviceIdFilter.contains(replica.getDeviceId())) {
                    deviceIdFound = true;
                    break;
                }
            }
            if (!deviceIdFound) {
                return false;
            }
        }
        response.addVolume(owner.toRegisteredVolume(volume));
        return false;
    }
}
