package com.peldavik.s3.backend.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.upload.UploadPageToken;
import java.lang.reflect.Proxy;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ObjectListingIteratorTest {

    private static FileStatus entry(String path, int mode) {
        return new FileStatus("", path).withStat(MRCLOWLEVEL$Stat.newBuilder()
                .setPosixAttrs(MRCLOWLEVEL$PosixAttributes.newBuilder().setMode(mode)).build());
    }

    @Test
    void aMarkerInADirectoryUnderAPrefixWithoutParentListsTheKeysAfterThatDirectory() {
        // bucket: abc/x/y, abc/x/z, abd
        Map<String, List<FileStatus>> dirs = Map.of(
                "", List.of(entry("abc", 040777), entry("abd", 0100644)),
                "abc", List.of(entry("abc/x", 040777)),
                "abc/x", List.of(entry("abc/x/y", 0100644), entry("abc/x/z", 0100644)));
        FileSystemClient fs = (FileSystemClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileSystemClient.class}, (proxy, method, args) -> {
                    String path = args == null || args[0] == null ? "" : (String) args[0];
                    if (method.getName().equals("openVolumeWithOptions")) {
                        if (!dirs.containsKey(path)) {
                            throw new NoSuchFileException(path);
                        }
                        return entry(path, 040777);
                    }
                    if (method.getName().equals("listDirectory")) {
                        // the listing starts at the given child name
                        String start = args[2] == null ? "" : path.isEmpty() ? (String) args[2] : path + "/" + args[2];
                        return dirs.get(path).stream().filter(e -> e.getPath().compareTo(start) >= 0).iterator();
                    }
                    return null;
                });
        ObjectListingIterator it = new ObjectListingIterator(fs, (e, isPrefixDirectory) -> e.isDirectory()
                ? null : new ResourcePath("bucket1", e.getPath(), "/" + e.getPath()).toKeyHandle(),
                "ab", "abc/x/y", null, 100, false);

        List<String> keys = new ArrayList<>();
        for (UploadPageToken t = it.nextEntry(); t != null; t = it.nextEntry()) {
            keys.add(t.getObjectPath());
        }
        assertEquals(List.of("abc/x/z", "abd"), keys);
    }
}
