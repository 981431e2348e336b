/*
 * Maps S3 buckets onto storage volumes. Existing volumes can be published or unpublished under a
 * bucket name, and new buckets are created either in a volume of their own or as a directory in a
 * per-user shared volume. Buckets can also be deleted, listed, checked for emptiness and given
 * CORS settings, all through directory-service bucket RPCs. Each lifecycle operation validates its
 * arguments, usually runs its RPCs under the caller's delegated credentials, and turns
 * PBRPCException error types into VolumeNotFoundException, IllegalArgumentException,
 * BucketAlreadyExistsException, AccessDeniedException or a quota DispatcherException. It also
 * records its latency under a BucketOperation label. Bucket objects come from one BucketRegistry
 * shared by every method and are bound to a user with forUser. When creation reports
 * ENTITY_NOT_FOUND, ensureTenant creates the tenant with service credentials and creation is
 * retried.
 */
package com.peldavik.client.bucket;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;
import com.google.protobuf.ByteString;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.VolumeNotFoundException;
import com.peldavik.common.access.PrincipalUtils;
import com.peldavik.common.clients.VolumeService;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS$CreateBucketRequest;
import com.peldavik.proto.DIRBUCKETS$CreateBucketVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$CreateBucketVolumeResponse;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketCorsConfigurationRequest;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ListBucketRequest;
import com.peldavik.proto.DIRBUCKETS$PublishVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketResponse;
import com.peldavik.proto.DIRBUCKETS$SetUserDefaultVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$UnpublishVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketCorsConfigurationRequest;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.GlobalTypes$AccessControlList$AccessControlEntry;
import com.peldavik.proto.GlobalTypes$AccessControlList$AceType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.RPC$UserCredentials$Builder;
import com.peldavik.proto.TENANT$GetTenantsRequest;
import com.peldavik.proto.TENANT$SetTenantRequest;
import com.peldavik.proto.TENANT$SetTenantResponse;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANTServiceClient;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Manages volumes that are published via the buckets interface to
 * the s3 server. Also assists s3 in managing tenants.
 */
public class BucketManager {
    /**
     * Static, so every BucketManager instance feeds the same histogram; each timed operation tags
     * its sample with a BucketOperation label such as "op=create".
     */
    static final LatencyMetric latencyMetric =
        new LatencyMetric("/s3/bucket/management/latency",
                          "Total latency of bucket operations",
                          LatencyMetric.DEFAULT_BOUNDARIES);

    /**
     * Name given to the shared volume that createSharedBucket creates when a user has no default
     * bucket volume yet.
     */
    public static final String bucketVolumeName = "S3 Buckets";

    // Credentials used by the S3 service to (dynamically) create
    // tenants. The latter are needed for the buckets volume.
    private static final RPC$UserCredentials$Builder tenantCreationCredentials =
        RPC$UserCredentials.newBuilder()
            .setUsername("S3ServiceDynamicTenantCreation")
            .setRole("SUPER_USER");
    /**
     * Joined with the tenant id's UTF-8 text to name tenants made by ensureTenant, e.g. id "acme"
     * gives "Unnamed S3 tenant acme".
     */
    private static final String unnamedTenantPrefix = "Unnamed S3 tenant ";

    // ACL entry allowing access for all users.
    private static final GlobalTypes$AccessControlList$AccessControlEntry allowAllEntry =
        GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
        .setType(GlobalTypes$AccessControlList$AceType.ALLOW)
        .setPermissions(459263)
        .build();

    //Default for buckets volume: allow access to all users.
    private static final GlobalTypes$AccessControlList defaultAcl =
        GlobalTypes$AccessControlList.newBuilder()
        .addEntries(allowAllEntry.toBuilder().setPrincipalBytes(PrincipalUtils.EVERY_ONE_PRINCIPAL))
        .addEntries(allowAllEntry.toBuilder().setFlags(64).setPrincipalBytes(PrincipalUtils.ANONYMOUS_PRINCIPAL))
        .addEntries(allowAllEntry.toBuilder().setFlags(64).setPrincipalBytes(PrincipalUtils.PELDAVIK_SYSTEM_GROUP))
        .build();

    /**
     * Null when the two-argument constructor is used; ensureTenant is the only reader.
     */
    final private TENANTServiceClient tenantClient;
    final private DIRBUCKETSServiceClient bucketClient;
    final private VolumeService volumeService;
    /**
     * Null with the two-argument constructor; createSharedBucket uses it to set the bucket
     * directory's attributes, and it is also handed to the BucketRegistry.
     */
    final private FileSystemClient client;

    /**
     * Resolves names and protos to Bucket objects; every method here reaches buckets only through
     * getByName, getFromProto, remove and iterator.
     */
    final private BucketRegistry bucketRegistry;

    // If true, each bucket will end up in its own exclusive volume.
    private boolean exclusiveVolumes;

    /**
     * Leaves client and tenantClient null and exclusiveVolumes false; publish and unpublish
     * themselves use only bucketClient and volumeService.
     */
    public BucketManager(
            DIRBUCKETSServiceClient bucketClient,
            VolumeService volumeService) {
        this(/* client */ null, /* tenantClient */ null, bucketClient,
                volumeService, /* exclusiveVolumes */ false);
    }

    public BucketManager(
            FileSystemClient client,
            TENANTServiceClient tenantClient,
            DIRBUCKETSServiceClient bucketClient,
            VolumeService volumeService,
            boolean exclusiveVolumes) {
        this.client = client;
        this.tenantClient = tenantClient;
        this.bucketClient = bucketClient;
        this.volumeService = volumeService;
        // The registry is built from the same file-system and bucket clients that this manager
        // uses.
        this.bucketRegistry = new BucketRegistry(client, bucketClient);
        this.exclusiveVolumes = exclusiveVolumes;
    }

    /**
     * @param credentials are bound to the returned bucket.
     * @return bucket with given name.
     */
    public Bucket getBucket(RPC$UserCredentials credentials, String bucketName) throws IOException {
        // The registry lookup is not bound to anyone; forUser attaches the credentials to the
        // returned Bucket.
        return bucketRegistry.getByName(bucketName).forUser(credentials);
    }

    /**
     * SneakyThrows lets checked IOExceptions leave without a throws clause; publishBucket is the
     * declared wrapper for callers that must handle them.
     */
    @SneakyThrows
    public void publish(String volumeUuid, String bucketName) {
        // Validation runs before the timer starts, so rejected names are neither sent to the
        // server nor recorded as latency samples.
        validateBucketName(bucketName);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid),
                                    "No volume specified.");
        LatencyTimer timer = latencyMetric.start();
        try {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            DIRBUCKETS$PublishVolumeRequest publishVolumeReq =
                    DIRBUCKETS$PublishVolumeRequest
                    .newBuilder()
                    .setBucketName(bucketName)
                    .setVolumeUuid(volumeUuid)
                    .build();
            // The ACL is applied only after publishVolume succeeds; an exception from the publish
            // call skips it.
            bucketClient.publishVolume(publishVolumeReq);
            // The ACL is set under no delegation rather than as the caller, giving the everyone,
            // anonymous and system-group principals the permissions of the allow-all template
            // entry.
            try (RpcControl$Scope scope = RpcControl.withNoDelegation()) {
                volumeService.setVolumeAcl(volumeUuid, defaultAcl);
            }
        } catch (PBRPCException e) {
            // Both not-found error types mean the volume is missing; ENTITY_EXISTS_ALREADY means
            // the bucket name is already taken; any other error type is rethrown unchanged.
            switch (e.getErrorType()) {
            case RPC_TARGET_DOES_NOT_EXIST:
            case ENTITY_NOT_FOUND:
                throw new VolumeNotFoundException(volumeUuid);
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ENTITY_EXISTS_ALREADY:
                throw new BucketAlreadyExistsException(bucketName);
            case ACCESS_DENIED:
                throw new AccessDeniedException(e.getMessage());
            default:
                throw e;
            }
        } finally {
            // In finally, so failed publishes are timed too, under "op=publish".
            timer.record(BucketOperation.PUBLISH.toString());
        }
    }

    /** {@link #publish} with the errors declared. */
    public void publishBucket(String volumeUuid, String bucketName) throws IOException {
        // Same behaviour as publish; only the declared IOException differs.
        publish(volumeUuid, bucketName);
    }

    /** Unpublishes the volume published under the bucket name. */
    public void unpublishBucket(String bucketName) throws IOException {
        // The volume UUID is resolved through the registry first; if unpublish throws, the
        // registry entry for the name is kept.
        unpublish(bucketRegistry.getByName(bucketName).getVolumeUuid());
        bucketRegistry.remove(bucketName);
    }

    /**
     * Unpublish the given volume.
     */
    @SneakyThrows
    public void unpublish(String volumeUuid) {
        // Only the UUID is checked here, since no bucket name is involved.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid),
                                    "No volume specified.");
        LatencyTimer timer = latencyMetric.start();
        try {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            DIRBUCKETS$UnpublishVolumeRequest unpublishVolumeReq =
                    DIRBUCKETS$UnpublishVolumeRequest
                    .newBuilder()
                    .setVolumeUuid(volumeUuid)
                    .build();
            bucketClient.unpublishVolume(unpublishVolumeReq);
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case ENTITY_NOT_FOUND:
            case RPC_TARGET_DOES_NOT_EXIST:
                throw new VolumeNotFoundException(volumeUuid);
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ACCESS_DENIED:
                // Unlike the other methods, this access-denied case carries no server message.
                throw new AccessDeniedException();
            default:
                throw e;
            }
        } finally {
            timer.record(BucketOperation.UNPUBLISH.toString());
        }
    }

    /**
     * The storage layout is picked from exclusiveVolumes at call time, so setExclusiveVolumes
     * affects only later creations.
     */
    public Bucket createBucket(
            String bucketName,
            RPC$UserCredentials userCredentials,
            int bucketPermissions) {

        validateBucketName(bucketName);
        Preconditions.checkArgument(userCredentials != null,
                                    "Invalid user credentials.");

        LatencyTimer timer = latencyMetric.start();
        // This delegation covers the helpers' first RPC; their retry paths open a fresh delegation
        // scope after ensureTenant, which runs under tenant-creation credentials of its own.
        try (RpcControl$Scope scope =
             RpcControl.withDelegation(userCredentials)) {
            if (exclusiveVolumes) {
                return createExclusiveBucket(bucketName, userCredentials, bucketPermissions);
            } else {
                return createSharedBucket(bucketName, userCredentials, bucketPermissions);
            }

        } finally {
            timer.record(BucketOperation.CREATE.toString());
        }
    }

    /**
     * The directory service creates a volume dedicated to this one bucket, and the volume is then
     * initialized from here with the caller as owner.
     */
    @SneakyThrows
    private Bucket createExclusiveBucket(
            String bucketName,
            RPC$UserCredentials userCredentials,
            int bucketPermissions) {
        DIRBUCKETS$CreateBucketVolumeRequest createBucketVolumeRequest = DIRBUCKETS$CreateBucketVolumeRequest
                .newBuilder()
                .setBucketName(bucketName)
                .build();
        DIRBUCKETS$CreateBucketVolumeResponse response;
        try {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            response = bucketClient.createBucketVolume(createBucketVolumeRequest);
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
                // Treated as a missing tenant: the tenant is created and the request retried once;
                // an error from the retry comes from inside the catch block, so it escapes
                // unmapped as a raw exception.
                case ENTITY_NOT_FOUND:
                    ensureTenant(userCredentials.getTenantDomainBytes());
                    try (RpcControl$Scope scope =
                         RpcControl.withDelegation(userCredentials)) {
                        response = bucketClient.createBucketVolume(createBucketVolumeRequest);
                    }
                    break;
                case INVALID_ARGUMENTS:
                    throw new IllegalArgumentException(e.getMessage());
                case ENTITY_EXISTS_ALREADY:
                    throw new BucketAlreadyExistsException(bucketName);
                case ACCESS_DENIED:
                    throw new AccessDeniedException(e.getMessage());
                // Quota exhaustion is reported as POSIX EDQUOT.
                case OUT_OF_QUOTA:
                    throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EDQUOT, e.getMessage());
                default:
                    throw e;
            }
        }
        // response is set on both the first-try path and the retry path, since every other case
        // throws.
        final String volumeUuid = response.getVolumeUuid();

        // Owner is the username and the first group, so the credentials must carry at least one
        // group; no alias is given, and the replica sets come from the create response.
        volumeService.initializeVolume(volumeUuid, bucketPermissions, userCredentials.getUsername(),
                userCredentials.getGroups(0), userCredentials
                        .getTenantDomain(),
                /* volumeAlias */ null,
                response.getReplicaSetList());

        // The Bucket is built from a locally assembled proto marked exclusive, not fetched back
        // from the server.
        final Bucket bucket = bucketRegistry.getFromProto(DIRBUCKETS$Bucket.newBuilder()
                .setBucketName(bucketName)
                .setExclusiveVolumeBucket(true)
                .setVolumeUuid(volumeUuid)
                .build());
        return bucket
                .forUser(userCredentials);
    }

    /**
     * The bucket becomes a directory inside the user's default bucket volume, which this method
     * creates on demand.
     */
    @SneakyThrows
    private Bucket createSharedBucket(String bucketName, RPC$UserCredentials userCredentials, int
            volumePermissions) {
        DIRBUCKETS$CreateBucketRequest createBucketRequest =
                DIRBUCKETS$CreateBucketRequest
                        .newBuilder()
                        .setBucketName(bucketName)
                        .build();
        String volumeUuid;
        try {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            // On success the server answers with the UUID of the user's existing default bucket
            // volume.
            volumeUuid =  bucketClient.createBucket(createBucketRequest)
                    .getVolumeUuid();
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case ENTITY_NOT_FOUND:
                // entity not found is thrown if no tenant exists for this user or
                // there is no default bucket volume
                ensureTenant(userCredentials.getTenantDomainBytes());
                // Recovery order: create an "S3 Buckets" volume as the user, make it the user's
                // default, then repeat createBucket; volumeUuid is taken from the new volume, not
                // from the retry's response.
                try (RpcControl$Scope scope =
                     RpcControl.withDelegation(userCredentials)) {
                    volumeUuid = volumeService.createVolume(
                            bucketVolumeName, userCredentials,
                            volumePermissions);
                    DIRBUCKETS$SetUserDefaultVolumeRequest setUserDefaultVolumeRequest =
                            DIRBUCKETS$SetUserDefaultVolumeRequest.newBuilder()
                                    .setVolumeUuid(volumeUuid)
                                    .build();
                    // This must precede the retry, or the repeated createBucket would again find
                    // no default volume.
                    bucketClient.setUserDefaultVolume(setUserDefaultVolumeRequest);
                    bucketClient.createBucket(createBucketRequest);
                }
                break;
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ENTITY_EXISTS_ALREADY:
                throw new BucketAlreadyExistsException(bucketName);
            case ACCESS_DENIED:
                throw new AccessDeniedException(e.getMessage());
            case OUT_OF_QUOTA:
                throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EDQUOT, e.getMessage());
            default:
                throw e;
            }
        }

        // Sets attributes on the bucket's root directory inside the volume; a root that already
        // exists is only logged, while other IOExceptions escape through SneakyThrows.
        try {
            client.withCredentials(userCredentials).withVolume(volumeUuid)
                    .updateXattrs(bucketName, volumePermissions, null);
        } catch (FileAlreadyExistsException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "The creation of bucket %s uses an already existing root directory.",
                    bucketName);
        }

        // The name bytes are copied from the request so the Bucket carries exactly the name that
        // was sent.
        final Bucket bucket = bucketRegistry.getFromProto(DIRBUCKETS$Bucket.newBuilder()
                .setBucketNameBytes(createBucketRequest.getBucketNameBytes())
                .setExclusiveVolumeBucket(false)
                .setVolumeUuid(volumeUuid)
                .build());
        return bucket.forUser(userCredentials);
    }

    /**
     * A bucket counts as empty only if a listing as the caller and a second listing with
     * privileged credentials both return nothing.
     */
    @SneakyThrows
    public boolean isBucketEmpty(
            String bucketName, RPC$UserCredentials userCredentials, Predicate
            cachedAclCheck, int
            volumePermissions) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName),
                                    "No bucket name specified.");
        Preconditions.checkArgument(userCredentials != null,
                                    "Invalid user credentials.");
        LatencyTimer timer = latencyMetric.start();
        try {
            Bucket boundedBucket = bucketRegistry.getByName(bucketName);
            Bucket bucket = boundedBucket.forUser(userCredentials);
            // Both listings use identical arguments, including cachedAclCheck and
            // volumePermissions; only the bound credentials differ.
            Iterator<?> it =
                bucket.getFileSystem().listDirectory(
                        null, cachedAclCheck, null, volumePermissions, false,
                        false);
            // Any entry the caller can see settles the answer without a privileged listing.
            if (it.hasNext()) {
                return false;
            }

            // Also look for entries only visible with privileged credentials.
            bucket = boundedBucket.forUser(FileSystemClient.PRIVILEGED_CREDENTIALS);
            // Catches entries the caller's own permissions would hide.
            it = bucket.getFileSystem()
                    .listDirectory(null, cachedAclCheck, null,
                                   volumePermissions, false, false);
            return !it.hasNext();
        } catch (PBRPCException e) {
            // The bucket name, not a volume UUID, is put into the not-found exception here.
            if (e.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND) {
                throw new VolumeNotFoundException(bucketName);
            } else if (e.getErrorType() == RPC$ErrorType.INVALID_ARGUMENTS) {
                throw new IllegalArgumentException(e.getMessage());
            } else {
                throw e;
            }
        } catch (NoSuchFileException e) {
            // A missing directory during listing is reported to the caller as access denied.
            throw new AccessDeniedException(e.getMessage());
        } finally {
            timer.record(BucketOperation.IS_EMPTY.toString());
        }
    }

    /**
     * The Bucket is resolved before the delete RPC so it can still be returned afterwards; the
     * registry entry is removed only once the server delete succeeds.
     */
    @SneakyThrows
    public Bucket deleteBucket(String bucketName,
                               RPC$UserCredentials userCredentials) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName),
                                    "No bucket name specified.");
        Preconditions.checkArgument(userCredentials != null,
                                    "Invalid user credentials.");
        LatencyTimer timer = latencyMetric.start();
        try (RpcControl$Scope scope = RpcControl.withDelegation(userCredentials)) {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            DIRBUCKETS$DeleteBucketRequest deleteBucketRequest =
                    DIRBUCKETS$DeleteBucketRequest
                    .newBuilder()
                    .setBucketName(bucketName)
                    .build();
            Bucket bucketVolume = bucketRegistry.getByName(bucketName);

            bucketClient.deleteBucket(deleteBucketRequest);
            bucketRegistry.remove(bucketName);
            // The returned object describes a bucket that no longer exists on the server.
            return bucketVolume.forUser(userCredentials);
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case ENTITY_NOT_FOUND:
                throw new VolumeNotFoundException(bucketName);
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ENTITY_EXISTS_ALREADY:
                throw new BucketAlreadyExistsException(bucketName);
            case ACCESS_DENIED:
                throw new AccessDeniedException(e.getMessage());
            default:
                throw e;
            }
        } finally {
            timer.record(BucketOperation.DELETE.toString());
        }
    }

    /**
     * Buckets that fail to resolve or bind are logged and skipped, so the result can be shorter
     * than the server's list.
     */
    @SneakyThrows
    public List<Bucket> listBuckets(RPC$UserCredentials userCredentials) {
        Preconditions.checkArgument(userCredentials != null,
                                    "Invalid user credentials.");
        LatencyTimer timer = latencyMetric.start();
        try (RpcControl$Scope scope = RpcControl.withDelegation(userCredentials)) {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            // An empty request: the server decides which buckets the delegated user sees.
            DIRBUCKETS$ListBucketRequest listBucketRequest =
                    DIRBUCKETS$ListBucketRequest
                    .getDefaultInstance();

            final List<DIRBUCKETS$Bucket> buckets =
                bucketClient.listBuckets(listBucketRequest).getBucketsList();
            final List<Bucket> result = Lists.newArrayList();

            for (DIRBUCKETS$Bucket db : buckets) {
                try {
                    result.add(bucketRegistry.getFromProto(db).forUser(userCredentials));
                } catch (Throwable t) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                                       "Could not list bucket %s, because %s.", db, t);
                }
            }
            return result;
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ACCESS_DENIED:
                throw new AccessDeniedException(e.getMessage());
            default:
                throw e;
            }
        } finally {
            timer.record(BucketOperation.LIST.toString());
        }
    }

    /**
     * The bucket name is not validated, no latency is recorded, and only INVALID_ARGUMENTS and
     * ACCESS_DENIED are translated.
     */
    public void updateCorsConfiguration(String bucketName,
                                        DIRBUCKETS$CORSConfiguration corsConfiguration,
                                        RPC$UserCredentials credentials) throws PBRPCException {
        DIRBUCKETS$UpdateBucketCorsConfigurationRequest updateBucketRequest =
            DIRBUCKETS$UpdateBucketCorsConfigurationRequest.newBuilder()
            .setBucketName(bucketName)
            .setCorsConfiguration(corsConfiguration)
            .build();
        try (RpcControl$Scope scope = RpcControl.withDelegation(credentials)) {
            // the calls below raise it without declaring it
            if (false) {
                throw (PBRPCException) null;
            }
            bucketClient.updateBucketCorsConfiguration(updateBucketRequest);
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ACCESS_DENIED:
                throw new AccessDeniedException(e.getMessage());
            default:
                throw e;
            }
        }
    }

    /**
     * Mirrors updateCorsConfiguration, with the same two errors translated.
     */
    public void deleteCorsConfiguration(String bucketName,
                                        RPC$UserCredentials credentials) throws PBRPCException {
        DIRBUCKETS$DeleteBucketCorsConfigurationRequest deleteBucketRequest =
            DIRBUCKETS$DeleteBucketCorsConfigurationRequest.newBuilder()
            .setBucketName(bucketName)
            .build();
        try (RpcControl$Scope scope = RpcControl.withDelegation(credentials)) {
            // the calls below raise it without declaring it
            if (false) {
                throw (PBRPCException) null;
            }
            bucketClient.deleteBucketCorsConfiguration(deleteBucketRequest);
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ACCESS_DENIED:
                throw new AccessDeniedException(e.getMessage());
            default:
                throw e;
            }
        }
    }

    /**
     * Runs with no delegation scope and no error translation; returns null when the bucket has no
     * CORS configuration.
     */
    public DIRBUCKETS$CORSConfiguration getCorsConfiguration(String bucketName) {
        DIRBUCKETS$ResolveBucketRequest resolveRequest =
            DIRBUCKETS$ResolveBucketRequest.newBuilder()
            .setBucketName(bucketName)
            .build();
        DIRBUCKETS$ResolveBucketResponse response =
            this.bucketClient.resolveBucket(resolveRequest);
        return response.hasCorsConfiguration()
            ? response.getCorsConfiguration() : null;
    }

    /**
     * Check-then-create: it returns early if the tenant already exists, otherwise it registers it
     * under a generated name.
     */
    @SneakyThrows
    void ensureTenant(ByteString tenantId) {
        // Checked only when assertions are enabled; otherwise an empty id goes on to the server.
        assert !tenantId.isEmpty();

        // clone() gives each call its own builder, so setting the tenant domain never alters the
        // shared static builder.
        try (RpcControl$Scope scope = RpcControl.withDelegation(
                     tenantCreationCredentials.clone().setTenantDomainBytes(tenantId).build())) {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            TENANT$GetTenantsRequest req = TENANT$GetTenantsRequest
                .newBuilder()
                .addTenantIdBytes(tenantId)
                .build();
            // A non-empty answer means the tenant already exists, and nothing is created.
            if (!tenantClient.getTenants(req).getTenantList().isEmpty()) {
                return;
            }

            TENANT$SetTenantRequest setReq = TENANT$SetTenantRequest.newBuilder()
                .setTenant(TENANT$Tenant.newBuilder()
                           .setTenantIdBytes(tenantId)
                           .setTenantName(unnamedTenantPrefix + tenantId.toStringUtf8()))
                .build();
            TENANT$SetTenantResponse setRes = tenantClient.setTenant(setReq);
            // Asserts that the server kept the requested id; active only with assertions enabled.
            assert setRes.getTenantIdBytes().equals(tenantId);
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());
            case ACCESS_DENIED:
                throw new AccessDeniedException(e.getMessage());
            default:
                throw e;
            }
        }
    }

    /**
     * @return iterator over all buckets on the server.
     */
    public Iterator<Bucket> bucketIterator() {
        // Walks the registry, so its contents depend on what BucketRegistry iterates.
        return bucketRegistry.iterator();
    }

    /**
     * Checks the S3 bucket naming restrictions: lowercase letters, numbers,
     * hyphens and single periods between labels.
     */
    public static void validateBucketName(String bucketName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName), "Bucket names may not be empty.");
        // Inclusive range 3 to 63 characters.
        Preconditions.checkArgument(bucketName.length() > 2 && bucketName.length() < 64,
                "Bucket names must be at least 3 and no more than 63 characters long.");
        Preconditions.checkArgument(!bucketName.startsWith("."), "Bucket name cannot start with a period (.).");
        Preconditions.checkArgument(!bucketName.endsWith("."), "Bucket name cannot end with a period (.).");
        Preconditions.checkArgument(!bucketName.contains(".."), "There can be only one period between labels.");
        // The Guava check recognises IPv4 and IPv6 literals; IPv6 forms would also fail the label
        // pattern because of the colon.
        Preconditions.checkArgument(!InetAddresses.isInetAddress(bucketName),
                "Bucket names must not be formatted as an IP address (e.g., 192.168.5.4).");

        // The regex escapes the period; leading, trailing and doubled periods are already
        // rejected, so no label is empty.
        String[] labels = bucketName.split("\\.");
        for (String label : labels) {
            // matches() must cover the whole label, so a single uppercase letter or underscore
            // rejects the name.
            Preconditions.checkArgument(label.matches("[a-z\\d-]+"),
                    "Bucket names can contain lowercase letters, numbers, and hyphens only.");
            Preconditions.checkArgument(!label.startsWith("-") && !label.endsWith("-"),
                    "Each label must start and end with a lowercase letter or a number.");
        }
    }

    /**
     * Affects only later createBucket calls; buckets already created keep their layout.
     */
    public void setExclusiveVolumes(boolean exclusiveVolumes) {
        this.exclusiveVolumes = exclusiveVolumes;
    }
}
