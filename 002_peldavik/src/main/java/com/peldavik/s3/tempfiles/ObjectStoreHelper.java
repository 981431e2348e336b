/*
 * Sets access control lists on objects, their snapshots and the chain of parent directories, and
 * writes object data through a file handle. setAclForPair gives the object an ACL built from the
 * request (setAclFromSource) and gives the snapshot a derived ACL (setAclForKey). The snapshot
 * path is walked through setAclForPath, setAclIfPresent and applyAcl, and the walk may end at the
 * root through setAclOnParent. writeParts opens the target file, drains each stream of a
 * PartStreamSource into it through pipeStream, and only then sets the user extended attributes.
 * Filesystem errors become S3Exception codes, except that NoSuchFileException from setAclForPath
 * and EEXIST from writeParts propagate unchanged.
 */
package com.peldavik.s3.tempfiles;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.peldavik.client.FileInfo;
import com.peldavik.client.FileHandle;
import com.peldavik.client.FileSystem;
import com.peldavik.client.VolumeFileSystem;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PosixException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.RPC;
import com.peldavik.s3.common.AclMapper;
import com.peldavik.s3.common.S3ErrorCode;
import com.peldavik.s3.common.S3Exception;
import com.peldavik.s3.model.RequestContext;
import com.peldavik.s3.model.S3Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.Map;

public abstract class ObjectStoreHelper {
    public static final String SNAPSHOTS_SUFFIX = ".snapshots";

    private ObjectStoreHelper() {
        // private constructor
    }

    public static void setAclForPair(FileSystem client, String key, String snapshot, AclMapper acl, RequestContext requestDetails) throws S3Exception {
        // Requires distinct object and snapshot paths; the check only runs when assertions are
        // enabled.
        assert !key.equals(snapshot);
        setAclFromSource(client, key, acl, requestDetails);
        setAclForKey(client, snapshot, acl);
    }

    public static void setAclFromSource(FileSystem client, String key, AclMapper acl, RequestContext requestDetails) throws S3Exception {
        try {
            // The ACL is built from the tenant domain and the request, not from any ACL already on
            // the key; a missing file is reported as AccessDenied, the same as a permission error.
            AccessControlList objectAcl = acl.createAcl(client.getTenantDomain(), requestDetails);
            client.setAcl(key, objectAcl);
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IOException | IllegalStateException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public static void setAclForKey(FileSystem client, String key, AclMapper acl) throws S3Exception {
        try {
            // A missing path is reported as AccessDenied here, while setAclForPath itself rethrows
            // NoSuchFileException so that other callers can tell the two cases apart.
            setAclForPath(client, FileSystem.toRpcPath(key), acl);
        } catch (NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        }
    }

    /**
     * Applies the derived acl to each parent path, starting with the deepest one, and stops at the first
     * path for which no acl is derived. If all parents were handled, the bucket level and the root
     * directory are handled as well.
     *
     * @param parentKeys to copy acl from.
     * @param objectAcl  to set
     * @throws S3Exception if an error occurs.
     */
    public static void setAclForPath(FileSystem client, String[] parentKeys, AclMapper objectAcl) throws S3Exception, NoSuchFileException {
        try {
            if (parentKeys != null && parentKeys.length > 0) {
                // Walks from the deepest prefix upward: for keys {a, b, c} it visits a/b/c, then
                // a/b, then a, joined with the platform separator. It returns as soon as deriveAcl
                // yields null, leaving the shallower levels unchanged.
                for (int level = parentKeys.length - 1; level >= 0; level--) {
                    final String parentPathKey = Joiner.on(File.separator).join(Iterators.limit(Iterators.forArray(parentKeys), level + 1));
                    final boolean aclSet = setAclIfPresent(client, parentPathKey, objectAcl);
                    if (!aclSet) {
                        return;
                    }
                }
            }
            // Only reached when every parent level received an ACL or there were no parent keys;
            // the null key addresses the top of the client's tree, and the root directory is
            // handled only if that level changed too.
            final boolean aclSet = setAclIfPresent(client, null, objectAcl);
            if (aclSet) {
                setAclOnParent(client, objectAcl);
            }
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (NoSuchFileException e) {
            // Rethrown untouched so that callers decide how a missing path is reported, as
            // setAclForKey does.
            throw e;
        } catch (PosixException e) {
            throw S3Exception.fromPosixException(e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public static boolean setAclIfPresent(FileSystem client, String key, AclMapper objectAcl) throws IOException {
        // Stats the key and hands the result to applyAcl; returns true only if an ACL was derived
        // and written.
        FileInfo stat = client.getStat(key, false, true);
        return applyAcl(client, stat, key, objectAcl);
    }

    public static boolean applyAcl(FileSystem client, FileInfo stat, String key, AclMapper objectAcl) throws IOException {
        // deriveAcl combines the tenant domain with the existing access mode and ACL; a null
        // result means nothing is written and false is returned, which stops the upward walk in
        // setAclForPath.
        AccessControlList acl = objectAcl.deriveAcl(client.getTenantDomain(), stat.getAccessMode(), stat.getAcl());
        if (acl != null) {
            client.setAcl(key, acl);
            return true;
        }
        return false;
    }

    /**
     * Derives the acl from the permissions of the root directory and sets it there, if the client
     * operates in a subdirectory.
     *
     * @param client     to operate on.
     * @param objectAcl  to set.
     * @throws S3Exception to convert EACCESS to AccessDenied.
     */
    public static void setAclOnParent(FileSystem client, AclMapper objectAcl) throws S3Exception {
        // Nothing to do when the client is not confined to a subdirectory.
        if (!client.isInSubdirectory()) {
            return;
        }
        try {
            // A second client rooted at the root directory is used, so the null key below
            // addresses that root instead of the subdirectory.
            FileSystem rootPathClient = client.withRootDirectory();
            FileInfo stat = rootPathClient.getStat(null, false, true);
            AccessControlList acl = objectAcl.deriveAcl(rootPathClient.getTenantDomain(), stat.getAccessMode(), stat.getAcl());
            if (acl != null) {
                rootPathClient.setAcl(null, acl);
            }
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixException e) {
            throw S3Exception.fromPosixException(e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    static void writeParts(FileSystem client, PartStreamSource source, String key, Map<String, byte[]> userXAttrs, long length) throws S3Exception, IOException {
        // The file is opened with the configured open flags and the total length;
        // try-with-resources closes the handle even if a part fails.
        try (FileHandle fh = client.openFile(key, S3Config.OPEN_FLAGS.get(), 0L, 0300, length)) {
            while (source.hasNext()) {
                try (InputStream in = source.nextStream()) {
                    // Every part receives the overall length, which pipeStream uses only to size
                    // its buffer and to skip empty objects.
                    pipeStream(in, fh, length);
                }
            }
            // Extended attributes are set only after all parts were written, so a failed copy
            // leaves them unset.
            client.setXattrs(key, userXAttrs);
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixException e) {
            // EEXIST stays a PosixException so that callers can react to an already existing file
            // instead of getting a generic S3 error.
            if (e.getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EEXIST) {
                throw e;
            }
            throw S3Exception.fromPosixException(e);
        }
    }

    // Size of the intermediate array the input stream is read into.
    private static final int copyBufferSize = VolumeFileSystem.maxBufferSize.get();

    private static void pipeStream(InputStream stream, FileHandle outputHandle, long length) throws IOException {
        if (length == 0L) {
            return; // abort stream from writing empty blobs
        }

        // Bytes collect in a pooled buffer of at most maxBufferSize and are written one piece at a
        // time; with a maxBufferSize of 4 and a 10-byte stream, the handle receives writes of 4, 4
        // and 2 bytes.
        final int pieceLength = (int) Math.min(length, VolumeFileSystem.maxBufferSize.get());
        final ReusableBuffer buffer = BufferPool.allocate(pieceLength);
        try {
            int n = 0;
            final byte[] internalBuffer = new byte[copyBufferSize];

            // n becomes -1 only when the stream reports end of input, which ends the outer loop
            // after the last partial piece is flushed.
            while (n >= 0) {
                int count = 0;
                // Each read is capped by both the scratch array and the space left in the piece,
                // so the pooled buffer never holds more than pieceLength bytes.
                while (pieceLength - count > 0 && (n = stream.read(internalBuffer, 0, Math.min(internalBuffer.length, pieceLength - count))) >= 0) {
                    buffer.put(internalBuffer, 0, n);
                    count += n;
                }
                // Skips the write when the stream ended exactly at a piece boundary, so no empty
                // write is issued.
                if (count > 0) {
                    // flip exposes the collected bytes to the write, and clear afterwards readies
                    // the buffer for the next piece.
                    buffer.flip();
                    outputHandle.write(buffer);
                    buffer.clear();
                }
            }
        } finally {
            // Returns the buffer to the pool even when a read or write throws.
            BufferPool.free(buffer);
        }
    }
}
