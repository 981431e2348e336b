package com.peldavik.s3.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.ReadableFile;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketResponse;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$AccessControlList$AccessControlEntry;
import com.peldavik.proto.GlobalTypes$AccessControlList$AceType;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$XAttrs;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.s3.auth.AuthResult;
import com.peldavik.s3.auth.RequestAuthenticator;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.request.BucketRequestRouter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Requests (anonymous unless a caller is set) through S3Servlet and BucketRequestRouter on a bucket
 * whose file system holds one object, a.txt.
 */
class S3ServletTest {
    private static final byte[] BODY = "hello s3".getBytes(StandardCharsets.UTF_8);

    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private boolean listingDenied;
    private boolean aclNotOwner;
    private S3Principal caller;
    private GlobalTypes$AccessControlList rootAcl = GlobalTypes$AccessControlList.getDefaultInstance();
    private final List<GlobalTypes$AccessControlList> aclsSet = new ArrayList<>();
    private Server server;
    private ScheduledExecutorService scheduler;

    private static FileStatus entry(String name, int mode, long size, String etag) {
        var stat = MRCLOWLEVEL$Stat.newBuilder().setPosixAttrs(
                MRCLOWLEVEL$PosixAttributes.newBuilder().setMode(mode).setSize(size).setMtimeS(1700000000L));
        if (etag != null) {
            stat.setXattrs(MRCLOWLEVEL$XAttrs.newBuilder().addXattrs(GlobalTypes$XAttr.newBuilder()
                    .setName("s3.etag").setValue(ByteString.copyFromUtf8(etag))));
        }
        return new FileStatus("", name).withStat(stat.build());
    }

    /** The bucket's file system: the root directory holding a.txt. */
    private FileSystemClient fileSystem() {
        return (FileSystemClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileSystemClient.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "getPath":
                            return "t";
                        case "openVolumeWithOptions":
                            if (args[0] == null || "".equals(args[0])) {
                                return entry("", 040777, 0, null);
                            }
                            if ("a.txt".equals(args[0])) {
                                return entry("a.txt", 0100644, BODY.length, "0123456789abcdef0123456789abcdef");
                            }
                            throw new NoSuchFileException((String) args[0]);
                        case "listDirectory":
                            if (listingDenied) {
                                // the client reads the directory as the iterator is first asked
                                return new Iterator<FileStatus>() {
                                    @Override
                                    public boolean hasNext() {
                                        throw S3ServletTest.<RuntimeException>sneaky(new DispatcherException(
                                                RPC$POSIXErrno.POSIX_ERROR_EACCES, "Failed to readdir"));
                                    }

                                    @Override
                                    public FileStatus next() {
                                        throw new IllegalStateException();
                                    }
                                };
                            }
                            return ("".equals(args[0]) ? List.of(entry("a.txt", 0100644, BODY.length,
                                    "0123456789abcdef0123456789abcdef")) : List.<FileStatus>of()).iterator();
                        case "getAcl":
                            return rootAcl;
                        case "setAcl":
                            if (aclNotOwner) {
                                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EPERM, "Failed to setAcl");
                            }
                            aclsSet.add((GlobalTypes$AccessControlList) args[1]);
                            return null;
                        case "truncateFile":
                            InputStream in = new ByteArrayInputStream(BODY, (int) (long) args[1], (int) (long) args[2]);
                            return new ReadableFile() {
                                @Override
                                public int read() throws java.io.IOException {
                                    return in.read();
                                }
                            };
                        default:
                            return method.getReturnType() == FileSystemClient.class ? proxy : null;
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    private String start() throws Exception {
        Constructor<Bucket> bucketConstructor = Bucket.class.getDeclaredConstructor(FileSystemClient.class,
                DIRBUCKETS$Bucket.class, String.class, RPC$UserCredentials.class);
        bucketConstructor.setAccessible(true);
        Bucket bucket = bucketConstructor.newInstance(fileSystem(),
                DIRBUCKETS$Bucket.newBuilder().setBucketName("bucket1").setVolumeUuid("v").build(), "t", null);
        // the registry knows no bucket but bucket1, which getBucket answers
        DIRBUCKETSServiceClient registry = new DIRBUCKETSServiceClient() {
            @Override
            public DIRBUCKETS$ResolveBucketResponse resolveBucket(DIRBUCKETS$ResolveBucketRequest request) {
                throw S3ServletTest.<RuntimeException>sneaky(new PBRPCException(RPC$ErrorType.ENTITY_NOT_FOUND, "no bucket"));
            }
        };
        BucketManager buckets = new BucketManager(registry, null) {
            @Override
            public Bucket getBucket(RPC$UserCredentials credentials, String bucketName) {
                return bucket.forUser(credentials);
            }
        };
        RequestAuthenticator anonymous = (RequestAuthenticator) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RequestAuthenticator.class},
                (proxy, method, args) -> !method.getName().equals("authenticate") ? null
                        : caller == null ? AuthResult.anonymous() : new AuthResult(caller));
        scheduler = Executors.newSingleThreadScheduledExecutor();
        S3Servlet servlet = new S3Servlet(anonymous, new BucketRequestRouter(buckets, null),
                new HostnameList(new String[] {"localhost"}), new ScheduledTaskRunner(scheduler), null,
                new RequestEventSink());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(context);
        server.start();
        return "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    private static String[] send(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {String.valueOf(status),
                in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test
    void listsTheBucketAndReadsTheObject() throws Exception {
        String base = start();
        String[] listing = send("GET", base + "/bucket1", null);
        assertEquals("200", listing[0], listing[1]);
        assertTrue(listing[1].contains("<Key>a.txt</Key>"), listing[1]);
        String[] object = send("GET", base + "/bucket1/a.txt", null);
        assertEquals("200", object[0], object[1]);
        assertEquals("hello s3", object[1]);
    }

    @Test
    void aListingTheCallerMayNotReadIsAccessDenied() throws Exception {
        listingDenied = true;
        String[] listing = send("GET", start() + "/bucket1", null);
        assertEquals("403", listing[0], listing[1]);
        assertTrue(listing[1].contains("<Code>AccessDenied</Code>"), listing[1]);
    }

    @Test
    void putWithASubResourceTheRouterDoesNotOfferIsNotImplementedAndWritesNothing() throws Exception {
        String[] tagging = send("PUT", start() + "/bucket1/a.txt?tagging",
                "<Tagging><TagSet/></Tagging>".getBytes(StandardCharsets.UTF_8));
        assertEquals("501", tagging[0], tagging[1]);
        assertTrue(tagging[1].contains("<Code>NotImplemented</Code>"), tagging[1]);
        assertTrue(!calls.contains("openFile") && !calls.contains("createSymlink"), calls.toString());
    }

    @Test
    void aBucketAclKeepsTheSearchPermissionItsPublicObjectsGaveEveryone() throws Exception {
        caller = new S3Principal("alice", List.of(), "KEY1", "t", null);
        GlobalTypes$AccessControlList$AccessControlEntry search = GlobalTypes$AccessControlList$AccessControlEntry
                .newBuilder().setType(GlobalTypes$AccessControlList$AceType.ALLOW).setPrincipal("s3:AllUsers")
                .setFlags(0x40).setPermissions(0x20).build();
        rootAcl = GlobalTypes$AccessControlList.newBuilder().addEntries(search).build();
        // PutBucketAcl with the canned ACL private
        String[] answer = send("PUT", start() + "/bucket1?acl", null);
        assertEquals("200", answer[0], answer[1]);
        assertEquals(1, aclsSet.size());
        assertTrue(aclsSet.get(0).getEntriesList().contains(search), aclsSet.toString());
        assertTrue(aclsSet.get(0).getEntriesList().stream().anyMatch(e -> e.getPrincipal().equals("s3:t")),
                aclsSet.toString());
    }

    @Test
    void deletingABucketThatDoesNotExistIsNoSuchBucket() throws Exception {
        caller = new S3Principal("alice", List.of(), "KEY1", "t", null);
        String[] answer = send("DELETE", start() + "/missing1", null);
        assertEquals("404", answer[0], answer[1]);
        assertTrue(answer[1].contains("<Code>NoSuchBucket</Code>"), answer[1]);
    }

    @Test
    void putObjectAclOnAnObjectOfAnotherOwnerIsAccessDenied() throws Exception {
        caller = new S3Principal("alice", List.of(), "KEY1", "t", null);
        aclNotOwner = true; // the metadata service answers EPERM to whoever is not the owner
        String[] answer = send("PUT", start() + "/bucket1/a.txt?acl", ("<AccessControlPolicy><AccessControlList><Grant>"
                + "<Grantee><URI>http://acs.amazonaws.com/groups/global/AllUsers</URI></Grantee>"
                + "<Permission>READ</Permission></Grant></AccessControlList></AccessControlPolicy>").getBytes(StandardCharsets.UTF_8));
        assertEquals("403", answer[0], answer[1]);
        assertTrue(answer[1].contains("<Code>AccessDenied</Code>"), answer[1]);
    }
}
