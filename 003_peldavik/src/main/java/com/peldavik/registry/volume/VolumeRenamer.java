/*
 * Renames a volume in the caller's DatabaseTransaction after checking that it exists, that the
 * caller may rename volumes of its tenant and that the new name is free. The name checks run in a
 * separate registry transaction opened from the VolumeStore. That transaction is closed before the
 * new name and its audit event are recorded in dbTxn.
 */
package com.peldavik.registry.volume;

import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.dao.VolumeStore;

public class VolumeRenamer {

  private final VolumeStore volumeTable;
  private final VolumeNameValidator nameValidator;

  public VolumeRenamer(VolumeStore volumeTable, VolumeNameValidator nameValidator) {
    this.volumeTable = volumeTable;
    this.nameValidator = nameValidator;
  }

  public void renameVolume(DatabaseTransaction dbTxn,
               String volumeUuid, String newVolumeName, AccessContext tokenContext) throws ErrorResponseException {
    MutableVolume volume = dbTxn.findMutableVolume(volumeUuid);
    if (volume == null) {
      throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume not found %s", volumeUuid);
    }
    // The tenant comes from the volume record, so the permission check has to follow the lookup.
    tokenContext.checkPermission(Permission.VOLUME_RENAME, volume.getTenantIdBytes());

    try (com.peldavik.registry.database.DatabaseTransaction tx = volumeTable.beginTransaction()) {
      // An exact name match gets its own error naming the tenant and the holder; validateName then
      // covers path prefixes, ignoring the volume's current name.
      DIRDATAMODEL$FilesystemVolume otherVolume = volumeTable.getVolumeByName(newVolumeName, volume.getTenantId(), tx);
      if (otherVolume != null) {
        throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
            "Volume name %s already exists in tenant %s with %s",
            newVolumeName, volume.getTenantId(), otherVolume.getUuid());
      }
      nameValidator.validateName(newVolumeName, volume.getName(), volumeUuid, volume.getTenantId(), tx);
    }

    volume.setName(newVolumeName);
    dbTxn.addAuditEvent(tokenContext.getUserNameBytes(), "Renamed volume to " + newVolumeName + ".",
        DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volumeUuid, null);
  }
}
