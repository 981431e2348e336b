/*
 * Holds one bucket's identity and settings (name, exclusive-volume flag, tenant domain, root owner
 * and group, CORS rules, website configuration) together with a FileSystem scoped to that bucket.
 * The public constructor derives these from a bucket record, the scoped file system and the stat
 * of the bucket root. withCredentials copies everything except the file system, which it rebinds
 * to other user credentials. All fields are final and never reassigned.
 */
package com.peldavik.client.bucket;

import com.peldavik.client.FileInfo;
import com.peldavik.client.FileSystem;
import com.peldavik.proto.DIRBUCKETS$Bucket;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS$WebsiteConfiguration;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * Allows access to files in an S3 bucket
 */
public class BucketClient {

  private final String bucketName;
  private final boolean exclusiveVolumeBucket;
  private final String tenantDomain;
  private final String owner;
  private final String group;
  private final FileSystem fileSystem;
  private final CorsRules corsRules;
  private final DIRBUCKETS$WebsiteConfiguration websiteConfiguration;

  /**
   * Constructs a BucketClient instance based on a volume of a file system.
   */
  public BucketClient(final DIRBUCKETS$Bucket bucket, final FileSystem fsClient,
      final FileInfo volumeRootInfo, final DIRBUCKETS$CORSConfiguration corsConfiguration,
      final DIRBUCKETS$WebsiteConfiguration websiteConfiguration) {
    this.bucketName = bucket.getBucketName();
    this.exclusiveVolumeBucket = bucket.getExclusiveVolumeBucket();
    this.tenantDomain = fsClient.getTenantDomain();
    // Owner and group are read from the root FileInfo once, at construction, so later changes on
    // the root do not show up here.
    this.owner = volumeRootInfo.getOwner();
    this.group = volumeRootInfo.getGroup();
    this.fileSystem = fsClient;
    // The CORS configuration is converted once; a null configuration is accepted, as
    // defaultCorsRules relies on.
    this.corsRules = CorsRules.fromConfiguration(corsConfiguration);
    this.websiteConfiguration = websiteConfiguration;
  }

  private BucketClient(final BucketClient bucketClient, RPC$UserCredentials userCredentials) {
    this.bucketName = bucketClient.bucketName;
    this.exclusiveVolumeBucket = bucketClient.exclusiveVolumeBucket;

    this.tenantDomain = bucketClient.tenantDomain;
    this.owner = bucketClient.owner;
    this.group = bucketClient.group;

    this.websiteConfiguration = bucketClient.websiteConfiguration;
    this.corsRules = bucketClient.corsRules;

    // This is the only field that differs from the source; CORS rules and website configuration
    // are shared by reference with it.
    this.fileSystem = bucketClient.fileSystem.withCredentials(userCredentials);
  }

  /**
   * The source instance is left unchanged; each call builds a new one.
   */
  public BucketClient withCredentials(RPC$UserCredentials userCredentials) {
    return new BucketClient(this, userCredentials);
  }

  public String getBucketName() {
    return this.bucketName;
  }

  public boolean isExclusiveVolumeBucket() {
    return this.exclusiveVolumeBucket;
  }

  public String getTenantDomain() {
    return this.tenantDomain;
  }

  public String getGroup() {
    return this.group;
  }

  public String getOwner() {
    return this.owner;
  }

  public FileSystem getFileSystem() {
    return this.fileSystem;
  }

  public CorsRules getCorsRules() {
    return this.corsRules;
  }

  /**
   * Returns the CORS rules for a bucket without explicit CORS configuration.
   */
  public static CorsRules defaultCorsRules() {
    // These are the same rules the public constructor builds when it is given a null CORS
    // configuration.
    return CorsRules.fromConfiguration(null);
  }
}
