/*
 * Exercises the client layer the S3 proxy uses, against a JniClient subclass whose overrides
 * answer the metadata calls in place of a server. VolumeFileSystem wraps that client and is bound
 * to a user and a volume. The tests check three things: an ENOENT from symlink creation surfaces
 * as NoSuchFileException, stat options drop only the parts they exclude, and a directory listing
 * given a cursor starts at that entry.
 */
package com.peldavik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GlobalTypes$AccessControlList$AccessControlEntry;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntry;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$Stat$Builder;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The client answers as the S3 proxy's object commit and bucket listing read them. */
class ClientListingAndLinkTest {

    /**
     * Every call in these tests runs as this one user, and the fake overrides ignore the
     * credentials.
     */
    private static final RPC$UserCredentials USER = RPC$UserCredentials.newBuilder().setUsername("alice").build();

    /** A lazily connecting client whose directory holds a, b, c and whose symlinks find no parent directory. */
    private static JniClient client() {
        // The retry behavior NEVER keeps any call that does reach the network from being retried;
        // the overrides below keep the tested paths off the network.
        return new JniClient(new String[] {"localhost:1"}, null, "test", DIRTYPES$ServiceOrDeviceType.CLIENT, 0,
                RetryOptions$RetryBehavior.NEVER, true, false, true, null, true) {
            @Override
            public String resolveVolumeTenantId(String volume) {
                return "";
            }

            @Override
            public void createSymlink(RPC$UserCredentials credentials, ByteString link, ByteString target)
                    throws DispatcherException {
                // Every symlink request fails with ENOENT, which the first test expects the
                // wrapper to turn into NoSuchFileException.
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "no directory for %s",
                        link.toStringUtf8());
            }

            @Override
            public MRCLOWLEVEL$Stat getAttr(RPC$UserCredentials credentials, ByteString path,
                    MRCLOWLEVEL$StatFilter filter) {
                // the stat answers with the parts its filter lets through
                MRCLOWLEVEL$Stat$Builder stat = MRCLOWLEVEL$Stat.newBuilder();
                // When xattrs are not excluded, the stat carries exactly one xattr, so the test
                // can tell 1 from 0.
                if (!filter.getExcludeXattrs()) {
                    stat.getXattrsBuilder().addXattrs(GlobalTypes$XAttr.newBuilder().setName("user.a"));
                }
                // Likewise, one default ACL entry is added only when the ACL is not excluded.
                if (!filter.getExcludeAcl()) {
                    stat.getAclBuilder().addEntries(GlobalTypes$AccessControlList$AccessControlEntry.getDefaultInstance());
                }
                return stat.build();
            }

            @Override
            public MRCLOWLEVEL$DirectoryEntries readDirectory(RPC$UserCredentials credentials, ByteString dir,
                    byte[] token, int limit, MRCLOWLEVEL$StatFilter filter, boolean aggregate) {
                var entries = MRCLOWLEVEL$DirectoryEntries.newBuilder();
                // Only the first page, asked for with a null token, holds entries; any other token
                // gets an empty page.
                if (token == null) {
                    // The names come in sorted order, so a listing that starts at the cursor "b"
                    // has to pass over ".", ".." and "a".
                    for (String name : new String[] {".", "..", "a", "b", "c"}) {
                        entries.addEntries(MRCLOWLEVEL$DirectoryEntry.newBuilder().setName(ByteString.copyFromUtf8(name)));
                    }
                }
                return entries.build();
            }
        };
    }

    @Test
    void symlinkInMissingDirectoryIsNoSuchFile() {
        // ObjectUploader.createObjectPath creates the key's directories on NoSuchFileException
        FileSystemClient fs = new VolumeFileSystem(client()).withCredentials(USER).withVolume("vol");
        // The DispatcherException with ENOENT thrown by the fake must reach the caller as
        // java.nio's NoSuchFileException, not as a DispatcherException.
        assertThrows(NoSuchFileException.class, () -> fs.createSymlink(".peldavik_s3_upload/1", "dir/obj"));
    }

    @Test
    void statWithOptionsDropsOnlyWhatIsExcluded() throws Exception {
        // the S3 proxy reads an object's ACL from the stat that excludes neither xattrs nor ACL
        FileSystemClient fs = new VolumeFileSystem(client()).withCredentials(USER).withVolume("vol");
        // With both booleans false, nothing is excluded, so the fake adds one xattr and one ACL
        // entry.
        MRCLOWLEVEL$Stat plain = fs.openVolumeWithOptions("obj", false, false).getStat();
        assertEquals(1, plain.getXattrs().getXattrsCount());
        assertEquals(1, plain.getAcl().getEntriesCount());
        // With both booleans true, both parts are excluded and both counts drop to 0.
        MRCLOWLEVEL$Stat bare = fs.openVolumeWithOptions("obj", true, true).getStat();
        assertEquals(0, bare.getXattrs().getXattrsCount());
        assertEquals(0, bare.getAcl().getEntriesCount());
    }

    @Test
    void cursorStartsTheListingAtItsEntry() {
        // DirectoryListingIterator resumes a parent at the finished directory's name and skips that entry
        Iterator<FileStatus> it = new DirectoryIterator(client(), "vol", new FileStatus("", ""), USER, null, "b", 10,
                MRCLOWLEVEL$StatFilter.getDefaultInstance());
        List<String> names = new ArrayList<>();
        it.forEachRemaining(s -> names.add(s.getName()));
        assertEquals(List.of("b", "c"), names);
    }
}
