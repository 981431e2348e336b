/*
 * Renames an existing volume in a metadata session. It fails if the volume is missing or the
 * caller lacks rename permission on its tenant. The new name must not exactly match a tenant
 * volume and must pass the shared name validation. These database checks use a short-lived session
 * that is closed before the entry's name is changed and an audit event is recorded.
 */
package com.peldavik.registry.create;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AuthContext;
import com.peldavik.common.authorization.AuthorizationAction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volumes.MetadataSession;
import com.peldavik.metadata.volumes.VolumeEntry;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.DatabaseSession;
import com.peldavik.registry.database.store.VolumeDatabase;

import lombok.SneakyThrows;

public class VolumeRenamer {
    private final VolumeDatabase volumeTable;
    private final VolumeNameValidator nameValidator;

    public VolumeRenamer(VolumeDatabase volumeTable, VolumeNameValidator nameValidator) {
        super();
        this.volumeTable = volumeTable;
        this.nameValidator = nameValidator;
    }

    /**
     * Errors are thrown before the name changes, so a rejected rename leaves the entry as it was.
     */
    @SneakyThrows
    public void renameVolume(MetadataSession session, final String volumeUuid, ByteString newNameBytes,
            AuthContext authContext) {
        final VolumeEntry volumeEntry = session.getVolume(volumeUuid);
        
        if (volumeEntry == null) {
            throw new ErrorResponseException(ErrorType.ENTITY_NOT_FOUND, "Volume not found %s", volumeUuid);
        }
        
        // The existence check comes first, so a missing volume reports ENTITY_NOT_FOUND rather
        // than a permission error.
        authContext.checkPermission(AuthorizationAction.VOLUME_RENAME, volumeEntry.getTenantIdBytes());


        String newName = newNameBytes.toStringUtf8();
        try (DatabaseSession dbSession = volumeTable.openSession()) {
            // An exact-name match is reported with the holder's UUID before the broader hierarchy
            // checks run.
            final DIRDATAMODEL.FilesystemVolume existingVolume = volumeTable.getByName(newName, volumeEntry.getTenantId(), dbSession);
            if (existingVolume != null) {
                throw new ErrorResponseException(ErrorType.ENTITY_EXISTS_ALREADY, "Volume " +
                        "name %s already exists in tenant %s with %s", newName, volumeEntry.getTenantId(), existingVolume.getUuid());
            }
            
            // Passing the current name as oldVolumeName lets "a" become "a/b" even though "a"
            // exists as an ancestor path.
            nameValidator.validateVolumeName(newName, volumeEntry.getName(), volumeUuid, volumeEntry.getTenantId(), dbSession);
        }
        
        // We just need to change the new name for the volume here.
        // As the UUID of the volume stays the same, the previous name will not be
        // associated with the volume any longer.
        volumeEntry.setName(newNameBytes);

        // The audit event records the acting user from the auth context and the new name only.
        session.addAuditEvent(authContext.getUserNameBytes(), "Renamed volume to " + newName + ".",
                DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid, null);
    }
}
