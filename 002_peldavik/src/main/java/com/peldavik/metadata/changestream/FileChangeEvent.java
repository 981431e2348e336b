package com.peldavik.metadata.changestream;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;

import java.util.Map;
import java.util.StringJoiner;

/**
 * A ChangeEvent describing an operation on a file in a volume.
 */
public class FileChangeEvent implements ChangeEvent {
    private final ByteString volumeUuidBytes;
    private final String volumeUuid;
    private final EventType eventType;
    private final long inode;
    private final AccessContext principal;
    private final VolumeManager database;

    /**
     * Creates a ChangeEvent for a file operation without a client.
     *
     * @param database database for path resolution
     * @param volumeUuid ID of the affected volume
     * @param inode Inode of the file
     */
    public FileChangeEvent(EventType eventType, VolumeManager database, ByteString volumeUuid, long inode) {
        this.eventType = eventType;
        this.database = database;
        this.volumeUuidBytes = volumeUuid;
        // The UTF-8 string form is decoded once here. The raw bytes are kept as well, because
        // resolvePath opens the session with the byte form.
        this.volumeUuid = volumeUuid.toStringUtf8();
        this.inode = inode;
        // Without a principal, toFields never emits the user or groups fields, whatever the
        // include flags say.
        this.principal = null;
    }

    /**
     * Creates a ChangeEvent for an operation on a file.
     *
     * @param database database for path resolution
     * @param volumeUuid ID of the affected volume
     * @param inode Inode of the file
     * @param principal context of the operation (e.g., on behalf of a particular client)
     */
    public FileChangeEvent(EventType eventType, VolumeManager database, ByteString volumeUuid, long inode, AccessContext principal) {
        this.eventType = eventType;
        this.database = database;
        this.volumeUuidBytes = volumeUuid;
        this.volumeUuid = volumeUuid.toStringUtf8();
        this.inode = inode;
        this.principal = principal;
    }

    @Override
    public Map toFields(boolean resolvePath, boolean includeUser, boolean includeGroups) {
        Map fields = Maps.newHashMap();

        fields.put(KafkaChangeStream.eventKey, eventType.name());
        fields.put(KafkaChangeStream.volumeUuidKey, volumeUuid);
        fields.put(KafkaChangeStream.inodeKey, inode);

        // Resolving a path opens a metadata session for every event, so it runs only on request. A
        // missing file or a lookup error just leaves the path field out.
        if (resolvePath) {
            ByteString path = resolvePath(database, volumeUuidBytes, inode);
            if (path != null) {
                fields.put(KafkaChangeStream.pathKey, path.toStringUtf8());
            }
        }

        if (principal != null) {
            if (includeUser) {
                fields.put(KafkaChangeStream.userKey, principal.getUser().toStringUtf8());
            }
            if (includeGroups) {
                StringJoiner s = new StringJoiner(",");
                // Group names are joined with commas, so groups "staff" and "dev" become
                // "staff,dev". A principal with no groups still gets the field, holding an empty
                // string.
                for (ByteString group : principal.getGroups()) {
                    s.add(group.toStringUtf8());
                }
                fields.put(KafkaChangeStream.groupsKey, s.toString());
            }
        }

        return fields;
    }

    @Override
    public String getVolumeUuid() {
        return volumeUuid;
    }

    /**
     * Returns null when the inode no longer exists or the lookup throws. The error is only logged,
     * so building the fields never fails over a path.
     */
    private static ByteString resolvePath(VolumeManager database, ByteString volumeUuid, long inode) {
        try {
            // Try-with-resources closes the session on every return, including the early null.
            try (MetadataSession tx = database.openVolume(volumeUuid, IsolationMode.NON_ISOLATED)) {
                FileMetadataRecord file = tx.getFileById(inode);
                if (file == null) {
                    return null;
                }
                return tx.getPathName(file);
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_INFO, null, "Could not resove path for file %s:%d for file change event: %s", volumeUuid, inode, e);
            return null;
        }
    }
}
