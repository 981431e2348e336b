/*
 * Resolves a volume-relative path to an inode id by issuing one lookupEntry RPC per path
 * component. Each lookup runs under the inode found for the previous component, and the walk
 * starts from the root inode.
 */
package com.peldavik.common.clients;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.proto.MRCLOWLEVEL$LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL$LookupRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVELServiceClient;

/**
 * Walks down the file tree to find the InodeID of a path
 */
public class PathInodeLookup implements InodeLookup {
    /**
     * Inode id of the volume root, which is also the first parent in the walk.
     */
    private static final long ROOT_INODE_ID = 1;

    private final ByteString volumeUuid;
    private final MRCLOWLEVELServiceClient lookupClient;

    public PathInodeLookup(ByteString volumeUuid, MRCLOWLEVELServiceClient lookupClient) {
        this.volumeUuid = volumeUuid;
        this.lookupClient = lookupClient;
    }

    @Override
    public long resolveInode(ByteString relativePath) {
        // The volume root maps to the root inode
        if (relativePath.size() == 1 && relativePath.byteAt(0) == (byte) '/') {
            return ROOT_INODE_ID;
        }

        // These checks run only with assertions enabled: the path must start with the separator
        // and must not end with one.
        assert relativePath.startsWith(FilePath.SEPARATOR) : relativePath.toStringUtf8();
        assert !relativePath.endsWith(FilePath.SEPARATOR) : relativePath.toStringUtf8();

        FilePath filePath = new FilePath(relativePath);
        // The filter leaves out POSIX attributes, ACLs and xattrs because only the file id of each
        // stat is read.
        MRCLOWLEVEL$LookupRequest$Builder lookupRequest = MRCLOWLEVEL$LookupRequest.newBuilder()
                .setVolumeUuidBytes(volumeUuid)
                .setStatFilter(MRCLOWLEVEL$StatFilter.newBuilder()
                        .setExcludePosixAttrs(true)
                        .setExcludeAcl(true)
                        .setExcludeXattrs(true));

        long inode = ROOT_INODE_ID;

        // The walk starts at index 1. Each lookup reuses the builder, overwriting parent and name,
        // and the file id it returns becomes the next parent.
        for (int i = 1; i < filePath.getComponentCount(); i++) {
            ByteString component = filePath.getComponent(i);

            lookupRequest.setParentId(inode);
            lookupRequest.setName(component);
            inode = lookupClient.lookupEntry(lookupRequest.build()).getStat().getFileId();
        }
        return inode;
    }
}
