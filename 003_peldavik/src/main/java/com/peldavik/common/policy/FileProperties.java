package com.peldavik.common.policy;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.TenantIdentity;

import java.util.Collection;

/** The properties of a file that policy rule scopes select files by. */
public interface FileProperties {

    /** The volume the file is in. */
    TenantIdentity getContext();

    ByteString getName();

    ByteString getOwner();

    boolean isDirectory();

    long getSizeBytes();

    long getLastAccessAgeS();

    long getLastModificationAgeS();

    /** The file's extended attributes (ExtendedAttribute). */
    Collection getFileXattrs();

    /** The parent directory's extended attributes; recursive adds those of all ancestors. */
    Collection getDirectoryXattrs(boolean recursive);
}
