/*
 * Exercises ObjectUploader and ObjectWriter against FileSystemClient and FileHandle proxies that
 * record or fake only the calls each test looks at. The tests cover writing and staging a copied
 * range, reusing a parent directory that appeared meanwhile, and the ACLs written when a
 * public-read object is finalized. They also cover how a full quota (EDQUOT) while creating the
 * staging file ends a copy or a part completion with AccountProblem instead of a retry. Each
 * StoredObject is built from a ResourcePath key handle with owner "tenant-1" and an AccessPolicy
 * owned by that tenant.
 */
package com.peldavik.s3.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.peldavik.client.FileHandle;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.ReadableFile;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.ObjectType;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.auth.PredefinedGrantees;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.ByteRange;
import com.peldavik.s3.request2.EncryptionHeaders;
import com.peldavik.s3.request2.Permission;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.FileAlreadyExistsException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ObjectUploaderTest {

    /**
     * Wraps Proxy.newProxyInstance so each stub is typed without a cast at the call site; the
     * handler alone decides every answer.
     */
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(ObjectUploaderTest.class.getClassLoader(),
                new Class<?>[] {type}, handler));
    }

    @Test
    void aRangeOfAnObjectIsWrittenWithTheObjectSizeGiven() throws Exception {
        // The writer takes its buffers from BufferPool, so the pool is set up for tests first.
        BufferPool.configureForTesting();
        List<Integer> written = new ArrayList<>();
        // The file stub records how many bytes each buffer passed to write still holds; every call
        // returns null.
        FileHandle file = proxy(FileHandle.class, (p, m, a) -> {
            if (m.getName().equals("write")) {
                written.add(((ReusableBuffer) a[0]).remaining());
            }
            return null;
        });
        // Only openFile returns something, the recording file; all other client calls return null.
        FileSystemClient fs = proxy(FileSystemClient.class,
                (p, m, a) -> m.getName().equals("openFile") ? file : null);
        // bytes 5-9 of a 29-byte object, as UploadPartCopy with x-amz-copy-source-range hands them on
        InputStreamSupplier range = new InputStreamSupplier() {
            private boolean done;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public InputStream nextStream() {
                done = true;
                return new ByteArrayInputStream("56789".getBytes());
            }
        };
        // The object size passed is 29, yet the stream supplies only 5 bytes.
        ObjectWriter.writeData(fs, range, ".peldavik_s3_upload/1", null, 29);
        // A single write of 5 bytes shows that the data is written as the stream gave it, not
        // sized by the 29.
        assertEquals(List.of(5), written);
    }

    @Test
    void aParentDirectoryCreatedMeanwhileIsUsed() throws Exception {
        // Collects each path passed to updateXattrs, the call whose failure stands for the
        // directory already existing.
        List<String> created = new ArrayList<>();
        // another upload under the same new prefix made "a/b" first
        FileSystemClient fs = proxy(FileSystemClient.class, (p, m, a) -> {
            switch (m.getName()) {
                // Every creation attempt fails with FileAlreadyExistsException, as if another
                // upload got there first.
                case "updateXattrs":
                    created.add((String) a[0]);
                    throw new FileAlreadyExistsException((String) a[0]);
                // Any path opened reports a directory (mode 040777), so the existing entry checks
                // out as a folder.
                case "openVolumeWithOptions":
                    return new FileStatus("", (String) a[0]).withStat(MRCLOWLEVEL$Stat.newBuilder()
                            .setPosixAttrs(MRCLOWLEVEL$PosixAttributes.newBuilder().setMode(040777)).build());
                default:
                    return null;
            }
        });
        // createParentDirs is looked up by its exact parameter types and invoked with a null
        // receiver, so it is static.
        Method createParentDirs = ObjectUploader.class.getDeclaredMethod("createParentDirs",
                FileSystemClient.class, String[].class, com.peldavik.s3.request2.AccessPolicy.class);
        createParentDirs.setAccessible(true);
        // The components "a" and "b" describe the parent path "a/b"; the access policy is null.
        createParentDirs.invoke(null, fs, new String[] {"a", "b"}, null);
        // One attempt only, for "a/b": once it exists already, the method goes on without trying
        // "a".
        assertEquals(List.of("a/b"), created);
    }

    @Test
    void aPublicReadUploadOfTheBucketOwnerWritesItsAllUsersGrant() throws Exception {
        // Collects the principal of every ACL entry passed to setAcl.
        List<String> principals = new ArrayList<>();
        FileSystemClient fs = proxy(FileSystemClient.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getPath":
                    // getPath names the tenant, matching the object's owner and the policy's
                    // owner.
                    return "tenant-1";
                case "setAcl":
                    ((GlobalTypes$AccessControlList) a[1]).getEntriesList().forEach(e -> principals.add(e.getPrincipal()));
                    return null;
                case "getAcl":
                    // An empty ACL is returned for any path the code reads.
                    return GlobalTypes$AccessControlList.getDefaultInstance();
                default:
                    return null;
            }
        });
        // x-amz-acl: public-read of the bucket owner's PutObject
        AccessPolicy policy = new AccessPolicy(new Grantee(GranteeType.ID, "tenant-1"), null);
        policy.addGrant(Permission.FULL_CONTROL, new Grantee(GranteeType.ID, "tenant-1"));
        policy.addGrant(Permission.READ, PredefinedGrantees.ALL_USERS);
        StoredObject object = new ResourcePath("photos", "pub.txt", "/pub.txt", true, null).toKeyHandle()
                .withUpdates(null, null, "tenant-1", null, null, null, null, null, null, 6, StorageClass.STANDARD, 0,
                        new HashMap<>(), policy, new EncryptionHeaders(new HashMap<>()));
        // Finalizes the staged file ".peldavik_s3_upload/1" as key "pub.txt"; the parent
        // directories argument is null.
        ObjectUploader.finalizeObject(object, fs, ".peldavik_s3_upload/1", "pub.txt", null, "etag", false);
        // The message argument prints all recorded principals if the AllUsers grant is missing.
        assertEquals(true, principals.contains("s3:AllUsers"), principals.toString());
    }

    @Test
    void aPublicReadUploadIntoAPrivateBucketIsReachableButDoesNotOpenTheBucket() throws Exception {
        // the bucket root and the key's directory "a" grant the bucket owner alone
        GlobalTypes$AccessControlList privateFolder = AclUtils.forType(ObjectType.FOLDER)
                .grant(Permission.FULL_CONTROL, new Grantee(GranteeType.ID, "tenant-1")).build();
        Map<String, GlobalTypes$AccessControlList> written = new HashMap<>();
        FileSystemClient fs = proxy(FileSystemClient.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getPath":
                    return "tenant-1";
                case "setAcl":
                    // Keeps the last ACL written per path, so each directory and the object can be
                    // checked on its own.
                    written.put((String) a[0], (GlobalTypes$AccessControlList) a[1]);
                    return null;
                case "getAcl":
                    return privateFolder;
                default:
                    return null;
            }
        });
        AccessPolicy policy = new AccessPolicy(new Grantee(GranteeType.ID, "tenant-1"), null);
        policy.addGrant(Permission.FULL_CONTROL, new Grantee(GranteeType.ID, "tenant-1"));
        policy.addGrant(Permission.READ, PredefinedGrantees.ALL_USERS);
        StoredObject object = new ResourcePath("photos", "a/pub.txt", "/a/pub.txt", true, null).toKeyHandle()
                .withUpdates(null, null, "tenant-1", null, null, null, null, null, null, 6, StorageClass.STANDARD, 0,
                        new HashMap<>(), policy, new EncryptionHeaders(new HashMap<>()));
        // The key "a/pub.txt" puts the object under directory "a", so both "a" and the root "" can
        // receive ACL writes.
        ObjectUploader.finalizeObject(object, fs, ".peldavik_s3_upload/1", "a/pub.txt", null, "etag", false);

        // everyone may look up names in "a" and the root, not list them
        for (String dir : List.of("a", "")) {
            List<Integer> allUsers = new ArrayList<>();
            written.get(dir).getEntriesList().stream().filter(e -> e.getPrincipal().equals("s3:AllUsers"))
                    .forEach(e -> allUsers.add(e.getPermissions()));
            assertEquals(List.of(0x20), allUsers, dir);
        }
        // the object's owner is its file's owner ("s3:"), not every user of tenant-1
        List<String> principals = new ArrayList<>();
        written.get("a/pub.txt").getEntriesList().forEach(e -> principals.add(e.getPrincipal()));
        // The exact list fixes both the entries and their order on the object's file.
        assertEquals(List.of("OWNER@", "s3:", "s3:AllUsers"), principals);
    }

    @Test
    void aCopyIntoAFullQuotaFailsInsteadOfRetrying() throws Exception {
        // TimeSync's system clock is started before any code that reads time through it.
        TimeSync.startSystemClock();
        // the staging file cannot be created: the tenant's quota is used up
        FileSystemClient fs = proxy(FileSystemClient.class, (p, m, a) -> {
            // Creating the staging file fails with POSIX EDQUOT, the quota-exceeded error.
            if (m.getName().equals("openFile")) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EDQUOT, "quota exceeded");
            }
            // Calls returning a FileSystemClient get the proxy back, so chained calls reach the
            // same openFile stub.
            return m.getReturnType() == FileSystemClient.class ? p : null;
        });
        // The Bucket constructor is fetched by reflection and made accessible; source and target
        // both live in this bucket.
        Constructor<Bucket> ctor = Bucket.class.getDeclaredConstructor(FileSystemClient.class, DIRBUCKETS$Bucket.class,
                String.class, RPC$UserCredentials.class);
        ctor.setAccessible(true);
        Bucket bucket = ctor.newInstance(fs, DIRBUCKETS$Bucket.newBuilder().setBucketName("photos").build(), "tenant-1",
                RPC$UserCredentials.getDefaultInstance());
        AccessPolicy policy = new AccessPolicy(new Grantee(GranteeType.ID, "tenant-1"), null);
        StoredObject source = new ResourcePath("photos", "a.txt", "/a.txt", true, null).toKeyHandle()
                .withUpdates(null, "etag", "tenant-1", null, null, null, null, null, null, 6, StorageClass.STANDARD, 0,
                        new HashMap<>(), policy, new EncryptionHeaders(new HashMap<>()));
        StoredObject target = new ResourcePath("photos", "b.txt", "/b.txt", true, null).toKeyHandle()
                .withUpdates(null, "etag", "tenant-1", null, null, null, null, null, null, 6, StorageClass.STANDARD, 0,
                        new HashMap<>(), policy, new EncryptionHeaders(new HashMap<>()));
        // The 10-second limit turns an endless retry on the quota error into a failure;
        // assertThrows hands back the S3Exception for the check below.
        S3Exception e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(S3Exception.class,
                () -> ObjectUploader.copyObject(bucket, source, bucket, target, null)));
        // EDQUOT must surface as AccountProblem.
        assertEquals(S3ErrorCode.AccountProblem, e.getErrorCode());
    }

    @Test
    void aCopiedRangeIsStagedWithTheRangeLength() throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        // The source body is 29 bytes long, indices 0 to 28.
        byte[] body = "0123456789abcdefghijklmnopqrs".getBytes();
        List<Long> opened = new ArrayList<>();
        FileHandle file = proxy(FileHandle.class, (p, m, a) -> null);
        FileSystemClient fs = proxy(FileSystemClient.class, (p, m, a) -> {
            switch (m.getName()) {
                case "openFile":
                    // Records the fifth openFile argument, which the test expects to be the
                    // staging file's length.
                    opened.add((Long) a[4]);
                    return file;
                case "truncateFile":
                    // The truncateFile stub answers with a ReadableFile over body, starting at its
                    // second argument and covering its third argument's count of bytes.
                    InputStream in = new ByteArrayInputStream(body, (int) (long) a[1], (int) (long) a[2]);
                    return new ReadableFile() {
                        @Override
                        public int read() throws java.io.IOException {
                            return in.read();
                        }
                    };
                case "getPath":
                    return "tenant-1";
                case "getAcl":
                    return GlobalTypes$AccessControlList.getDefaultInstance();
                default:
                    return m.getReturnType() == FileSystemClient.class ? p : null;
            }
        });
        Constructor<Bucket> ctor = Bucket.class.getDeclaredConstructor(FileSystemClient.class, DIRBUCKETS$Bucket.class,
                String.class, RPC$UserCredentials.class);
        ctor.setAccessible(true);
        Bucket bucket = ctor.newInstance(fs, DIRBUCKETS$Bucket.newBuilder().setBucketName("photos").build(), "tenant-1",
                RPC$UserCredentials.getDefaultInstance());
        AccessPolicy policy = new AccessPolicy(new Grantee(GranteeType.ID, "tenant-1"), null);
        StoredObject source = new ResourcePath("photos", "a.txt", "/a.txt", true, null).toKeyHandle()
                .withUpdates(null, "etag", "tenant-1", null, null, null, null, null, null, body.length,
                        StorageClass.STANDARD, 0, new HashMap<>(), policy, new EncryptionHeaders(new HashMap<>()));
        StoredObject target = new ResourcePath("photos", "b.txt", "/b.txt", true, null).toKeyHandle()
                .withUpdates(null, "etag", "tenant-1", null, null, null, null, null, null, body.length,
                        StorageClass.STANDARD, 0, new HashMap<>(), policy, new EncryptionHeaders(new HashMap<>()));
        // UploadPartCopy with x-amz-copy-source-range: bytes 5-9 of the 29-byte source
        ByteRange range = new ByteRange(Map.of("x-amz-copy-source-range", "bytes=5-9"), "x-amz-copy-source-range");
        ObjectUploader.copyObject(bucket, source, bucket, target, range);
        // One staging file opened with length 5, not the source's 29.
        assertEquals(List.of(5L), opened);
    }

    @Test
    void aPartCompletionIntoAFullQuotaFailsInsteadOfRetrying() throws Exception {
        TimeSync.startSystemClock();
        // the staging file of the completed object cannot be created: the tenant's quota is used up
        FileSystemClient fs = proxy(FileSystemClient.class, (p, m, a) -> {
            // Every attempt to create the completed object's staging file fails with EDQUOT.
            if (m.getName().equals("openFile")) {
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EDQUOT, "quota exceeded");
            }
            return m.getReturnType() == FileSystemClient.class ? p : null;
        });
        AccessPolicy policy = new AccessPolicy(new Grantee(GranteeType.ID, "tenant-1"), null);
        StoredObject object = new ResourcePath("photos", "b.txt", "/b.txt", true, null).toKeyHandle()
                .withUpdates(null, "etag", "tenant-1", null, null, null, null, null, null, 6, StorageClass.STANDARD, 0,
                        new HashMap<>(), policy, new EncryptionHeaders(new HashMap<>()));
        // A supplier with no parts; nextStream throws if it is ever called.
        InputStreamSupplier parts = new InputStreamSupplier() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public InputStream nextStream() {
                throw new IllegalStateException();
            }
        };
        S3Principal user = new S3Principal("alice", List.of(), "AKID", "tenant-1", null);
        // Builds ObjectUploader with both constructor arguments null and completes the object from
        // the empty parts supplier, within the same 10-second guard against retries.
        S3Exception e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(S3Exception.class,
                () -> new ObjectUploader(null, null).uploadPart("tenant-1", fs, user, object, "etag-1", parts,
                        "b.txt", 6)));
        // The quota error must again surface as AccountProblem.
        assertEquals(S3ErrorCode.AccountProblem, e.getErrorCode());
    }
}
