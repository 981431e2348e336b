/*
 * Each test builds a single-device metadata store in its own temporary directory. The root
 * directory's owner, group and ACL are chosen by the test. The test then exercises
 * MetadataLowLevelService and AccessChecker against that store through dynamic RpcCall proxies
 * that collect the service's answers. volume() has to run first in a test, because it sets the
 * device and devices fields that shutdown() and the query test use. The service factories pass
 * null for most constructor arguments.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.access.TenantAccessProvider;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.fileops.NodeCreator;
import com.peldavik.metadata.lucene.LuceneIndexFactory;
import com.peldavik.proto.*;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;
import com.peldavik.rpc.RpcCall;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Access by the S3 principals, answers to aborted transactions and volume queries of the low-level service. */
class MetadataLowLevelServiceTest {
    /**
     * A fresh directory per test holds the device files and, in the query test, the Lucene index.
     */
    @TempDir
    Path dir;
    /**
     * Set by volume() and closed by shutdown() after each test.
     */
    ReplicaDevice device;
    /**
     * Set by volume(); the query test hands it to a real VolumeManager.
     */
    MetadataDevices devices;
    /**
     * Serves as the volume uuid, as the second id passed to VolumeStore and createRootMetadata,
     * and as the only volume id allowed in the access contexts.
     */
    final ByteString uuid = ByteString.copyFromUtf8("v1");

    /**
     * Configures the buffer pool and starts the system clock. It then creates device M1 with id 1
     * in the temp directory and registers it under id 1. Next it writes root metadata with mode
     * 0700, the given owner, group and ACL, and device set {1}. Finally it assigns the volume to
     * device 1; the returned store is what the call proxies give as their attachment.
     */
    VolumeMetadataStore volume(String owner, String group, GlobalTypes$AccessControlList acl) throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        devices = new MetadataDevices(new VolumeCache("t", null, null), (v, c) -> { }, null);
        devices.addDevice(1, device);
        // The root metadata is written straight into the device's store before assignVolume opens
        // the volume on device 1.
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), uuid, uuid),
                uuid, ByteString.copyFromUtf8(owner), ByteString.copyFromUtf8(group), uuid, 0700, acl,
                Collections.singleton(1L));
        return devices.assignVolume(uuid, 1, false);
    }

    @AfterEach
    void shutdown() {
        device.shutdown();
    }

    /**
     * Uses a VolumeManager from CreateOrOpenTest.allocate; the query test uses the two-argument
     * form with a real manager.
     */
    static MetadataLowLevelService service(AccessChecker checker) throws Exception {
        return service(checker, (VolumeManager) CreateOrOpenTest.allocate(VolumeManager.class));
    }

    /**
     * Only the checker, the volume manager, a change stream from CreateOrOpenTest.allocate and a
     * NodeCreator are given. All other arguments are null or false.
     */
    static MetadataLowLevelService service(AccessChecker checker, VolumeManager volumes) throws Exception {
        return new MetadataLowLevelService(checker, volumes,
                null, null, false, (KafkaChangeStream) CreateOrOpenTest.allocate(KafkaChangeStream.class), null, null,
                null, null, new NodeCreator(null), null, null, null, null, null, null, null, null, null, null, null,
                null);
    }

    /** A call of the S3 proxy (a service) on behalf of the user, its answers collected. */
    RpcCall call(VolumeMetadataStore volume, RPC$UserCredentials user, List<Object> answers) {
        // Methods are matched by name. The target is "volume:v1", the attachment is the volume,
        // and the identity is a service identity. The user credentials are the delegation
        // credentials, and the request id is 7. Any other method returns null.
        return (RpcCall) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RpcCall.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "getRpcTarget": return "volume:v1";
                    case "getAttachment": return volume;
                    case "getClientIdentity": return ClientIdentity.createForServiceForTesting();
                    case "getDelegationCredentials": return user;
                    case "getRequestId": return 7L;
                    // Success and error answers go into the same list, so a test finds the first
                    // answer at index 0 whatever its kind.
                    case "sendResponse": case "sendErrorResponse": answers.add(a[0]); return null;
                    default: return null;
                    }
                });
    }

    @Test
    void s3GroupsAllUsersAndAuthenticatedUsers() throws Exception {
        // everyone may search the root directory, only authenticated callers list it
        GlobalTypes$AccessControlList$AccessControlEntry allow = GlobalTypes$AccessControlList$AccessControlEntry
                .newBuilder().setType(GlobalTypes$AccessControlList$AceType.ALLOW).build();
        VolumeMetadataStore volume = volume("root", "root", GlobalTypes$AccessControlList.newBuilder()
                .addEntries(allow.toBuilder().setPrincipal("s3:AllUsers").setPermissions(0x20))
                .addEntries(allow.toBuilder().setPrincipal("s3:AuthenticatedUsers").setPermissions(0x1)).build());
        // The tenant proxy returns false from every call, so no tenant rule adds access here.
        TenantAccessProvider tenants = (TenantAccessProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TenantAccessProvider.class}, (p, m, a) -> false);
        AccessChecker checker = new AccessChecker(tenants, null, null);
        // The anonymous caller is user anonymous in group nobody with tenant domain ANONYMOUS. The
        // checks below show it counts for s3:AllUsers but not for s3:AuthenticatedUsers.
        RPC$UserCredentials anonymous = RPC$UserCredentials.newBuilder().setUsername("anonymous").addGroups("nobody")
                .setTenantDomain("ANONYMOUS").build();
        RpcCall anonymousCall = call(volume, anonymous, new ArrayList<>());

        // the anonymous lookup passes the search permission and finds no entry
        ErrorResponseException e = assertThrows(ErrorResponseException.class, () -> service(checker).lookupEntry(
                MRCLOWLEVEL$LookupRequest.newBuilder().setVolumeUuid("v1").setParentId(1)
                        .setName(ByteString.copyFromUtf8("x")).build(), anonymousCall));
        // ENOENT rather than EACCES shows the lookup got past the permission check on the root and
        // failed only on the missing name.
        assertEquals(RPC$POSIXErrno.POSIX_ERROR_ENOENT, e.getPosixErrno());

        try (MetadataSession session = volume.createOperation(IsolationMode.NON_ISOLATED, null)) {
            FileMetadataRecord root = session.getFileById(1L);
            AccessContext anonymousContext = checker.createContext(ClientIdentity.createForServiceForTesting(),
                    anonymousCall, uuid, uuid, true, false, Set.of(uuid));
            // Only s3:AuthenticatedUsers holds 0x1, so the anonymous caller gets EACCES.
            e = assertThrows(ErrorResponseException.class, () -> AccessChecker.check(root, anonymousContext, 0x1));
            assertEquals(RPC$POSIXErrno.POSIX_ERROR_EACCES, e.getPosixErrno());
            // alice has tenant domain t2 and no groups; the same 0x1 check passes without
            // throwing.
            RPC$UserCredentials alice = RPC$UserCredentials.newBuilder().setUsername("alice").setTenantDomain("t2")
                    .build();
            AccessChecker.check(root, checker.createContext(ClientIdentity.createForServiceForTesting(),
                    call(volume, alice, new ArrayList<>()), uuid, uuid, true, false, Set.of(uuid)), 0x1);
        }
    }

    @Test
    void groupNobodyOfAPrivateS3ObjectAdmitsOnlyItsOwner() throws Exception {
        // the ACL an S3 object uploaded by alice (group nobody) keeps: OWNER@, GROUP@ and the S3 owner "s3:"
        GlobalTypes$AccessControlList$AccessControlEntry full = GlobalTypes$AccessControlList$AccessControlEntry
                .newBuilder().setType(GlobalTypes$AccessControlList$AceType.ALLOW).setPermissions(459167).build();
        // Owner alice and group nobody. All three entries carry the same permission mask, and
        // GROUP@ and s3: also carry flag 0x40.
        VolumeMetadataStore volume = volume("alice", "nobody", GlobalTypes$AccessControlList.newBuilder()
                .addEntries(full.toBuilder().setPrincipal("OWNER@"))
                .addEntries(full.toBuilder().setPrincipal("GROUP@").setFlags(0x40))
                .addEntries(full.toBuilder().setPrincipal("s3:").setFlags(0x40)).build());
        TenantAccessProvider tenants = (TenantAccessProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TenantAccessProvider.class}, (p, m, a) -> false);
        AccessChecker checker = new AccessChecker(tenants, null, null);
        try (MetadataSession session = volume.createOperation(IsolationMode.NON_ISOLATED, null)) {
            FileMetadataRecord object = session.getFileById(1L);
            // Both callers share group nobody with the object, yet each is refused 0x1, so the
            // GROUP@ entry does not admit them.
            for (RPC$UserCredentials other : List.of(
                    RPC$UserCredentials.newBuilder().setUsername("anonymous").addGroups("nobody")
                            .setTenantDomain("ANONYMOUS").build(),
                    RPC$UserCredentials.newBuilder().setUsername("bob").addGroups("nobody").setTenantDomain("t1")
                            .build())) {
                AccessContext context = checker.createContext(ClientIdentity.createForServiceForTesting(),
                        call(volume, other, new ArrayList<>()), uuid, uuid, true, false, Set.of(uuid));
                ErrorResponseException e = assertThrows(ErrorResponseException.class,
                        () -> AccessChecker.check(object, context, 0x1));
                assertEquals(RPC$POSIXErrno.POSIX_ERROR_EACCES, e.getPosixErrno());
            }
            // The owner, also in group nobody, passes the same check.
            RPC$UserCredentials alice = RPC$UserCredentials.newBuilder().setUsername("alice").addGroups("nobody")
                    .setTenantDomain("t1").build();
            AccessChecker.check(object, checker.createContext(ClientIdentity.createForServiceForTesting(),
                    call(volume, alice, new ArrayList<>()), uuid, uuid, true, false, Set.of(uuid)), 0x1);
        }
    }

    @Test
    void fileInheritEntryReachesFilesInNewSubdirectories() throws Exception {
        // alice may read what is created below the root, but the entry is not for directories
        VolumeMetadataStore volume = volume("root", "root", GlobalTypes$AccessControlList.newBuilder()
                .addEntries(GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
                        .setType(GlobalTypes$AccessControlList$AceType.ALLOW).setPrincipal("alice")
                        .setPermissions(0x1).setFlags(0x1)).build());
        try (MetadataSession session = volume.createOperation(IsolationMode.NON_ISOLATED, null)) {
            // Object 1 is the root directory.
            FileMetadataRecord dir = session.getFileById(1L);
            // a new subdirectory keeps the entry, inherit-only, and hands it on to its files
            AccessChecker.applyAccessControlList(dir, AccessChecker.getInheritedAcl(dir, 0755, FileType.DIRECTORY));
            GlobalTypes$AccessControlList fileAcl = AccessChecker.getInheritedAcl(dir, 0644, FileType.FILE);
            assertEquals("alice", fileAcl.getEntries(0).getPrincipal());
            // The file keeps the alice entry, but with flags 0: the flags the entry carried on the
            // directories do not reach the file.
            assertEquals(0, fileAcl.getEntries(0).getFlags());
        }
    }

    @Test
    void mkdirAbortedByConcurrentTransactionAnswersOverload() throws Exception {
        VolumeMetadataStore volume = volume("root", "root", GlobalTypes$AccessControlList.getDefaultInstance());
        List<Object> answers = new ArrayList<>();
        List<Object> concurrentAnswers = new ArrayList<>();
        // A one-element array lets the checker's override call the service that is built with that
        // checker.
        MetadataLowLevelService[] service = new MetadataLowLevelService[1];
        // Lets only the first createContext call start the nested mkdir. Without it, the nested
        // mkdir's own createContext would start another one.
        AtomicBoolean started = new AtomicBoolean();
        // while the mkdir of "d" runs, a mkdir of "e" in the same directory commits first
        service[0] = service(new AccessChecker(null, null, null) {
            @Override
            public AccessContext createContext(ClientIdentity identity, RpcCall call, ByteString volumeUuid,
                    ByteString requestedVolume, boolean readOnly, boolean mirrored, Set volumeIds) {
                if (started.compareAndSet(false, true)) {
                    try {
                        // The mkdir of e runs and commits inside the createContext of the mkdir of
                        // d, before d's transaction goes on.
                        service[0].mkdir(mkdir("e"), call(volume, null, concurrentAnswers));
                    } catch (ErrorResponseException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.createContext(identity, call, volumeUuid, requestedVolume, readOnly, mirrored, volumeIds);
            }
        });
        // d's transaction aborts and the TransactionAbortException leaves mkdir, yet d's caller
        // still gets an answer.
        assertThrows(TransactionAbortException.class, () -> service[0].mkdir(mkdir("d"), call(volume, null, answers)));

        // e's caller got a normal MkdirResponse.
        assertTrue(concurrentAnswers.get(0) instanceof MRCLOWLEVEL$MkdirResponse);
        // d's caller got exactly one answer, the scheduler's overload response.
        assertEquals(List.of(LocalRequestScheduler.getOverloadResponse()), answers);
    }

    @Test
    void queryVolumeAnswersTheMatchingDocuments() throws Exception {
        VolumeMetadataStore volume = volume("root", "root", GlobalTypes$AccessControlList.getDefaultInstance());
        // The index lives in the temp directory under the name v1.
        volume.setLuceneIndex(new LuceneIndexFactory(dir.toFile()).openIndex("v1"));
        // Of documents 7 and 8, only 7 contains "report".
        volume.getLuceneIndex().add("7", "quarterly report");
        volume.getLuceneIndex().add("8", "holiday photos");
        List<Object> answers = new ArrayList<>();
        // A real VolumeManager over the devices set by volume(), with a null checker.
        service(null, new VolumeManager(devices, null, null, null)).queryVolume(MRCLOWLEVEL$QueryVolumeRequest
                .newBuilder().setVolumeUuid("v1").setQueryString("report").build(), call(volume, null, answers));
        assertEquals(List.of("7"), ((MRCLOWLEVEL$QueryVolumeResponse) answers.get(0)).getDocumentIdList());
    }

    /**
     * A mkdir below parent id 1, the root, with mode 0755.
     */
    static MRCLOWLEVEL$MkdirRequest mkdir(String name) {
        return MRCLOWLEVEL$MkdirRequest.newBuilder().setVolumeUuid("v1").setParentId(1)
                .setName(ByteString.copyFromUtf8(name)).setMode(0755).build();
    }
}
