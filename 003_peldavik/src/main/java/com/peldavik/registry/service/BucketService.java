/*
 * Serves the bucket RPCs by reading and changing volume records that carry S3 bucket metadata:
 * bucket names, an exclusive-volume flag, and per-bucket CORS and website settings. Most write
 * handlers follow the same order. They validate the request, resolve the caller's access scope,
 * open a database snapshot, look up the bucket or target volume, check a permission, mutate the
 * volume, commit, and only then send the response. A throw at any step before commit skips both
 * the commit and the response. The resolve and list handlers read through the volume store instead
 * of a snapshot. Static helpers convert CORS and website configuration between the API message
 * types and the stored data-model types.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRBUCKETS$Bucket;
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
import com.peldavik.proto.DIRBUCKETS$UpdateBucketWebsiteConfigurationRequest;
import com.peldavik.proto.DIRBUCKETS$UpdateBucketWebsiteConfigurationResponse;
import com.peldavik.proto.DIRBUCKETS$WebsiteConfiguration;
import com.peldavik.proto.DIRBUCKETSServiceSkeleton;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$CORSConfiguration;
import com.peldavik.proto.DIRDATAMODEL$CORSConfiguration$Builder;
import com.peldavik.proto.DIRDATAMODEL$CORSRule;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.proto.DIRDATAMODEL$WebsiteConfiguration;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.volume.VolumeCreator;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.Collections;

import lombok.SneakyThrows;

/**
 * Each handler overrides the generated skeleton and, on success, calls rpc.sendResponse once.
 * Failures leave as thrown exceptions; the handlers marked SneakyThrows can throw checked ones
 * without declaring them.
 */
public class BucketService extends DIRBUCKETSServiceSkeleton {

    /**
     * Package-visible prefix for names of volumes created per bucket; for example, bucket "logs"
     * gives the first candidate volume name "S3 Bucket logs".
     */
    static final String S3_BUCKET_PREFIX = "S3 Bucket ";

    /**
     * Audit event texts for the configuration handlers; the single %s receives the bucket name as
     * given in the request.
     */
    private static final String WEBSITE_UPDATED_MESSAGE =
            "Updated website configuration of the bucket '%s' successfully.";
    private static final String WEBSITE_DELETED_MESSAGE =
            "Deleted website configuration of the bucket '%s' successfully.";
    private static final String CORS_UPDATED_MESSAGE =
            "Updated CORS configuration of the bucket '%s' successfully.";
    private static final String CORS_DELETED_MESSAGE =
            "Deleted CORS configuration of the bucket '%s' successfully.";

    /**
     * Index page stored when a website configuration arrives without one, so every config written
     * by toStoredWebsiteConfiguration has an index page name.
     */
    private static final ByteString DEFAULT_INDEX_PAGE = ByteString.copyFromUtf8("index.html");

    /**
     * Read-side access to volume records, used by resolveBucket and listBuckets; the other
     * handlers look volumes up through a snapshot instead.
     */
    private final VolumeStore volumeStore;
    /**
     * Used only by createBucketVolume, which hands it the open snapshot so the new volume is part
     * of that transaction.
     */
    private final VolumeCreator volumeCreator;
    /**
     * Resolves the caller's access context, including tenant and user name; resolveBucket also
     * uses it to tell management callers from service callers.
     */
    private final RpcAccessControl rpcAccessControl;

    public BucketService(VolumeStore volumeStore,
            VolumeCreator volumeCreator,
            RpcAccessControl rpcAccessControl) {
        super();
        this.volumeStore = volumeStore;
        this.volumeCreator = volumeCreator;
        this.rpcAccessControl = rpcAccessControl;
    }

    /**
     * Maps a bucket name to its hosting volume's uuid, tenant and exclusive flag, plus that
     * bucket's CORS and website settings. ENTITY_NOT_FOUND results when no volume is found by
     * name, and also when the found volume has no bucket entry whose name bytes match the request.
     */
    @Override
    @SneakyThrows
    public void resolveBucket(
            DIRBUCKETS$ResolveBucketRequest request,
            RpcCall rpc) {

        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name not set.");

        // For management callers, the scope returned here is not used afterwards. Every other
        // caller must pass the service-only check instead.
        if (rpcAccessControl.hasManagementAccess(rpc)) {
            rpcAccessControl.resolveAccessScope(rpc);
        } else {
            ServiceAccessControl.allowOnlyServices(rpc);
        }

        DIRDATAMODEL$FilesystemVolume vol = volumeStore.findVolumeByBucketName(
                request.getBucketName(), null);

        RpcChecks.checkNotNull(vol, "Bucket '%s' not found.", request.getBucketName());

        // One volume can host several buckets, so the matching entry is picked by comparing raw
        // name bytes. That entry, not the volume, supplies the CORS and website settings in the
        // reply.
        for (DIRDATAMODEL$S3Metadata$Bucket bucket : vol.getS3Metadata().getBucketsList()) {
            if (request.getBucketNameBytes().equals(bucket.getNameBytes())) {
                rpc.sendResponse(DIRBUCKETS$ResolveBucketResponse.newBuilder()
                        .setVolumeUuidBytes(vol.getUuidBytes())
                        .setExclusiveVolumeBucket(vol.getS3Metadata().getExclusiveVolumeBucket())
                        .setTenantIdBytes(vol.getTenantIdBytes())
                        .setCorsConfiguration(toApiCorsConfiguration(
                                bucket.getCorsConfiguration()))
                        .setWebsiteConfiguration(toApiWebsiteConfiguration(
                                bucket.getWebsiteConfiguration()))
                        .build(), null);
                // Returning here keeps a successful match from falling through to the not-found
                // throw below.
                return;
            }
        }
        // Reached only when the volume lookup succeeded but none of its bucket entries has the
        // requested name bytes.
        throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                "Bucket '%s' not found.", request.getBucketName());
    }

    /**
     * Adds a new bucket to the caller tenant's default bucket volume, which setUserDefaultVolume
     * assigns. The name must be free, the caller needs BUCKET_CREATE for its own tenant, and the
     * default volume must exist and not be deleted.
     */
    @Override
    @SneakyThrows
    public void createBucket(
            DIRBUCKETS$CreateBucketRequest request,
            RpcCall rpc) {

        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name not set.");

        AccessContext accessContext = rpcAccessControl.resolveAccessScope(rpc);

        // The tenant comes from the caller's credentials, not the request; an empty tenant is
        // rejected because the default volume is looked up per tenant.
        String tenantId = accessContext.getTenantBytes().toStringUtf8();
        RpcChecks.checkArgument(!tenantId.isEmpty(),
                "Empty tenant in delegation credentials");

        DIRBUCKETS$CreateBucketResponse response;
        // The response is built inside the try block but sent after it, so it goes out only once
        // commit has run and the snapshot has been closed.
        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume volumeWithBucket = snapshot.findBucketVolume(request.getBucketName());
            // The lookup takes only the bucket name, so a name already hosted by any volume, in
            // any tenant, counts as taken.
            if (volumeWithBucket != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Bucket '%s' already exists.", request.getBucketName());
            }

            accessContext.requirePermission(Permission.BUCKET_CREATE,
                    accessContext.getTenantBytes());
            // A missing default volume fails in checkNotNull. A deleted one gets ENTITY_NOT_FOUND
            // with the same message, so callers see the same text in both cases.
            MutableVolume bucketVolume = snapshot.findTenantDefaultVolume(tenantId);
            RpcChecks.checkNotNull(bucketVolume,
                    "Default bucket target volume does not exist.");
            if (bucketVolume.isDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Default bucket target volume does not exist.");
            }
            // The bucket is added to the snapshot's volume and then committed; any exception
            // between these two calls leaves commit unreached.
            bucketVolume.addS3Bucket(request.getBucketNameBytes());
            snapshot.commit();

            response = DIRBUCKETS$CreateBucketResponse.newBuilder().setVolumeUuid(
                    bucketVolume.getUuid()).build();
        }
        rpc.sendResponse(response, null);

    }

    /**
     * Creates a fresh volume that hosts only the requested bucket and returns its uuid and replica
     * set. A repeat of the same RPC request finds the volume made the first time and reuses it
     * rather than creating a second one.
     */
    @Override
    @SneakyThrows
    public void createBucketVolume(
            DIRBUCKETS$CreateBucketVolumeRequest request,
            RpcCall rpc) {

        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name is not set.");
        AccessContext context = rpcAccessControl.resolveAccessScope(rpc);

        ByteString tenantIdBytes = context.getTenantBytes();
        RpcChecks.checkArgument(!tenantIdBytes.isEmpty(),
                "Empty tenant in delegation credentials");

        // The permission is checked against the caller's own tenant before any snapshot is opened.
        context.requirePermission(Permission.BUCKET_VOLUME_CREATE,
                tenantIdBytes);

        String bucketName = request.getBucketName();
        // Stays null until the loop below either reuses or creates a volume; the loop condition
        // depends on this.
        Volume bucketVolume = null;
        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume existing = snapshot.findBucketVolume(bucketName);
            if (existing != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Bucket '%s' already exists.", bucketName);
            }

            // Metadata for the new volume: a single bucket entry named as requested, and the
            // exclusive flag set so the volume is marked as holding only this bucket.
            DIRDATAMODEL$S3Metadata bucketVolumeData = DIRDATAMODEL$S3Metadata.newBuilder()
                    .addBuckets(DIRDATAMODEL$S3Metadata$Bucket.newBuilder()
                            .setNameBytes(request.getBucketNameBytes()))
                    .setExclusiveVolumeBucket(true)
                    .build();

            String baseName = S3_BUCKET_PREFIX + bucketName;
            String name = baseName;
            int i = 0;
            // Each pass looks up the current candidate name within the caller's tenant. A volume
            // created by this same request id is reused as a retry. A volume with that name but
            // another creator forces the next suffix. A free name leads to creation. For example,
            // if "S3 Bucket logs" and "S3 Bucket logs 1" are taken by other requests, the volume
            // is created as "S3 Bucket logs 2".
            do {
                Volume other = snapshot.findVolumeByName(name, tenantIdBytes.toStringUtf8());
                if (other != null
                        && other.getCreatedByRpcRequestId() == rpc.getRequestId()) {
                    // this is a retried request, reuse the same volume
                    bucketVolume = other;
                } else if (other != null) {
                    // mitigate volume name conflicts by adding index to the name
                    i += 1;
                    // The suffix is always appended to baseName, not to the previous candidate, so
                    // names go "... logs 1", "... logs 2", never "... logs 1 2".
                    name = baseName + " " + i;
                    // Keeps the loop condition true so the renamed candidate is looked up on the
                    // next pass.
                    bucketVolume = null;
                } else {
                    // The snapshot and this RPC's request id are passed to createVolume. The retry
                    // branch above compares a found volume's creating request id with the current
                    // one.
                    bucketVolume = volumeCreator.createVolume(snapshot, tenantIdBytes, name,
                            null, Collections.emptyList(),
                            null, null,
                            rpc.getDelegationCredentials().getUsernameBytes(),
                            bucketVolumeData,
                            rpc.getRequestId());
                }
            } while (bucketVolume == null);
            snapshot.commit();
        }
        // The uuid and replica device ids are read from the volume object after the snapshot has
        // been committed and closed.
        rpc.sendResponse(DIRBUCKETS$CreateBucketVolumeResponse.newBuilder()
                .setVolumeUuid(bucketVolume.getUuid())
                .addAllReplicaSet(bucketVolume.getReplicaDeviceIds())
                .build(), null);
    }

    /**
     * Turns an existing volume into one that hosts only the named bucket. The name must be free,
     * the volume must exist, must not be deleted, must host no buckets and must not be the tenant
     * default. Unlike most handlers here, it declares its checked exception.
     */
    @Override
    public void publishVolume(
            DIRBUCKETS$PublishVolumeRequest request,
            RpcCall rpc) throws ErrorResponseException {

        RpcChecks.checkArgument(!request.getVolumeUuid().isEmpty(),
                "Volume UUID not set.");
        RpcChecks.checkArgument(!request.getBucketName().isEmpty(),
                "Bucket name not set.");

        AccessContext context = rpcAccessControl.resolveAccessScope(rpc);

        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            // As in createBucket, the name is checked against all volumes, not only those of one
            // tenant.
            MutableVolume existing = snapshot.findBucketVolume(request.getBucketName());
            if (existing != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Bucket '%s' already exists.", request.getBucketName());
            }

            // A deleted volume is treated like a missing one, with the same message.
            MutableVolume bucketVolume = snapshot.findMutableVolume(request.getVolumeUuid());
            if (bucketVolume == null || bucketVolume.isDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Target volume does not exist.");
            }

            // For example, a volume already hosting bucket "a" cannot be published as bucket "b",
            // even though "b" is free.
            RpcChecks.checkArgument(bucketVolume.getS3BucketNames().isEmpty(),
                    "The target volume already hosts a bucket and therefore cannot be made bucket "
                            + "exclusive as requested.");
            RpcChecks.checkArgument(!bucketVolume.isDefaultBucketVolume(),
                    "The tenant default bucket volume may not become a volume exclusive "
                            + "bucket.");

            // The permission is checked for the tenant that owns the target volume, and only after
            // the volume has passed the checks above.
            context.requirePermission(Permission.BUCKET_PUBLISH_VOLUME,
                    bucketVolume.getTenantIdBytes());
            bucketVolume.setExclusiveS3Bucket(request.getBucketNameBytes());

            snapshot.commit();
        }
        rpc.sendResponse(DIRBUCKETS$PublishVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Removes a bucket name from whichever volume hosts it, after checking BUCKET_DELETE against
     * that volume's tenant.
     */
    @Override
    public void deleteBucket(DIRBUCKETS$DeleteBucketRequest request, RpcCall rpc) {
        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name not set.");

        AccessContext context = rpcAccessControl.resolveAccessScope(rpc);
        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume bucketVolume = snapshot.findBucketVolume(request.getBucketName());
            RpcChecks.checkNotNull(bucketVolume,
                    "Bucket '%s' not found.", request.getBucketName());
            context.requirePermission(Permission.BUCKET_DELETE, bucketVolume.getTenantIdBytes());

            // The request's name bytes select which bucket entry of the hosting volume is removed.
            bucketVolume.removeS3Bucket(request.getBucketNameBytes());
            snapshot.commit();
        }
        rpc.sendResponse(DIRBUCKETS$DeleteBucketResponse.getDefaultInstance(), null);
    }

    /**
     * Strips every bucket name from the given volume and returns the removed names.
     * BUCKET_UNPUBLISH_VOLUME is checked against the volume's tenant, and a volume without buckets
     * gets ENTITY_NOT_FOUND.
     */
    @Override
    @SneakyThrows
    public void unpublishVolume(
            DIRBUCKETS$UnpublishVolumeRequest request,
            RpcCall rpc) {

        RpcChecks.checkArgument(!request.getVolumeUuidBytes().isEmpty(),
                "Volume UUID not set.");
        AccessContext context = rpcAccessControl.resolveAccessScope(rpc);

        DIRBUCKETS$UnpublishVolumeResponse response;
        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume vol = snapshot.findMutableVolume(request.getVolumeUuid());
            RpcChecks.checkNotNull(vol,
                    "Target volume does not exist.");

            context.requirePermission(Permission.BUCKET_UNPUBLISH_VOLUME,
                    vol.getTenantIdBytes());

            // This check comes after the permission check, so a caller without permission gets the
            // permission error rather than learning that the volume has no buckets.
            if (vol.getS3BucketNames().isEmpty()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Bucket not found.");
            }

            DIRBUCKETS$UnpublishVolumeResponse$Builder builder =
                    DIRBUCKETS$UnpublishVolumeResponse.newBuilder();
            // The names are copied into the response as they are cleared and before commit. A
            // volume hosting "a" and "b" therefore yields a reply listing "a" and "b" and is left
            // with none.
            for (ByteString bucketName : vol.getAndClearS3BucketNames()) {
                builder.addBucketNameBytes(bucketName);
            }
            response = builder.build();
            snapshot.commit();
        }
        rpc.sendResponse(response, null);
    }

    /**
     * Marks a volume as its tenant's default bucket volume, the target used by createBucket. The
     * tenant may have no default yet, and the volume must belong to that tenant and must not be
     * bucket-exclusive.
     */
    @Override
    @SneakyThrows
    public void setUserDefaultVolume(
            DIRBUCKETS$SetUserDefaultVolumeRequest request,
            RpcCall rpc) {

        RpcChecks.checkArgument(!request.getVolumeUuidBytes().isEmpty(),
                "Volume UUID not set.");

        AccessContext context = rpcAccessControl.resolveAccessScope(rpc);
        ByteString tenantBytes;
        // An empty tenant in the request falls back to the caller's own tenant, which must then be
        // non-empty. An explicit tenant is used as given, and the permission below is checked
        // against it.
        if (request.getTenantIdBytes().isEmpty()) {
            tenantBytes = context.getTenantBytes();
            RpcChecks.checkArgument(!tenantBytes.isEmpty(),
                    "Empty tenant in delegation credentials");
        } else {
            tenantBytes = request.getTenantIdBytes();
        }
        context.requirePermission(Permission.BUCKET_SET_DEFAULT_VOLUME, tenantBytes);

        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume existingDefault = snapshot.findTenantDefaultVolume(
                    tenantBytes.toStringUtf8());
            // Only one default per tenant: an existing default is never replaced here, and the
            // error names its uuid.
            if (existingDefault != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "There is already a user default volume %s",
                        existingDefault.getUuid());
            }
            MutableVolume vol = snapshot.findMutableVolume(request.getVolumeUuid());
            // A volume of another tenant is reported as not found, just like a missing or deleted
            // one.
            if (vol == null || vol.isDeleted() || !vol.getTenantId().equals(tenantBytes.toStringUtf8())) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Volume not found.");
            }

            // Keeps the two roles apart: publishVolume rejects the tenant default, and this line
            // rejects exclusive volumes.
            RpcChecks.checkArgument(!vol.isExclusiveBucketVolume(),
                    "Volume exclusive buckets may not become user default buckets.");
            vol.setTenantDefaultBucket();
            snapshot.commit();
        }

        rpc.sendResponse(DIRBUCKETS$SetUserDefaultVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Lists buckets in the caller's tenant, checking BUCKET_LIST for it. An empty volume uuid
     * lists all the tenant's volumes; a given uuid restricts the listing to that one volume.
     */
    @Override
    @SneakyThrows
    public void listBuckets(
            DIRBUCKETS$ListBucketRequest request,
            RpcCall rpc) {

        AccessContext context = rpcAccessControl.resolveAccessScope(rpc);

        ByteString tenantIdBytes = context.getTenantBytes();

        context.requirePermission(Permission.BUCKET_LIST, tenantIdBytes);

        DIRBUCKETS$ListBucketResponse$Builder responseBuilder =
                DIRBUCKETS$ListBucketResponse.newBuilder();

        // BucketListVisitor receives the shared response builder and adds to it as volumes of the
        // tenant are visited.
        if (request.getVolumeUuidBytes().isEmpty()) {
            volumeStore.visitVolumes(tenantIdBytes.toStringUtf8(),
                    new BucketListVisitor(this, responseBuilder));
        } else { // requested restriction to a single volume
            DIRDATAMODEL$FilesystemVolume vol = volumeStore.getVolume(request.getVolumeUuid());
            // A missing or deleted volume fails the whole call, unlike a volume of another tenant,
            // which below yields an empty list.
            if (vol == null || vol.getDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Volume '%s' not found.", request.getVolumeUuid());
            }
            if (vol.getTenantIdBytes().equals(tenantIdBytes)) {
                // Each bucket entry becomes one response item carrying the requested uuid and the
                // volume-wide exclusive flag.
                for (DIRDATAMODEL$S3Metadata$Bucket bucket : vol.getS3Metadata().getBucketsList()) {
                    responseBuilder.addBuckets(DIRBUCKETS$Bucket.newBuilder()
                            .setBucketNameBytes(bucket.getNameBytes())
                            .setVolumeUuidBytes(request.getVolumeUuidBytes())
                            .setExclusiveVolumeBucket(vol.getS3Metadata().getExclusiveVolumeBucket()));
                }
            }
            // ELSE: if the volume is not owned by the calling tenant we still return OK with an
            // empty list
        }

        rpc.sendResponse(responseBuilder.build(), null);
    }

    /**
     * Replaces a bucket's CORS rules and records an audit event in the same commit. Every rule is
     * validated before the snapshot is opened.
     */
    @Override
    public void updateBucketCorsConfiguration(
            DIRBUCKETS$UpdateBucketCorsConfigurationRequest request,
            RpcCall rpc) {
        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name not set.");
        // hasCorsConfiguration tells an absent message apart from one with no rules; only the
        // absent case is rejected here.
        RpcChecks.checkArgument(request.hasCorsConfiguration(),
                "Invalid update bucket cors request. Missing Cors configuration.");
        // A rule with origin "*" but no methods is rejected. An empty rule list skips this loop
        // entirely and stores an empty configuration.
        for (DIRBUCKETS$CORSRule rule : request.getCorsConfiguration().getCorsRuleList()) {
            RpcChecks.checkArgument(rule.getAllowedMethodCount() > 0 &&
                            !rule.getAllowedOrigin().isEmpty(),
                    "CORS rule must at least contain an allowed origin and an allowed method.");
        }

        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume bucketVolume = snapshot.findBucketVolume(request.getBucketName());
            RpcChecks.checkNotNull(bucketVolume,
                    "Bucket '%s' not found.", request.getBucketName());

            // The API rules are copied field by field into the stored form before being set on the
            // bucket entry.
            bucketVolume.setBucketCorsConfiguration(request.getBucketNameBytes(),
                    toStoredCorsConfiguration(request.getCorsConfiguration()));
            // The audit event is added to the snapshot before commit, so it is written together
            // with the change. Scope resolution happens here only to get the user name for the
            // event.
            snapshot.addAuditEvent(
                    rpcAccessControl.resolveAccessScope(rpc).getUserNameBytes(),
                    String.format(CORS_UPDATED_MESSAGE, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME,
                    bucketVolume.getUuid(),
                    null);
            snapshot.commit();
        }

        rpc.sendResponse(DIRBUCKETS$UpdateBucketCorsConfigurationResponse.getDefaultInstance(), null);
    }

    /**
     * Removes a bucket's CORS configuration and records an audit event, both in one commit; only a
     * blank name or an unknown bucket is rejected.
     */
    @Override
    public void deleteBucketCorsConfiguration(
            DIRBUCKETS$DeleteBucketCorsConfigurationRequest request,
            RpcCall rpc) {
        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name not set.");

        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume bucketVolume = snapshot.findBucketVolume(request.getBucketName());
            RpcChecks.checkNotNull(bucketVolume,
                    "Bucket '%s' not found.", request.getBucketName());

            // The request's name bytes select which bucket entry on the hosting volume loses its
            // CORS settings.
            bucketVolume.clearBucketCorsConfiguration(request.getBucketNameBytes());
            snapshot.addAuditEvent(
                    rpcAccessControl.resolveAccessScope(rpc).getUserNameBytes(),
                    String.format(CORS_DELETED_MESSAGE, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME,
                    bucketVolume.getUuid(),
                    null);
            snapshot.commit();
        }
        rpc.sendResponse(DIRBUCKETS$DeleteBucketCorsConfigurationResponse.getDefaultInstance(), null);
    }

    /**
     * Sets a bucket's static website configuration and records an audit event in the same commit.
     */
    @Override
    public void updateBucketWebsiteConfiguration(
            DIRBUCKETS$UpdateBucketWebsiteConfigurationRequest request,
            RpcCall rpc) {
        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name not set.");
        // An absent configuration reads as the protobuf default instance with zero hostnames, so
        // it fails this same check.
        RpcChecks.checkArgument(request.getWebsiteConfiguration().getHostnameCount() != 0,
                "Requires at least one hostname to publish bucket as static website.");
        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume bucketVolume = snapshot.findBucketVolume(request.getBucketName());
            RpcChecks.checkNotNull(bucketVolume,
                    "Bucket '%s' not found.", request.getBucketName());

            // toStoredWebsiteConfiguration fills in "index.html" when the request names no index
            // page.
            bucketVolume.setBucketWebsiteConfiguration(request.getBucketNameBytes(),
                    toStoredWebsiteConfiguration(request.getWebsiteConfiguration()));
            snapshot.addAuditEvent(
                    rpcAccessControl.resolveAccessScope(rpc).getUserNameBytes(),
                    String.format(WEBSITE_UPDATED_MESSAGE, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME,
                    bucketVolume.getUuid(),
                    null);
            snapshot.commit();
        }
        rpc.sendResponse(DIRBUCKETS$UpdateBucketWebsiteConfigurationResponse.getDefaultInstance(), null);
    }

    /**
     * Removes a bucket's website configuration and records an audit event, both in one commit.
     */
    @Override
    public void deleteBucketWebsiteConfiguration(
            DIRBUCKETS$DeleteBucketWebsiteConfigurationRequest request, RpcCall rpc) {
        RpcChecks.checkArgument(!request.getBucketNameBytes().isEmpty(),
                "Bucket name not set.");
        try (DatabaseTransaction snapshot = SystemStateProvider.getSnapshot()) {
            MutableVolume bucketVolume = snapshot.findBucketVolume(request.getBucketName());
            RpcChecks.checkNotNull(bucketVolume,
                    "Bucket '%s' not found.", request.getBucketName());

            // The request's name bytes select which bucket entry on the hosting volume loses its
            // website settings.
            bucketVolume.clearBucketWebsiteConfiguration(request.getBucketNameBytes());
            snapshot.addAuditEvent(
                    rpcAccessControl.resolveAccessScope(rpc).getUserNameBytes(),
                    String.format(WEBSITE_DELETED_MESSAGE, request.getBucketName()),
                    DIRDATAMODEL$AuditEvent$SubjectType.VOLUME,
                    bucketVolume.getUuid(),
                    null);
            snapshot.commit();
        }
        rpc.sendResponse(DIRBUCKETS$DeleteBucketWebsiteConfigurationResponse.getDefaultInstance(), null);
    }


    /**
     * Package-visible linear scan that compares decoded String names and returns the first
     * matching position, or -1. For example, buckets ["a", "b"] give 1 for "b" and -1 for "c".
     */
    static int findBucketIndex(DIRDATAMODEL$S3Metadata metadata, String bucketName) {
        for (int i = 0; i < metadata.getBucketsCount(); i++) {
            DIRDATAMODEL$S3Metadata$Bucket bucket = metadata.getBuckets(i);
            if (bucket.getName().equals(bucketName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the hostnames and uses the request's index page only if the field is set. For
     * example, a request with hostnames but no index page is stored with "index.html".
     */
    private static DIRDATAMODEL$WebsiteConfiguration toStoredWebsiteConfiguration(
            DIRBUCKETS$WebsiteConfiguration websiteConfiguration) {
        return DIRDATAMODEL$WebsiteConfiguration.newBuilder()
                .addAllHostname(websiteConfiguration.getHostnameList())
                .setIndexPageNameBytes(websiteConfiguration.hasIndexPageName() ?
                        websiteConfiguration.getIndexPageNameBytes() : DEFAULT_INDEX_PAGE)
                .build();
    }

    /**
     * Builds the stored form by copying each rule field by field in the same order, including its
     * max age. No validation happens here; the update handler checks the rules first.
     */
    private static DIRDATAMODEL$CORSConfiguration toStoredCorsConfiguration(
            DIRBUCKETS$CORSConfiguration corsConfiguration) {
        DIRDATAMODEL$CORSConfiguration$Builder storedCorsConfig =
                DIRDATAMODEL$CORSConfiguration.newBuilder();
        for (DIRBUCKETS$CORSRule corsRule : corsConfiguration.getCorsRuleList()) {
            storedCorsConfig.addCorsRule(DIRDATAMODEL$CORSRule.newBuilder()
                    .setAllowedOrigin(corsRule.getAllowedOrigin())
                    .addAllAllowedMethod(corsRule.getAllowedMethodList())
                    .setMaxAgeSeconds(corsRule.getMaxAgeSeconds())
                    .addAllExposeHeader(corsRule.getExposeHeaderList())
                    .addAllAllowedHeader(corsRule.getAllowedHeaderList()));
        }
        return storedCorsConfig.build();
    }

    /**
     * Inverse of toStoredCorsConfiguration. A bucket that never had CORS set reads as a default
     * stored config and resolves with zero rules.
     */
    private static DIRBUCKETS$CORSConfiguration toApiCorsConfiguration(
            DIRDATAMODEL$CORSConfiguration corsConfiguration) {
        DIRBUCKETS$CORSConfiguration$Builder apiCorsConfig =
                DIRBUCKETS$CORSConfiguration.newBuilder();
        for (DIRDATAMODEL$CORSRule corsRule : corsConfiguration.getCorsRuleList()) {
            apiCorsConfig.addCorsRule(DIRBUCKETS$CORSRule.newBuilder()
                    .setAllowedOrigin(corsRule.getAllowedOrigin())
                    .addAllAllowedMethod(corsRule.getAllowedMethodList())
                    .setMaxAgeSeconds(corsRule.getMaxAgeSeconds())
                    .addAllExposeHeader(corsRule.getExposeHeaderList())
                    .addAllAllowedHeader(corsRule.getAllowedHeaderList()));
        }
        return apiCorsConfig.build();
    }

    /**
     * Copies the hostnames and index page name unchanged. No default is filled here, so a bucket
     * that never had a website configuration resolves with no hostnames and an empty index name.
     */
    private static DIRBUCKETS$WebsiteConfiguration toApiWebsiteConfiguration(
            DIRDATAMODEL$WebsiteConfiguration websiteConfiguration) {
        return DIRBUCKETS$WebsiteConfiguration.newBuilder()
                .addAllHostname(websiteConfiguration.getHostnameList())
                .setIndexPageName(websiteConfiguration.getIndexPageName())
                .build();
    }
}
