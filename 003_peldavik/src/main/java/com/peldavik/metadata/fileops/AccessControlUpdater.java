package com.peldavik.metadata.fileops;

import lombok.SneakyThrows;

import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.GlobalTypes$AccessControlList;

/**
 * Sets the access control list of a file.
 */
public class AccessControlUpdater {

    /**
     * Sets the access control list of a file and updates its ctime.
     */
    @SneakyThrows
    public void setAccessControl(MetadataSession session, AccessContext context, FileMetadataRecord file, GlobalTypes$AccessControlList acl) {
        assert file != null;
        assert acl != null;
        
        // The owner check runs before the list is applied, so a non-owner leaves the ACL and ctime
        // unchanged.
        AccessChecker.checkOwner(file, context);
        AccessChecker.applyAccessControlList(file, acl);
        
        long now = TimeSync.getMillisFromMicros();
        // Only ctime changes, as for any metadata change; mtime stays as it was.
        FileTimes.setCtime(file, now);
    }

}
