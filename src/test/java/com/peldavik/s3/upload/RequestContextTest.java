/*
 * Checks that RequestContext.deleteRecursively, invoked by reflection on the multipart directory,
 * lists it in batches the stub accepts and then removes the directory. Every call other than
 * listDirectory is logged by method name and first argument, so the expected log shows the single
 * removal.
 */
package com.peldavik.s3.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class RequestContextTest {

    @Test
    void deleteBucketRemovesTheMultipartDirectoryWithListingBatchesAndRmdir() throws Exception {
        // Each entry is a method name and its first argument.
        List<String> calls = new ArrayList<>();
        // an empty multipart directory; the metadata service refuses readdir batches of 2 entries or fewer
        FileSystemClient fs = (FileSystemClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileSystemClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("listDirectory")) {
                        // The fourth listDirectory argument is the batch size; a limit of 2 or
                        // less throws, so asking for such a batch fails the test.
                        if ((Integer) args[3] <= 2) {
                            throw new IllegalStateException("invalid read dir entries limit");
                        }
                        // An empty listing leaves no children to remove before the directory
                        // itself.
                        return Collections.<FileStatus>emptyIterator();
                    }
                    calls.add(method.getName() + " " + args[0]);
                    return null;
                });
        // deleteRecursively is static, so it is invoked with a null receiver after being made
        // accessible.
        Method delete = RequestContext.class.getDeclaredMethod("deleteRecursively", FileSystemClient.class, String.class);
        delete.setAccessible(true);
        delete.invoke(null, fs, MultipartUploads.MULTIPART_DIR);
        // FileSystemClient.removeXattrs is the rmdir (VolumeFileSystem), removeDirectory the unlink
        assertEquals(List.of("removeXattrs " + MultipartUploads.MULTIPART_DIR), calls);
    }
}
