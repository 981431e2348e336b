/*
 * Checks MultipartUploads.listUploads when a key marker is given without an upload id marker. A
 * proxied FileSystemClient serves one key directory, "a.bin", holding one upload whose destination
 * is "/bucket1/a.bin". A Bucket is built over it by reflection, and the listing from the marker
 * key must be empty.
 */
package com.peldavik.s3.upload;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.protobuf.ByteString;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$XAttrs;
import com.peldavik.proto.RPC$UserCredentials;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.jupiter.api.Test;

class MultipartUploadsTest {

    /**
     * Builds a directory status (mode 040777). When destination is non-null, it is attached in
     * UTF-8 as the "s3.multipart.destination-path" extended attribute.
     */
    private static FileStatus directory(String name, String destination) {
        var stat = MRCLOWLEVEL$Stat.newBuilder()
                .setPosixAttrs(MRCLOWLEVEL$PosixAttributes.newBuilder().setMode(040777));
        if (destination != null) {
            stat.setXattrs(MRCLOWLEVEL$XAttrs.newBuilder().addXattrs(GlobalTypes$XAttr.newBuilder()
                    .setName("s3.multipart.destination-path").setValue(ByteString.copyFromUtf8(destination))));
        }
        return new FileStatus("", name).withStat(stat.build());
    }

    @Test
    void keyMarkerWithoutUploadIdMarkerSkipsTheMarkerKey() throws Exception {
        // the key directories are listed from the marker key on (client listing cursor), with one upload of a.bin
        FileSystemClient fs = (FileSystemClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileSystemClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("listDirectory")) {
                        // Listing MULTIPART_DIR gives the key directory "a.bin"; listing any other
                        // path gives that key's single upload, named by its id and aimed at
                        // "/bucket1/a.bin".
                        return MultipartUploads.MULTIPART_DIR.equals(args[0])
                                ? List.of(directory("a.bin", null)).iterator()
                                : List.of(directory("0000000000000000001", "/bucket1/a.bin")).iterator();
                    }
                    if (method.getName().equals("getPath")) {
                        return "t"; // the owner (account) id
                    }
                    // Calls that return a FileSystemClient get the proxy itself, so chained client
                    // calls stay on this stub; every other call returns null.
                    return method.getReturnType() == FileSystemClient.class ? proxy : null;
                });
        // The Bucket constructor is fetched by reflection and made accessible, so the test does
        // not depend on its access modifier.
        Constructor<Bucket> bucket = Bucket.class.getDeclaredConstructor(FileSystemClient.class, DIRBUCKETS$Bucket.class,
                String.class, RPC$UserCredentials.class);
        bucket.setAccessible(true);
        MultipartUploads uploads = new MultipartUploads(bucket.newInstance(fs,
                DIRBUCKETS$Bucket.newBuilder().setBucketName("bucket1").build(), "t", RPC$UserCredentials.getDefaultInstance()));
        // S3: without an upload id marker only keys after the key marker are listed
        assertFalse(uploads.listUploads(null, "a.bin", null, 10).hasNext());
    }
}
