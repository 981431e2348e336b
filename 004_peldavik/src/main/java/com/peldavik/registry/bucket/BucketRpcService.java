/*
 * Serves the bucket RPCs: it resolves, creates, lists and deletes buckets, binds buckets to
 * volumes, and stores per-bucket CORS, website, versioning and object-lock settings. Buckets live
 * inside volumes as entries of the volume's S3 metadata. A bucket is either added to the tenant's
 * default volume, or it owns a volume of its own, which is marked as an exclusive volume bucket.
 * Each mutating call opens a MetadataSession, looks up and changes entries, commits, and replies
 * only after the session has closed. Read paths turn stored model messages into RPC messages
 * through the private converters at the bottom, and object-lock state is derived from the volume's
 * resolved retention policy.
 */
package com.peldavik.registry.bucket;

import static com.peldavik.rpc.Checks.checkArgument;
import static com.peldavik.rpc.Checks.checkNotNull;
import static com.peldavik.rpc.Checks.checkState;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AuthContext;
import com.peldavik.common.authorization.AuthorizationAction;
import com.peldavik.common.authorization.PrincipalResolver;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.metadata.store.MetadataContext;
import com.peldavik.metadata.store.MetadataSession;
import com.peldavik.metadata.store.VolumeEntry;
import com.peldavik.metadata.store.VolumeHandle;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.DIRBUCKETS$BucketVersioning;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration$Builder;
import com.peldavik.proto.DIRBUCKETS$CORSRule;
import com.peldavik.proto.DIRBUCKETS$CreateBucketRequest;
import com.peldavik.proto.DIRBUCKETS$CreateBucketResponse;
import com.peldavik.proto.DIRBUCKETS$CreateBucketVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$CreateBucketVolumeResponse;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketCorsConfigurationRequest;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketCorsConfigurationResponse;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketRequest;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketResponse;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketWebsiteConfigurationRequest;
import com.peldavik.proto.DIRBUCKETS$DeleteBucketWebsiteConfigurationResponse;
import com.peldavik.proto.DIRBUCKETS$ListBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ListBucketResponse;
import com.peldavik.proto.DIRBUCKETS$ListBucketResponse$Builder;
import com.peldavik.proto.DIRBUCKETS$ObjectLockConfiguration;
import com.peldavik.proto.DIRBUCKETS$ObjectLockConfiguration$Builder;
import com.peldavik.proto.DIRBUCKETS$ObjectLockConfiguration$Mode;
import com.peldavik.proto.DIRBUCKETS$PublishVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$PublishVolumeResponse;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketResponse;
import com.peldavik.proto.DIRBUCKETS$SetUserDefaultVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$SetUserDefaultVolumeResponse;
import com.peldavik.proto.DIRBUCKETS$UnpublishVolumeRequest;
import com.peldavik.proto.DIRBUCKETS$UnpublishVolumeResponse;
import com.peldavik.proto.DIRBUCKETS$UnpublishVolumeResponse$Builder;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketCorsConfigurationRequest;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketCorsConfigurationResponse;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketObjectLockConfigurationRequest;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketObjectLockConfigurationResponse;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketVersioningRequest;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketVersioningResponse;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketWebsiteConfigurationRequest;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketWebsiteConfigurationResponse;
import com.peldavik.proto.DIRBUCKETS$WebsiteConfiguration;
import com.peldavik.proto.DIRBUCKETSServiceSkeleton;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$CORSConfiguration;
import com.peldavik.proto.DIRDATAMODEL$CORSConfiguration$Builder;
import com.peldavik.proto.DIRDATAMODEL$CORSRule;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$BucketVersioning;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$ObjectLockMode;
import com.peldavik.proto.DIRDATAMODEL$WebsiteConfiguration;
import com.peldavik.proto.POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.create.VolumeCreator;
import com.peldavik.registry.database.volume.ResolvedRetentionPolicy;
import com.peldavik.registry.database.volume.RetentionPolicyResolver;
import com.peldavik.registry.database.volume.VolumeDatabase;
import com.peldavik.rpc.Checks;
import com.peldavik.rpc.RpcCall;

import java.util.Collections;

import lombok.SneakyThrows;

public class BucketRpcService extends DIRBUCKETSServiceSkeleton {
    /**
     * Prefix of the names given to volumes created for a single bucket; bucket "logs" gets the
     * volume "S3 Bucket logs", and on a name clash "S3 Bucket logs 1", "S3 Bucket logs 2" and so
     * on.
     */
    final static String BUCKET_VOLUME_NAME_PREFIX = "S3 Bucket ";

    private final static String MSG_WEBSITE_UPDATED = "Updated website configuration of the bucket '%s' successfully.";
    private final static String MSG_WEBSITE_DELETED = "Deleted website configuration of the bucket '%s' successfully.";
    private final static String MSG_CORS_UPDATED = "Updated CORS configuration of the bucket '%s' successfully.";
    private final static String MSG_CORS_DELETED = "Deleted CORS configuration of the bucket '%s' successfully.";
    private final static String MSG_VERSIONING_UPDATED = "Updated bucket versioning configuration of the bucket '%s' successfully.";
    private final static String MSG_OBJECT_LOCK_UPDATED = "Updated default object locking configuration of the bucket '%s' successfully.";

    /**
     * Index page stored when a website configuration arrives without an index page name of its
     * own.
     */
    private static final ByteString DEFAULT_INDEX_PAGE = ByteString.copyFromUtf8("index.html");

    /**
     * Switch read by updateBucketVersioning before any lookup; it defaults to true, so versioning
     * changes are accepted unless the constant is set to false.
     */
    private static final BooleanConstant S3_VERSIONING_ALLOWED = new BooleanConstant("s3.allowEnableBucketVersioning", true);

    /**
     * Read-only volume lookups used by resolveBucket and listBuckets; mutating calls work through
     * MetadataSession instead.
     */
    private final VolumeDatabase volumeStore;
    private final VolumeCreator volumeCreator;
    /**
     * Supplies the retention policy from which buildObjectLockConfiguration derives object-lock
     * state.
     */
    private final RetentionPolicyResolver retentionPolicyResolver;
    /**
     * Authenticates callers; the AuthContext it returns does the per-action authorization against
     * a tenant.
     */
    private final PrincipalResolver requestAuthorizer;

    public BucketRpcService(VolumeDatabase volumeStore, VolumeCreator volumeCreator,
                            RetentionPolicyResolver retentionPolicyResolver,
                            PrincipalResolver requestAuthorizer) {
        this.volumeStore = volumeStore;
        this.volumeCreator = volumeCreator;
        this.retentionPolicyResolver = retentionPolicyResolver;
        this.requestAuthorizer = requestAuthorizer;
    }

    @Override
    @SneakyThrows
    public void resolveBucket(DIRBUCKETS$ResolveBucketRequest request, RpcCall call) {
        // The name is checked on its raw bytes, so any non-empty byte sequence passes this check.
        checkArgument(!request.getBucketNameBytes().isEmpty(), "Bucket name not set.");
        // Delegated requests carry user credentials and are authenticated; any other caller must
        // be a service.
        if (requestAuthorizer.isDelegatedRequest(call)) {
            requestAuthorizer.authenticate(call);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }
        // The store finds the volume hosting the bucket, but the bucket's own settings sit in that
        // volume's bucket list, so the loop below finds the entry whose name bytes match exactly.
        DIRDATAMODEL$FilesystemVolume volume = volumeStore.findByBucketName(request.getBucketName(), null);
        Checks.checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
        for (DIRDATAMODEL$S3Metadata$Bucket bucket : volume.getS3Metadata().getBucketsList()) {
            if (request.getBucketNameBytes().equals(bucket.getNameBytes())) {
                // The reply combines volume-level facts (UUID, tenant, exclusivity) with the
                // matching bucket's CORS, website, versioning and object-lock settings.
                call.reply(DIRBUCKETS$ResolveBucketResponse.newBuilder()
                        .setVolumeUuidBytes(volume.getUuidBytes())
                        .setExclusiveVolumeBucket(volume.getS3Metadata().getExclusiveVolumeBucket())
                        .setTenantIdBytes(volume.getTenantIdBytes())
                        .setCorsConfiguration(toRpcCorsConfiguration(bucket.getCorsConfiguration()))
                        .setWebsiteConfiguration(toRpcWebsiteConfiguration(bucket.getWebsiteConfiguration()))
                        .setBucketVersioning(bucketVersioningToRpc(bucket.getBucketVersioning()))
                        .setObjectLockConfiguration(
                                buildObjectLockConfiguration(volume,
                                        bucket.getObjectLockDefaultRetentionDays(),
                                        bucket.getObjectLockDefaultRetentionYears(),
                                        bucket.getObjectLockDefaultMode()))
                        .build(), null);
                return;
            }
        }
        // Reached when the volume was found but none of its bucket entries carries the requested
        // name.
        throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Bucket '%s' not found.", request.getBucketName());
    }

    @Override
    @SneakyThrows
    public void createBucket(DIRBUCKETS$CreateBucketRequest request, RpcCall call) {
        checkArgument(!request.getBucketNameBytes().isEmpty(), "Bucket name not set.");

        // Unlike resolveBucket, creation always needs an authenticated user whose credentials name
        // a tenant.
        AuthContext auth = requestAuthorizer.authenticate(call);
        String tenant = auth.getTenantId().toStringUtf8();
        checkArgument(!tenant.isEmpty(), "Empty tenant in delegation credentials");

        DIRBUCKETS$CreateBucketResponse response;
        try (MetadataSession session = MetadataContext.openSession()) {
            // The name must be free across all volumes; this check runs before authorization, so
            // an existing name is reported even to a caller who lacks BUCKET_CREATE.
            if (session.findBucket(request.getBucketName()) != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY, "Bucket '%s' already exists.",
                        request.getBucketName());
            }
            auth.authorize(AuthorizationAction.BUCKET_CREATE, auth.getTenantId());
            // New buckets go into the tenant's default volume; a tenant without one, or whose
            // default volume is marked deleted, cannot create buckets this way.
            VolumeEntry defaultVolume = session.findTenantDefaultVolume(tenant);
            checkNotNull(defaultVolume, "Default bucket target volume does not exist.");
            if (defaultVolume.isDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Default bucket target volume does not exist.");
            }

            // Only the name is staged on the volume; the change is kept by the commit that
            // follows.
            defaultVolume.addBucket(request.getBucketNameBytes());

            session.commit();
            response = DIRBUCKETS$CreateBucketResponse.newBuilder()
                    .setVolumeUuidBytes(defaultVolume.getUuidBytes())
                    .build();
        }
        // The reply is sent after the try block, so the session is already closed when the client
        // hears of the new bucket.
        call.reply(response, null);
    }

    @Override
    @SneakyThrows
    public void createBucketVolume(DIRBUCKETS$CreateBucketVolumeRequest request, RpcCall call) {
        checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name is not set.");

        AuthContext auth = requestAuthorizer.authenticate(call);
        ByteString tenantId = auth.getTenantId();
        checkArgument(!tenantId.isEmpty(), "Empty tenant in delegation credentials");
        // Authorization happens before the session opens, so unauthorized callers never reach the
        // name lookups.
        auth.authorize(AuthorizationAction.BUCKET_VOLUME_CREATE, tenantId);

        String bucketName = request.getBucketName();
        VolumeHandle volume = null;
        try (MetadataSession session = MetadataContext.openSession()) {
            if (null != session.findBucket(bucketName)) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Bucket '%s' already exists.", bucketName);
            }
            // The new volume's metadata holds just this bucket and marks the volume as exclusive
            // to it, which publishVolume and setUserDefaultVolume test for later.
            DIRDATAMODEL$S3Metadata s3Metadata = DIRDATAMODEL$S3Metadata.newBuilder()
                    .addBuckets(DIRDATAMODEL$S3Metadata$Bucket.newBuilder().setNameBytes(request.getBucketNameBytes()))
                    .setExclusiveVolumeBucket(true)
                    .build();
            String volumeName = BUCKET_VOLUME_NAME_PREFIX + bucketName;
            // Suffix counter for name clashes; it only grows, so each iteration tries a name not
            // tried before.
            int nextFallbackId = 0;
            // A volume with this name created by another request is skipped by appending a counter.
            do {
                volume = session.findVolumeByName(volumeName, tenantId.toStringUtf8());
                if (volume != null) {
                    // A volume with this name created under the same request ID is taken as the
                    // result of that request and reused, which ends the loop because volume stays
                    // non-null; this lets a repeated request get the same volume.
                    if (volume.getCreatedByRpcRequestId() != call.getRequestId()) {
                        nextFallbackId++;
                        // Example: "S3 Bucket logs" was made by another request, so the next try
                        // is "S3 Bucket logs 1", and if that also clashes, "S3 Bucket logs 2".
                        volumeName = BUCKET_VOLUME_NAME_PREFIX + bucketName + " " + nextFallbackId;
                        volume = null;
                    }
                } else {
                    // The creating request ID is stored with the volume, so a later retry of this
                    // request finds it through the check above; the delegated username is passed
                    // along with the bucket metadata.
                    volume = volumeCreator.createVolume(session, tenantId, volumeName, null,
                            Collections.emptyList(), null, null, call.getDelegationCredentials().getUsernameBytes(), s3Metadata, call.getRequestId());
                }
            } while (volume == null);
            session.commit();
        }
        // The reply carries the volume's replica set besides its UUID.
        call.reply(DIRBUCKETS$CreateBucketVolumeResponse.newBuilder()
                .setVolumeUuidBytes(volume.getUuidBytes())
                .addAllReplicaSet(volume.getReplicaSet())
                .build(), null);
    }

    @Override
    public void publishVolume(DIRBUCKETS$PublishVolumeRequest request, RpcCall call)
            throws ErrorResponseException {
        checkArgument(!request.getVolumeUuid().isEmpty(), "Volume UUID not set.");
        checkArgument(!request.getBucketName().isEmpty(), "Bucket name not set.");

        AuthContext auth = requestAuthorizer.authenticate(call);
        try (MetadataSession session = MetadataContext.openSession()) {
            // Publishing names an existing, empty volume as the home of a new bucket; the name
            // must still be free everywhere.
            if (session.findBucket(request.getBucketName()) != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Bucket '%s' already exists.", request.getBucketName());
            }
            VolumeEntry volume = session.findVolume(request.getVolumeUuid());
            if (volume == null || volume.isDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Target volume does not exist.");
            }
            // Only a volume with no buckets may be published; a volume that hosts one is refused
            // here, as is the tenant default volume, so exclusive and default volumes stay apart.
            checkArgument(volume.getBucketNames().isEmpty(),
                    "The target volume already hosts a bucket and therefore cannot be made bucket exclusive as requested.");
            checkArgument(!volume.isTenantDefault(), "The tenant default bucket volume may not become a volume exclusive bucket.");
            // Authorization is against the volume's tenant, not the caller's, and runs only after
            // the existence and shape checks above.
            auth.authorize(AuthorizationAction.BUCKET_PUBLISH_VOLUME, volume.getTenantIdBytes());

            volume.publishBucket(request.getBucketNameBytes());
            session.commit();
        }
        call.reply(DIRBUCKETS$PublishVolumeResponse.getDefaultInstance(), null);
    }

    @Override
    public void deleteBucket(DIRBUCKETS$DeleteBucketRequest request, RpcCall call) {
        checkArgument(!request.getBucketNameBytes().isEmpty(), "Bucket name not set.");

        AuthContext auth = requestAuthorizer.authenticate(call);
        try (MetadataSession session = MetadataContext.openSession()) {
            // findBucket returns the volume hosting the bucket, which gives the tenant to
            // authorize against.
            VolumeEntry volume = session.findBucket(request.getBucketName());
            checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
            
            auth.authorize(AuthorizationAction.BUCKET_DELETE, volume.getTenantIdBytes());

            // Only the bucket entry is removed; the hosting volume itself stays.
            volume.removeBucket(request.getBucketNameBytes());

            session.commit();
        }
        call.reply(DIRBUCKETS$DeleteBucketResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void unpublishVolume(DIRBUCKETS$UnpublishVolumeRequest request, RpcCall call) {
        checkArgument(!request.getVolumeUuidBytes().isEmpty(), "Volume UUID not set.");

        AuthContext auth = requestAuthorizer.authenticate(call);
        DIRBUCKETS$UnpublishVolumeResponse response;
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.findVolume(request.getVolumeUuid());
            checkNotNull(volume, "Target volume does not exist.");
            auth.authorize(AuthorizationAction.BUCKET_UNPUBLISH_VOLUME, volume.getTenantIdBytes());
            // A volume with no buckets has nothing to unpublish and answers not found instead of
            // an empty success.
            if (volume.getBucketNames().isEmpty()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Bucket not found.");
            }
            // The names are copied into the response before any removal, so the reply lists
            // exactly the buckets that were removed.
            DIRBUCKETS$UnpublishVolumeResponse$Builder responseBuilder = DIRBUCKETS$UnpublishVolumeResponse.newBuilder();
            for (ByteString bucketName : volume.getBucketNameList()) {
                responseBuilder.addBucketNameBytes(bucketName);
            }
            response = responseBuilder.build();
            // Removal walks the copy held by the response rather than the volume's own list, which
            // removeBucket changes during the loop.
            for (ByteString bucketName : response.getBucketNameList().asByteStringList()) {
                volume.removeBucket(bucketName);
            }
            session.commit();
        }
        call.reply(response, null);
    }

    @Override
    @SneakyThrows
    public void setUserDefaultVolume(DIRBUCKETS$SetUserDefaultVolumeRequest request, RpcCall call) {
        checkArgument(!request.getVolumeUuidBytes().isEmpty(), "Volume UUID not set.");

        AuthContext auth = requestAuthorizer.authenticate(call);
        // An explicit tenant in the request wins; otherwise the caller's tenant is used, and only
        // in that case must it be non-empty.
        ByteString tenantId = request.getTenantIdBytes().isEmpty() ? auth.getTenantId() : request.getTenantIdBytes();
        if (request.getTenantIdBytes().isEmpty()) {
            checkArgument(!tenantId.isEmpty(), "Empty tenant in delegation credentials");
        }
        // Authorization is for the chosen tenant, so naming another tenant requires rights there.
        auth.authorize(AuthorizationAction.BUCKET_SET_DEFAULT_VOLUME, tenantId);

        try (MetadataSession session = MetadataContext.openSession()) {
            // A tenant may have only one default volume; once set, it is not replaced by this
            // call.
            VolumeEntry defaultVolume = session.findTenantDefaultVolume(tenantId.toStringUtf8());
            if (defaultVolume != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY, "There is already a user default volume %s", defaultVolume.getUuid());
            }

            VolumeEntry volume = session.findVolume(request.getVolumeUuid());
            // A volume of another tenant answers the same as a missing or deleted one.
            if (volume == null || volume.isDeleted() || !volume.getTenantIdBytes().equals(tenantId)) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume not found.");
            }
            // Exclusive volumes are reserved for their single bucket and are refused as defaults,
            // mirroring the check in publishVolume.
            checkArgument(!volume.isExclusive(), "Volume exclusive buckets may not become user default buckets.");

            volume.makeUserDefault();

            session.commit();
        }
        call.reply(DIRBUCKETS$SetUserDefaultVolumeResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void listBuckets(DIRBUCKETS$ListBucketRequest request, RpcCall call) {
        AuthContext auth = requestAuthorizer.authenticate(call);
        ByteString tenantId = auth.getTenantId();
        // The caller's tenant decides the scope of the whole listing; the request carries no
        // tenant.
        auth.authorize(AuthorizationAction.BUCKET_LIST, tenantId);

        DIRBUCKETS$ListBucketResponse$Builder listBuilder = DIRBUCKETS$ListBucketResponse.newBuilder();
        if (request.getVolumeUuidBytes().isEmpty()) {
            // With no volume given and an empty tenant, every volume of the current metadata
            // context is listed.
            if (tenantId.isEmpty()) {
                for (VolumeHandle volumeHandle : MetadataContext.current().listVolumes()) {
                    DIRDATAMODEL$FilesystemVolumeOrBuilder volume = volumeHandle.getVolume();
                    for (DIRDATAMODEL$S3Metadata$Bucket bucket : volume.getS3Metadata().getBucketsList()) {
                        addBucketListing(volume, bucket, listBuilder);
                    }
                }
            } else {
                // With a tenant, the store iterates only that tenant's volumes; the callback is
                // handed this service and the shared builder to collect the entries.
                volumeStore.forEachVolumeOfTenant(tenantId.toStringUtf8(), new BucketListingCallback(this, listBuilder));
            }
        } else {
            DIRDATAMODEL$FilesystemVolume volume = volumeStore.findVolume(request.getVolumeUuid());
            // A volume marked deleted is reported as not found, like a missing one.
            if (volume == null || volume.getDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume '%s' not found.",
                        request.getVolumeUuid());
            }
            // A volume of another tenant yields an empty listing rather than an error; for
            // example, tenant "a" asking for a volume of tenant "b" gets zero buckets.
            if (volume.getTenantIdBytes().equals(tenantId)) {
                for (DIRDATAMODEL$S3Metadata$Bucket bucket : volume.getS3Metadata().getBucketsList()) {
                    addBucketListing(volume, bucket, listBuilder);
                }
            }
        }
        call.reply(listBuilder.build(), null);
    }

    /**
     * Adds one bucket entry with volume-level exclusivity, versioning and object-lock state;
     * unlike resolveBucket it adds no CORS or website settings.
     */
    final void addBucketListing(DIRDATAMODEL$FilesystemVolumeOrBuilder volume,
                                       DIRDATAMODEL$S3Metadata$Bucket bucket,
                                       DIRBUCKETS$ListBucketResponse$Builder listBuilder) {
        listBuilder.addBuckets(DIRBUCKETS$Bucket.newBuilder()
                .setBucketNameBytes(bucket.getNameBytes())
                .setVolumeUuidBytes(volume.getUuidBytes())
                .setExclusiveVolumeBucket(volume.getS3Metadata().getExclusiveVolumeBucket())
                .setBucketVersioning(toRpcBucketVersioning(bucket.getBucketVersioning()))
                .setObjectLockConfiguration(
                        buildObjectLockConfiguration(
                                volume,
                                bucket.getObjectLockDefaultRetentionDays(),
                                bucket.getObjectLockDefaultRetentionYears(),
                                bucket.getObjectLockDefaultMode())));
    }

    private static DIRBUCKETS$BucketVersioning toRpcBucketVersioning(DIRDATAMODEL$S3Metadata$BucketVersioning bucketVersioning) {
        // Maps by enum number, so it relies on the model and RPC versioning enums sharing their
        // numbers.
        return DIRBUCKETS$BucketVersioning.forNumber(bucketVersioning.getNumber());
    }

    @Override
    public void updateBucketCorsConfiguration(DIRBUCKETS$UpdateBucketCorsConfigurationRequest request, RpcCall call) {
        checkArgument(!request.getBucketNameBytes().isEmpty(), "Bucket name not set.");
        checkArgument(request.hasCorsConfiguration(), "Invalid update bucket cors request. Missing Cors configuration.");
        // Each rule is checked before the session opens; a rule with an origin but no methods, or
        // with methods but an empty origin, fails the whole request.
        for (DIRBUCKETS$CORSRule rule : request.getCorsConfiguration().getCorsRuleList()) {
            checkArgument(rule.getAllowedMethodCount() > 0 && !rule.getAllowedOrigin().isEmpty(),
                    "CORS rule must at least contain an allowed origin and an allowed method.");
        }
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.findBucket(request.getBucketName());
            checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
            // The stored configuration is replaced by the converted request rules.
            volume.setCorsConfiguration(request.getBucketNameBytes(), toModelCorsConfiguration(request.getCorsConfiguration()));
            // The caller is authenticated here, after the change is staged, and the commit below
            // is reached only once authentication returns; the audit entry names the volume, not
            // the bucket.
            session.recordAudit(requestAuthorizer.authenticate(call).getUserNameBytes(),
                    String.format(MSG_CORS_UPDATED, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume.getUuid(), null);

            session.commit();
        }
        call.reply(DIRBUCKETS$UpdateBucketCorsConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void deleteBucketCorsConfiguration(DIRBUCKETS$DeleteBucketCorsConfigurationRequest request, RpcCall call) {
        checkArgument(!request.getBucketNameBytes().isEmpty(), "Bucket name not set.");
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.findBucket(request.getBucketName());
            checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
            // The same order as the update: stage the removal, authenticate while recording the
            // audit entry, then commit.
            volume.removeCorsConfiguration(request.getBucketNameBytes());

            session.recordAudit(requestAuthorizer.authenticate(call).getUserNameBytes(),
                    String.format(MSG_CORS_DELETED, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume.getUuid(), null);

            session.commit();
        }
        call.reply(DIRBUCKETS$DeleteBucketCorsConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void updateBucketWebsiteConfiguration(DIRBUCKETS$UpdateBucketWebsiteConfigurationRequest request, RpcCall call) {
        checkArgument(!request.getBucketNameBytes().isEmpty(), "Bucket name not set.");
        // A website needs at least one hostname; the index page name may be absent and then
        // defaults.
        checkArgument(request.getWebsiteConfiguration().getHostnameCount() != 0,
                "Requires at least one hostname to publish bucket as static website.");
        
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.findBucket(request.getBucketName());
            checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
            // The configuration is converted first, so a missing index page name is stored as
            // index.html.
            volume.setWebsiteConfiguration(request.getBucketNameBytes(),
                    toModelWebsiteConfiguration(request.getWebsiteConfiguration()));
            
            // Authentication and auditing follow the same order as in the CORS calls.
            session.recordAudit(requestAuthorizer.authenticate(call).getUserNameBytes(),
                    String.format(MSG_WEBSITE_UPDATED, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume.getUuid(), null);
            
            session.commit();
        }
        call.reply(DIRBUCKETS$UpdateBucketWebsiteConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void deleteBucketWebsiteConfiguration(DIRBUCKETS$DeleteBucketWebsiteConfigurationRequest request, RpcCall call) {
        checkArgument(!request.getBucketNameBytes().isEmpty(), "Bucket name not set.");
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.findBucket(request.getBucketName());
            checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
            volume.removeWebsiteConfiguration(request.getBucketNameBytes());
            
            session.recordAudit(requestAuthorizer.authenticate(call).getUserNameBytes(),
                    String.format(MSG_WEBSITE_DELETED, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume.getUuid(), null);
            
            session.commit();
        }
        call.reply(DIRBUCKETS$DeleteBucketWebsiteConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void updateBucketObjectLockConfiguration(DIRBUCKETS$UpdateBucketObjectLockConfigurationRequest request, RpcCall call) {
        // This call does not check for an empty bucket name; the name goes straight to findBucket.
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.findBucket(request.getBucketName());
            checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
            DIRBUCKETS$ObjectLockConfiguration objectLockConfiguration = request.getObjectLockConfiguration();
            // Example: days 30 and years 0 pass; days -1 fails here; days 30 and years 1 fail the
            // next check; days 0 and years 0 pass both.
            checkArgument(objectLockConfiguration.getDefaultRetentionDays() >= 0
                    && objectLockConfiguration.getDefaultRetentionYears() >= 0, "Negative retention time");
            checkArgument(objectLockConfiguration.getDefaultRetentionDays() == 0
                    || objectLockConfiguration.getDefaultRetentionYears() == 0, "Must not set both years and days");

            // Days, years and mode are stored per bucket; buildObjectLockConfiguration later
            // returns these same numbers when reading.
            volume.setObjectLockConfiguration(
                    request.getBucketNameBytes(),
                    objectLockConfiguration.getDefaultRetentionDays(),
                    objectLockConfiguration.getDefaultRetentionYears(),
                    toModelObjectLockMode(objectLockConfiguration.getMode()));

            // Authentication happens here, after the validations and the staged change, and before
            // commit.
            session.recordAudit(requestAuthorizer.authenticate(call).getUserNameBytes(),
                    String.format(MSG_OBJECT_LOCK_UPDATED, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume.getUuid(), null);

            session.commit();
        }
        call.reply(DIRBUCKETS$UpdateBucketObjectLockConfigurationResponse.getDefaultInstance(), null);
    }

    /**
     * Builds the object-lock view of a bucket from its stored defaults and the retention policy
     * resolved for the hosting volume.
     */
    private DIRBUCKETS$ObjectLockConfiguration buildObjectLockConfiguration(
            DIRDATAMODEL$FilesystemVolumeOrBuilder volume, int defaultRetentionDays, int defaultRetentionYears,
            DIRDATAMODEL$S3Metadata$ObjectLockMode defaultMode) {
        ResolvedRetentionPolicy resolvedRetentionPolicy;
        try {
            // When the policy cannot be resolved, the bucket reports the default message, so
            // enabled is false and the retention numbers are zero instead of the stored ones.
            resolvedRetentionPolicy = retentionPolicyResolver.resolve(volume);
        } catch (ErrorResponseException exception) {
            return DIRBUCKETS$ObjectLockConfiguration.getDefaultInstance();

        }
        // Object lock counts as enabled when the retention policy retains files until a given time.
        boolean objectLockEnabled =
                resolvedRetentionPolicy.getPolicy().getPropertyList().contains(
                        POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty.RETAIN_UNTIL);

        DIRBUCKETS$ObjectLockConfiguration$Builder objectLockBuilder = DIRBUCKETS$ObjectLockConfiguration.newBuilder();
        // Retention days and years are passed through from the bucket unchanged, whether or not
        // object lock is enabled.
        objectLockBuilder.setEnabled(objectLockEnabled);
        objectLockBuilder.setDefaultRetentionDays(defaultRetentionDays);
        objectLockBuilder.setDefaultRetentionYears(defaultRetentionYears);
        // An enabled lock always reports COMPLIANCE whatever mode the bucket stores; otherwise the
        // stored default mode is reported.
        objectLockBuilder.setMode(objectLockEnabled
                ? DIRBUCKETS$ObjectLockConfiguration$Mode.COMPLIANCE
                : toRpcObjectLockMode(defaultMode));
        return objectLockBuilder.build();
    }

    /**
     * Linear scan by decoded name over the volume's bucket list; it returns the first matching
     * position, or -1 when no entry has that name.
     */
    static int indexOfBucket(DIRDATAMODEL$S3Metadata volumeS3Metadata, String bucketName) {
        for (int i = 0; i < volumeS3Metadata.getBucketsCount(); i++) {
            if (volumeS3Metadata.getBuckets(i).getName().equals(bucketName)) {
                return i;
            }
        }
        return -1;
    }

    private static DIRDATAMODEL$WebsiteConfiguration toModelWebsiteConfiguration(DIRBUCKETS$WebsiteConfiguration rpcWebsiteConfiguration) {
        return DIRDATAMODEL$WebsiteConfiguration.newBuilder()
                .addAllHostname(rpcWebsiteConfiguration.getHostnameList())
                .setIndexPageNameBytes(rpcWebsiteConfiguration.hasIndexPageName()
                        ? rpcWebsiteConfiguration.getIndexPageNameBytes() : DEFAULT_INDEX_PAGE)
                .build();
    }

    /**
     * Copies each rule field by field and keeps the rule order; toRpcCorsConfiguration below is
     * its mirror, so a field added to one direction needs adding to the other.
     */
    private static DIRDATAMODEL$CORSConfiguration toModelCorsConfiguration(DIRBUCKETS$CORSConfiguration rpcCorsConfiguration) {
        DIRDATAMODEL$CORSConfiguration$Builder corsConfiguration = DIRDATAMODEL$CORSConfiguration.newBuilder();
        for (DIRBUCKETS$CORSRule corsRule : rpcCorsConfiguration.getCorsRuleList()) {
            corsConfiguration.addCorsRule(DIRDATAMODEL$CORSRule.newBuilder()
                    .setAllowedOrigin(corsRule.getAllowedOrigin())
                    .addAllAllowedMethod(corsRule.getAllowedMethodList())
                    .setMaxAgeSeconds(corsRule.getMaxAgeSeconds())
                    .addAllExposeHeader(corsRule.getExposeHeaderList())
                    .addAllAllowedHeader(corsRule.getAllowedHeaderList()));
        }

        return corsConfiguration.build();
    }

    /**
     * Used by resolveBucket; an empty stored configuration gives an RPC configuration with no
     * rules.
     */
    private static DIRBUCKETS$CORSConfiguration toRpcCorsConfiguration(DIRDATAMODEL$CORSConfiguration modelCorsConfiguration) {
        DIRBUCKETS$CORSConfiguration$Builder corsConfiguration = DIRBUCKETS$CORSConfiguration.newBuilder();
        for (DIRDATAMODEL$CORSRule corsRule : modelCorsConfiguration.getCorsRuleList()) {
            corsConfiguration.addCorsRule(DIRBUCKETS$CORSRule.newBuilder()
                    .setAllowedOrigin(corsRule.getAllowedOrigin())
                    .addAllAllowedMethod(corsRule.getAllowedMethodList())
                    .setMaxAgeSeconds(corsRule.getMaxAgeSeconds())
                    .addAllExposeHeader(corsRule.getExposeHeaderList())
                    .addAllAllowedHeader(corsRule.getAllowedHeaderList()));
        }

        return corsConfiguration.build();
    }

    /**
     * The stored index page name is returned as it is; the index.html default is applied only when
     * writing.
     */
    private static DIRBUCKETS$WebsiteConfiguration toRpcWebsiteConfiguration(DIRDATAMODEL$WebsiteConfiguration modelWebsiteConfiguration) {
        return DIRBUCKETS$WebsiteConfiguration.newBuilder()
                .addAllHostname(modelWebsiteConfiguration.getHostnameList())
                .setIndexPageName(modelWebsiteConfiguration.getIndexPageName())
                .build();
    }

    @Override
    public void updateBucketVersioning(DIRBUCKETS$UpdateBucketVersioningRequest request, RpcCall call) {
        // The switch is checked before the session opens, so with versioning disallowed no lookup
        // or audit happens.
        checkState(S3_VERSIONING_ALLOWED.get(), "S3 Bucket versioning is not permitted");
        try (MetadataSession session = MetadataContext.openSession()) {
            VolumeEntry volume = session.findBucket(request.getBucketName());
            checkNotNull(volume, "Bucket '%s' not found.", request.getBucketName());
            // The requested state is stored through the explicit mapping below, which rejects
            // values it does not list.
            volume.setBucketVersioning(request.getBucketNameBytes(), toModelBucketVersioning(request.getBucketVersioning()));

            session.recordAudit(requestAuthorizer.authenticate(call).getUserNameBytes(),
                    String.format(MSG_VERSIONING_UPDATED, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume.getUuid(), null);
            session.commit();
        }
        call.reply(DIRBUCKETS$UpdateBucketVersioningResponse.getDefaultInstance(), null);
    }

    private static DIRDATAMODEL$S3Metadata$BucketVersioning toModelBucketVersioning(
            DIRBUCKETS$BucketVersioning rpcBucketVersioning) {
        // Explicit mapping from RPC to model; any constant other than OFF, ON and SUSPENDED
        // throws, so an unknown value never reaches storage.
        switch (rpcBucketVersioning) {
            case OFF: return DIRDATAMODEL$S3Metadata$BucketVersioning.OFF;
            case ON: return DIRDATAMODEL$S3Metadata$BucketVersioning.ON;
            case SUSPENDED: return DIRDATAMODEL$S3Metadata$BucketVersioning.SUSPENDED;
            default: throw new UnsupportedOperationException("Unsupported bucket versioning option " + rpcBucketVersioning);
        }
    }

    private static DIRBUCKETS$BucketVersioning bucketVersioningToRpc(DIRDATAMODEL$S3Metadata$BucketVersioning bucketVersioning) {
        // Mirror of toModelBucketVersioning, used by resolveBucket; listing uses the number-based
        // toRpcBucketVersioning instead.
        switch (bucketVersioning) {
            case OFF: return DIRBUCKETS$BucketVersioning.OFF;
            case ON: return DIRBUCKETS$BucketVersioning.ON;
            case SUSPENDED: return DIRBUCKETS$BucketVersioning.SUSPENDED;
            default: throw new UnsupportedOperationException("Unsupported bucket versioning option " + bucketVersioning);
        }
    }

    private static DIRDATAMODEL$S3Metadata$ObjectLockMode toModelObjectLockMode(
            DIRBUCKETS$ObjectLockConfiguration$Mode rpcObjectLockMode) {
        // Only the two modes are mapped; any other constant trips the assertion, or yields null
        // when assertions are disabled, and that null is then handed to
        // setObjectLockConfiguration.
        switch (rpcObjectLockMode) {
            case COMPLIANCE:
                return DIRDATAMODEL$S3Metadata$ObjectLockMode.COMPLIANCE;
            case GOVERNANCE:
                return DIRDATAMODEL$S3Metadata$ObjectLockMode.GOVERNANCE;
        }
        assert false;
        return null;
    }

    private DIRBUCKETS$ObjectLockConfiguration$Mode toRpcObjectLockMode(
            DIRDATAMODEL$S3Metadata$ObjectLockMode modelObjectLockMode) {
        // Same two-mode mapping in the RPC direction; any other stored mode trips the assertion,
        // or returns null when assertions are disabled.
        switch (modelObjectLockMode) {
            case COMPLIANCE:
                return DIRBUCKETS$ObjectLockConfiguration$Mode.COMPLIANCE;
            case GOVERNANCE:
                return DIRBUCKETS$ObjectLockConfiguration$Mode.GOVERNANCE;
        }
        assert false;
        return null;
    }
}
