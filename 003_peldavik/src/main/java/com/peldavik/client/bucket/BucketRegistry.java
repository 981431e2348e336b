/*
 * Caches buckets by name in a concurrent map, filling entries from the bucket registry service on
 * a miss. getByName resolves a name to its volume uuid, exclusive flag and tenant. getFromProto
 * reuses a cached entry only if its volume uuid matches the record, and otherwise evicts it and
 * resolves again. iterator lists all buckets in one call and passes each record through
 * getFromProto. Cached buckets carry no user, so callers bind one with forUser before
 * getFileSystem.
 */
package com.peldavik.client.bucket;

import com.peldavik.client.FileSystemClient;
import com.peldavik.client.VolumeNotFoundException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.DIRBUCKETS$ListBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketResponse;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The buckets known to this service by name, resolved through the registry on first use. */
class BucketRegistry {
    private final FileSystemClient root;
    private final DIRBUCKETSServiceClient bucketClient;
    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

    BucketRegistry(FileSystemClient root, DIRBUCKETSServiceClient bucketClient) {
        this.root = root;
        this.bucketClient = bucketClient;
    }

    /** The bucket of the given name; VolumeNotFoundException if there is none. */
    @SneakyThrows
    Bucket getByName(String bucketName) {
        Bucket bucket = buckets.get(bucketName);
        if (bucket != null) {
            return bucket;
        }
        DIRBUCKETS$ResolveBucketResponse response;
        try {
            // the calls below raise it without declaring it
            if (false) {
                // Never runs; Java allows catching a checked exception only if the try block can
                // throw it, so this throw makes the catch clause legal.
                throw (PBRPCException) null;
            }
            response = bucketClient.resolveBucket(
                    DIRBUCKETS$ResolveBucketRequest.newBuilder().setBucketName(bucketName).build());
        } catch (PBRPCException e) {
            // ENTITY_NOT_FOUND becomes VolumeNotFoundException and any other RPC error is
            // rethrown; @SneakyThrows lets both leave undeclared.
            if (e.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND) {
                throw new VolumeNotFoundException(bucketName);
            }
            throw e;
        }
        bucket = new Bucket(root, DIRBUCKETS$Bucket.newBuilder().setBucketName(bucketName)
                .setVolumeUuid(response.getVolumeUuid()).setExclusiveVolumeBucket(response.getExclusiveVolumeBucket())
                .build(), response.getTenantId(), null);
        buckets.put(bucketName, bucket);
        return bucket;
    }

    /** The bucket a registry record describes (its tenant is resolved if it is not known yet). */
    Bucket getFromProto(DIRBUCKETS$Bucket record) {
        Bucket known = buckets.get(record.getBucketName());
        if (known != null && known.getVolumeUuid().equals(record.getVolumeUuid())) {
            return known;
        }
        // The record's volume uuid is only compared, not used: a mismatch drops the entry and
        // getByName asks the registry afresh.
        buckets.remove(record.getBucketName());
        return getByName(record.getBucketName());
    }

    /**
     * The next getByName for this name queries the registry again.
     */
    void remove(String bucketName) {
        buckets.remove(bucketName);
    }

    /** All buckets the registry lists. */
    @SneakyThrows
    Iterator<Bucket> iterator() {
        List<Bucket> result = new ArrayList<>();
        for (DIRBUCKETS$Bucket record : bucketClient.listBuckets(DIRBUCKETS$ListBucketRequest.getDefaultInstance())
                .getBucketsList()) {
            result.add(getFromProto(record));
        }
        return result.iterator();
    }
}
