/*
 * Maps bucket names to BucketClients and keeps them in a Guava cache keyed by name, bounded by
 * LIMIT entries and expiring EXPIRY after each write. On a miss, getClient(String) asks the bucket
 * directory service for the volume, turns the answer into a Bucket record via toBucket, and hands
 * it to createClient. createClient opens the volume (and the bucket's subdirectory unless the
 * bucket is exclusive), stats the root and requires it to be a directory. getClient(Bucket) skips
 * the service call. RPC and POSIX errors are translated into BucketNotFoundException,
 * IllegalArgumentException or AccessDeniedException.
 */
package com.peldavik.client.bucket;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.protobuf.ByteString;
import com.peldavik.client.BucketNotFoundException;
import com.peldavik.client.FileInfo;
import com.peldavik.client.FileSystem;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketRequest;
import com.peldavik.proto.DIRBUCKETS$ResolveBucketResponse;
import com.peldavik.proto.DIRBUCKETS$WebsiteConfiguration;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;

import lombok.SneakyThrows;

import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Caches {@link BucketClient}s with a timeout.
 *
 */
class BucketClientCache {

  /**
   * The default cap is 10,000 entries; past it the cache evicts entries.
   */
  private final static IntegerConstant LIMIT =
          new IntegerConstant("s3.bucketClientCache.limit", 10 * 1000);

  /**
   * The expiry counts from the put, not from the last read, so by default a cached client lives at
   * most one minute even when it is in constant use.
   */
  private final static TimeConstant EXPIRY
          = new TimeConstant("s3.bucketClientCache.expire", 1L, TimeUnit.MINUTES);

  /**
   * FileSystem to create lookups against
   */
  private final FileSystem fileSystem;

  /**
   * Client used to resolve bucket requests
   */
  private final DIRBUCKETSServiceClient client;

  /**
   * Caches the {@link BucketClient}s by bucket name
   */
  private final Cache<String, BucketClient> cache;

  BucketClientCache(final FileSystem fileSystem, final DIRBUCKETSServiceClient client) {
    this.fileSystem = fileSystem;
    this.client = client;

    // Both constants are read once here, so later changes to their configured values do not affect
    // this cache.
    cache = CacheBuilder.newBuilder()
        .expireAfterWrite(EXPIRY.getInMs(), TimeUnit.MILLISECONDS)
        .maximumSize(LIMIT.get())
        .build();
  }

  /**
   * Returns the {@link BucketClient} for the bucket name, resolving and caching it if it is not
   * cached yet.
   */
  @SneakyThrows
  BucketClient getClient(final String bucket) {
    // Null or empty names fail here with IllegalArgumentException, before any timing or lookup.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(bucket), "No bucket specified.");
    final MetricTimer metricTimer = BucketClientFactory.metrics.timer();

    try {
      // The lookup and the put below are separate steps: concurrent misses for one name can each
      // resolve, and the last put wins.
      BucketClient bucketClient = cache.getIfPresent(bucket);
      if (bucketClient == null) {
        final DIRBUCKETS$ResolveBucketRequest request
                = DIRBUCKETS$ResolveBucketRequest.newBuilder().setBucketName(bucket).build();
        final DIRBUCKETS$ResolveBucketResponse response = client.resolveBucket(request);

        // The bucket name bytes come from the request, not the response. The website configuration
        // is always null on this path. The CORS configuration is null when the response carries
        // none.
        bucketClient = createClient(toBucket(
                    request.getBucketNameBytes(), response),
                (response.hasCorsConfiguration()) ? response.getCorsConfiguration() : null, null);
        // The entry is keyed by the requested name.
        cache.put(bucket, bucketClient);
      }
      return bucketClient;
    } catch (PBRPCException e) {
      // Only ENTITY_NOT_FOUND and INVALID_ARGUMENTS are translated; every other RPC error is
      // rethrown as is, with @SneakyThrows letting checked ones pass undeclared.
      if (e.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND) {
        throw new BucketNotFoundException(bucket);
      } else if (e.getErrorType() == RPC$ErrorType.INVALID_ARGUMENTS) {
        throw new IllegalArgumentException(e.getMessage());
      }
      throw e;
    } finally {
      // Stopping in finally records hits, misses and failures under RESOLVE; on a miss the time
      // includes createClient.
      metricTimer.stop(BucketOperation.RESOLVE.toString());
    }
  }

  /**
   * Returns the {@link BucketClient} for the bucket, creating and caching it if it is not cached
   * yet.
   */
  BucketClient getClient(final DIRBUCKETS$Bucket bucket) {
    Preconditions.checkArgument(bucket != null, "No bucket specified.");
    final String bucketName = bucket.getBucketName();
    BucketClient client = cache.getIfPresent(bucketName);
    // No CORS configuration is passed here, and entries are shared with getClient(String), so
    // whichever path fills a name first decides its CORS rules until expiry.
    if (client == null) {
      client = createClient(bucket, null, null);
      cache.put(bucketName, client);
    }
    return client;
  }

  Iterator<BucketClient> clients() {
    // The values come from a live view of the cache, not a copy.
    return cache.asMap().values().iterator();
  }

  /**
   * Invalidates the cache entry for a specific bucket name
   */
  void invalidate(final String bucket) {
    // The next getClient for this name resolves the bucket again.
    this.cache.invalidate(bucket);
  }

  /**
   * Factory method to create a new {@link BucketClient}
   *
   * @throws BucketNotFoundException Bucket root does not exist or is no directory.
   */
  @SneakyThrows
  private BucketClient createClient(final DIRBUCKETS$Bucket bucket,
                                    final DIRBUCKETS$CORSConfiguration corsConfig,
                                    final DIRBUCKETS$WebsiteConfiguration websiteConfig) {
    Preconditions.checkArgument(bucket != null, "No bucket specified.");
    final MetricTimer mt = BucketClientFactory.metrics.timer();
    try {
      FileSystem volumeClient = fileSystem.getVolume(bucket.getVolumeUuid());
      // Shared-volume buckets live in a subdirectory named after the bucket; exclusive buckets use
      // the volume root itself.
      if (!bucket.getExclusiveVolumeBucket()) {
        volumeClient = volumeClient.resolve(bucket.getBucketName());
      }
      final FileInfo stat = volumeClient
          .lookup(FileSystem.ROOT_REQUEST.toBuilder()
              .setTenantDomain(volumeClient.getTenantDomain())
              .build())
          .stat(null, false, false);
      // A root that exists but is not a directory is reported as a missing bucket, after an error
      // is logged.
      if (!stat.isDirectory()) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "Bucket (%s) root is not a directory in volume %s",
            bucket.getBucketName(), bucket.getVolumeUuid());
        throw new BucketNotFoundException(bucket.getBucketName());
      }
      return new BucketClient(bucket, volumeClient, stat, corsConfig, websiteConfig);
    } catch (NoSuchFileException | NotDirectoryException exception) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Bucket (%s) root does not exist in volume %s",
          bucket.getBucketName(), bucket.getVolumeUuid());
      throw new BucketNotFoundException(bucket.getBucketName());
    } catch (PosixException e) {
      // Only EACCES becomes AccessDeniedException; other POSIX errors propagate unchanged.
      if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EACCES) {
        throw new AccessDeniedException(e.getMessage());
      }
      throw e;
    } finally {
      // Creation time is recorded under CREATE_CLIENT whether or not creation succeeds.
      mt.stop(BucketOperation.CREATE_CLIENT.toString());
    }
  }

  private static final DIRBUCKETS$Bucket toBucket(final ByteString bucketName,
                                                  final DIRBUCKETS$ResolveBucketResponse response) {
    // Only the name, volume UUID and exclusive flag are set; all other Bucket fields keep their
    // defaults.
    return DIRBUCKETS$Bucket.newBuilder()
        .setBucketNameBytes(bucketName)
        .setVolumeUuidBytes(response.getVolumeUuidBytes())
        .setExclusiveVolumeBucket(response.getExclusiveVolumeBucket())
        .build();
  }
}
