/*
 * Checks that a listing with prefix "a/" and delimiter "/" yields nothing when the bucket holds
 * only the empty folder "a". A proxied FileSystemClient stands in for the file system, and
 * DirectoryListingIterator runs over it with a CpuTopologyProvider for "bucket1" and a limit of
 * 1000 entries.
 */
package com.peldavik.s3.upload;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class DirectoryListingIteratorTest {

    /**
     * Builds a status whose mode 040777 is the POSIX directory type bit plus read, write and
     * execute for everyone.
     */
    private static FileStatus directory(String path) {
        return new FileStatus("", path).withStat(MRCLOWLEVEL$Stat.newBuilder()
                .setPosixAttrs(MRCLOWLEVEL$PosixAttributes.newBuilder().setMode(040777)).build());
    }

    @Test
    void theListedFolderIsNotItsOwnCommonPrefix() throws Exception {
        // the bucket holds the empty folder "a" and no "a/" object
        FileSystemClient fs = (FileSystemClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileSystemClient.class}, (proxy, method, args) -> {
                    // Opening with a null path gives the root and "a" gives folder "a"; any other
                    // path gives null. Only the root lists a child, "a", and every other listing
                    // is empty.
                    switch (method.getName()) {
                        case "openVolumeWithOptions":
                            return args[0] == null ? directory("") : "a".equals(args[0]) ? directory("a") : null;
                        case "listDirectory":
                            return "".equals(args[0]) ? List.of(directory("a")).iterator() : Collections.emptyIterator();
                        default:
                            return null;
                    }
                });
        // ListObjects with prefix "a/" and delimiter "/"
        DirectoryListingIterator listing = new DirectoryListingIterator(fs,
                new CpuTopologyProvider(fs, "bucket1", true), "a/", null, "/", 1000);
        // A null first entry means "a" was reported neither as an object nor as the common prefix
        // "a/".
        assertNull(listing.nextEntry());
    }
}
