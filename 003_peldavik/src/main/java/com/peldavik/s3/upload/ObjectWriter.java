package com.peldavik.s3.upload;

import com.peldavik.client.FileHandle;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.common.access.PrincipalUtils;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$AccessControlList$AccessControlEntry;
import com.peldavik.proto.GlobalTypes$AccessControlList$Builder;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.HeaderName;
import com.peldavik.s3.acl.MetadataMapper;
import com.peldavik.s3.acl.ObjectType;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Map;

/**
 * Writes object data and object ACLs to the file system.
 */
abstract class ObjectWriter {
    private static final int COPY_BUFFER = 1 << 20;
    /** The ACE bit that lets a caller look up names in a directory. */
    static final int SEARCH = 0x20;

    private ObjectWriter() {
    }

    /**
     * Creates the file at path (it must not exist yet), writes the supplied streams into it one
     * after the other, then sets the attributes. size is the most the streams hold (the size the
     * file is opened for): a part's length, or the range's length for a range of an object.
     *
     * @throws DispatcherException when the file exists already (EEXIST), among others.
     * @throws S3Exception AccessDenied when the directory is missing or not accessible.
     */
    static void writeData(FileSystemClient client, InputStreamSupplier data, String path,
                          Map<String, String> attributes, long size)
            throws DispatcherException, S3Exception, IOException {
        FileHandle handle;
        try {
            handle = client.openFile(path, MetadataMapper.DEFAULT_FILE_MODE.get(), 0L, 192, size);
        } catch (NoSuchFileException | AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        }
        long written = 0;
        ReusableBuffer buffer = BufferPool.allocate(COPY_BUFFER);
        try {
            byte[] chunk = new byte[COPY_BUFFER];
            while (data.hasNext()) {
                try (InputStream in = data.nextStream()) {
                    int n;
                    while ((n = in.read(chunk)) >= 0) {
                        buffer.clear();
                        buffer.put(chunk, 0, n).flip();
                        handle.write(buffer);
                        written += n;
                    }
                }
            }
        } finally {
            BufferPool.free(buffer);
            handle.close();
        }
        if (written > size) {
            throw new IOException("Wrote " + written + " of " + size + " bytes to " + path);
        }
        if (attributes != null && !attributes.isEmpty()) {
            client.setAttributes(path, attributes);
        }
    }

    static void writeAcl(FileSystemClient client, String path, AccessPolicy policy, ObjectType type)
            throws IOException {
        client.setAcl(path, AclUtils.forType(type).grantAll(policy).build());
    }

    /**
     * Lets the grantees of an object's policy look up its key: the key's directories and the bucket
     * root get search permission (without listing) for each grantee that lacks it, so the object's
     * own ACL decides whatever the ACL of the folders above it.
     */
    static void grantSearch(FileSystemClient client, String objectName, AccessPolicy policy) throws IOException {
        GlobalTypes$AccessControlList grants = AclUtils.forType(ObjectType.FOLDER).grantAll(policy).build();
        String[] parts = FileSystemClient.splitPath(objectName);
        for (int i = parts.length - 1; i >= 0; i--) {
            String dir = String.join(File.separator, Arrays.copyOfRange(parts, 0, i));
            GlobalTypes$AccessControlList$Builder acl = client.getAcl(dir).toBuilder();
            int size = acl.getEntriesCount();
            if (size == 0) {
                continue; // a directory without ACL entries is searched by its mode
            }
            for (GlobalTypes$AccessControlList$AccessControlEntry e : grants.getEntriesList()) {
                if (!e.getPrincipalBytes().equals(PrincipalUtils.OWNER) && (AclUtils.effectiveMask(acl.build(),
                        e.getPrincipalBytes(), (e.getFlags() & 0x40) != 0) & SEARCH) == 0) {
                    acl.addEntries(e.toBuilder().setPermissions(SEARCH).setFlags(e.getFlags() & 0x40));
                }
            }
            if (acl.getEntriesCount() > size) {
                client.setAcl(dir, acl.build());
            }
        }
    }

    static void applyAcl(FileSystemClient client, String path, AccessPolicy policy) throws IOException {
        writeAcl(client, path, policy, ObjectType.REGULAR);
    }

    /** A folder's own ACL, for a folder that stands in for an object of the same name. */
    static void applyConvertedAcl(FileSystemClient client, String dirPath, AccessPolicy policy)
            throws IOException {
        if (policy != null) {
            writeAcl(client, dirPath, policy, ObjectType.FOLDER);
        }
    }

    /** The folder ACL on the directory the parts name. */
    static void applyDirectoryAcl(FileSystemClient client, String[] parts, AccessPolicy policy)
            throws IOException {
        if (parts.length > 0) {
            writeAcl(client, String.join(File.separator, parts), policy, ObjectType.FOLDER);
        }
    }

    /**
     * Applies the folder ACL to a directory that only exists as a key prefix (no object data of
     * its own); returns whether it did.
     */
    static boolean applyAclIfVirtual(FileSystemClient client, FileStatus status, String dirPath,
                                     AccessPolicy policy) throws IOException {
        if (status.getAttribute(HeaderName.ETAG.getKey()) != null) {
            return false;
        }
        writeAcl(client, dirPath, policy, ObjectType.FOLDER);
        return true;
    }
}
