/*
 * Serves bucket-level S3 requests through the injected BucketClientFactory and each bucket's
 * FileSystem. It creates, deletes, lists and probes buckets, and reads or changes their
 * versioning, location, CORS rules and ACLs. Every method starts a timer on the shared bucket
 * latency histogram and passes it to the response it builds. Where a method catches a failure, it
 * stops the timer with the operation label and throws an S3Exception with the matching error code.
 * Most methods check the user with UserValidator first, and replies carry CORS headers from the
 * bucket's rules or, when no single bucket applies, from default rules.
 */
package com.peldavik.s3.tempfiles;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.client.BucketNotFoundException;
import com.peldavik.client.FileInfo;
import com.peldavik.client.FileSystem;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.client.bucket.BucketClientFactory;
import com.peldavik.client.bucket.BucketExistsException;
import com.peldavik.client.bucket.CorsRules;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.ServiceException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.HistogramMetric;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.RPC;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.http.CompleteRequest;
import com.peldavik.s3.model.Bucket;
import com.peldavik.s3.model.BucketSettings;
import com.peldavik.s3.model.ObjectPath;
import com.peldavik.s3.model.ObjectType;
import com.peldavik.s3.model.S3Object;
import com.peldavik.s3.protocol.AclPermission;
import com.peldavik.s3.protocol.AclResponse;
import com.peldavik.s3.protocol.BucketQueryResponses;
import com.peldavik.s3.protocol.DeleteBucketRequest;
import com.peldavik.s3.protocol.GetBucketQueryRequest;
import com.peldavik.s3.protocol.GetBucketRequest;
import com.peldavik.s3.protocol.ListBucketsRequest;
import com.peldavik.s3.protocol.ListBucketsResult;
import com.peldavik.s3.protocol.PutBucketRequest;
import com.peldavik.s3.protocol.S3ErrorCode;
import com.peldavik.s3.protocol.S3Exception;
import com.peldavik.s3.protocol.S3Response;
import com.peldavik.s3.util.Grantee;
import com.peldavik.s3.util.GranteeType;
import com.peldavik.s3.util.UserValidator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.NoSuchFileException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

/** Reads, writes and deletes buckets. */
public class BucketHandler {


  /**
   * Configuration switch, off by default; when on, createBucket refuses every request with
   * AccessDenied before its timer starts, so refusals never reach the latency metric.
   */
  static final private BooleanConstant DENY_BUCKET_CREATION
      = new BooleanConstant("peldavik.s3.denyBucketCreation", false);


  static final private HistogramMetric bucketLatencyMetric =
      new HistogramMetric(
          "/s3/bucket/latency",
          "Total latency of bucket requests",
          HistogramMetric.DEFAULT_BUCKETS);


  /**
   * Factory through which buckets are created, opened, listed and checked for emptiness, and their
   * CORS configuration stored or removed.
   */
  private final BucketClientFactory client;



  public BucketHandler(BucketClientFactory client) {
    this.client = client;
  }



  /**
   * Creates the bucket volume with the default settings and then prepares it: ACLs on the root and
   * its parent, then the object and multipart listings.
   */
  public S3Response createBucket(PutBucketRequest request)
      throws S3Exception {

    if ( DENY_BUCKET_CREATION.get() ) {
      throw new S3Exception(S3ErrorCode.AccessDenied);
    }

    MetricTimer latency = bucketLatencyMetric.startTimer();

    try {


      // Validation comes before the bucket is created, so a rejected user leaves nothing behind.
      UserValidator.validate(request.getHttpRequest().getUser());

      BucketClient bucketVolume =
          client.createBucket(
              request.getBucket().getName(),
              request.getHttpRequest().getUser().getUserCredentials(),
              BucketSettings.defaultConfiguration.get());

      FileSystem fileSystem = bucketVolume.getFileSystem();
      // If the request ACL has no FULL_CONTROL grant at all, the volume owner receives one, so the
      // stored ACL always names someone with full control.
      if ( ! request.getAcl().hasGrant(AclPermission.FULL_CONTROL) ) {
        request.getAcl().grant(AclPermission.FULL_CONTROL,
            new Grantee(GranteeType.ID, fileSystem.getOwner()));
      }

      //set ACL on itself as posix acl
      fileSystem.setAcl(null, request.getAcl().toPosixAcl(fileSystem.getOwner(), ObjectType.FOLDER));

      ObjectStoreHelper.setAclOnParent(fileSystem, request.getAcl());
      // The bucket already exists at this point; the catch blocks below only map errors and do not
      // remove it.
      ObjectListing.initialize(fileSystem);
      MultipartUploadListing.initialize(fileSystem);

      // The reply carries the new bucket's CORS headers and no body.
      Map<String,String> headers =
          bucketVolume.getCorsRules().corsHeaders(
              request.getHttpRequest().getRequestHeaders());

      return new S3Response(headers, null, latency, S3Operation.CREATE.toString());
    } catch (S3Exception e) {
      latency.stop(S3Operation.CREATE.toString());
      throw e;
    } catch (BucketExistsException e) {
      latency.stop(S3Operation.CREATE.toString());
      throw new S3Exception(S3ErrorCode.BucketAlreadyExists, e);
    } catch (AccessDeniedException e) {
      latency.stop(S3Operation.CREATE.toString());
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (ServiceException e) {
      latency.stop(S3Operation.CREATE.toString());
      throw S3Exception.from(e);
    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
      latency.stop(S3Operation.CREATE.toString());
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }



  /**
   * Deletes a bucket only when it holds no listed content. ObjectListFilter hides internal upload
   * entries and snapshot directories from the emptiness check, so a bucket holding only those
   * counts as empty. Those internal trees are then removed before the root, and the reply is 204
   * with no body.
   */
  public S3Response deleteBucket(GetBucketRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();
    try {

      UserValidator.validate(request.getHttpRequest().getUser());
      // The same credentials serve the emptiness check and the open below.
      final RPC.UserCredentials credentials = request.getHttpRequest().getUser().getUserCredentials();
      if (!client.isBucketEmpty(request.getBucket().getName(),
          credentials,
          ObjectListFilter.INSTANCE, 6)) {
        // Thrown here so the shared catch below maps it to BucketNotEmpty.
        throw new DirectoryNotEmptyException(request.getBucket().getName());
      }

      BucketClient bucketVolume =
          client.openBucket(request.getBucket().getName(), credentials);

      try {
        // Remove the leftovers of multipart uploads before the bucket
        // root directory itself.
        deleteRecursively(bucketVolume.getFileSystem(), ".peldavik.s3.multipart");
        // Both internal trees are attempted; deleteRecursively treats a missing tree as done.
        deleteRecursively(bucketVolume.getFileSystem(), ".peldavik_s3_upload");

        // When isWholeVolume is true the root directory is left in place; only otherwise is it
        // removed.
        if ( ! bucketVolume.isWholeVolume() ) {
          bucketVolume.getFileSystem().removeDirectory(null);
        }
      } catch (NoSuchFileException e) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
            "Root directory of bucket %s is already missing.", request.getBucket().getName());
      }

      Map<String, String> htmlHeaders =
          bucketVolume.getCorsRules().requestHeaders(
              request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());

      return new S3Response(204, htmlHeaders, null, latency, S3Operation.DELETE.toString());
    } catch (S3Exception e) {
      latency.stop(S3Operation.DELETE.toString());
      throw e;
    } catch (AccessDeniedException e) {
      latency.stop(S3Operation.DELETE.toString());
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (DirectoryNotEmptyException e) {
      latency.stop(S3Operation.DELETE.toString());
      throw new S3Exception(S3ErrorCode.BucketNotEmpty, e);
    } catch (BucketNotFoundException | NoSuchFileException e) {
      latency.stop(S3Operation.DELETE.toString());
      throw new S3Exception(S3ErrorCode.NoSuchBucket, e);
    } catch (IllegalStateException | IllegalArgumentException | IOException e) {
      latency.stop(S3Operation.DELETE.toString());
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }

  /**
   * Removes a directory tree depth first: files are deleted, subdirectories recursed into, and the
   * directory itself removed last, since it must then be empty. The assertion, active only when
   * assertions are enabled, confines it to the two internal upload trees. A tree that is already
   * missing counts as done.
   */
  @SneakyThrows
  private void deleteRecursively(FileSystem bucketVolume, String path) {

    assert (!Strings.isNullOrEmpty(path)
        && (path.startsWith(".peldavik.s3.multipart")
            || path.startsWith(".peldavik_s3_upload")));

    try {
      Iterator<FileInfo> children =
          bucketVolume.listDirectory(path, null, null, 0, false, false);
      while (children.hasNext()) {
        FileInfo child = children.next();
        if (child.isDirectory()) {
          deleteRecursively(bucketVolume, child.getPath());
        } else {
          bucketVolume.deleteFile(child.getPath());
        }
      }
      bucketVolume.removeDirectory(path);
    } catch (NoSuchFileException | NoSuchElementException e) {
      // If the directory does not exist, we are done!
    } catch (DirectoryNotEmptyException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Recursive file tree removal failed because concurrent modification detected.");
      throw new ConcurrentModificationException("Recursive file tree removal failed.");
    } catch (RuntimeException e) {
      if (e.getCause() instanceof NoSuchFileException) {
        return;
      }
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw e;
    }
  }



  /**
   * Builds no body; the reply is only the bucket's CORS headers for this request.
   */
  public S3Response headBucket(
      BucketClient bucketClient,
      GetBucketRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();

    UserValidator.validate(request.getHttpRequest().getUser());

    Map<String, String> meta =
        bucketClient.getCorsRules().requestHeaders(
            request.getHttpRequest().getHttpMethod(),
            request.getHttpRequest().getRequestHeaders(),
            request.getResource().hasBucketName(),
            request.getResource().getObjectKey());

    return new S3Response(meta, null, latency, S3Operation.EXISTS.toString());
  }



  /**
   * Lists the buckets reachable with the user's credentials, keeping only those whose root owner
   * equals the user's account and attaching owner and creation time. A problem with one bucket is
   * logged and that bucket skipped, so it never fails the whole listing. SneakyThrows lets checked
   * exceptions not caught below leave the method without a throws clause.
   */
  @SneakyThrows
  public S3Response listBuckets(ListBucketsRequest request) {


    MetricTimer latency = bucketLatencyMetric.startTimer();

    try {

      UserValidator.validate(request.getHttpRequest().getUser());

      List<BucketClient> volumes =
          client.listBuckets(request.getHttpRequest().getUser().getUserCredentials());
      List<Bucket> bucketList = Lists.newArrayList();
      for (BucketClient v : volumes) {
        // Starts as a bare bucket named after the volume; owner and time are filled in only if the
        // checks below pass.
        Bucket bucket = new ObjectPath(v.getBucketName(), null, null).toBucket();
        try {
          String owner = v.getFileSystem().getOwner();
          FileInfo rootInfo = v.getFileSystem().getFileInfo(null, false, false);
          // Checked only when assertions are enabled.
          assert (rootInfo.hasMetadata());
          //skip buckets whose root folder does not belong to the account
          if (!owner.equals(request.getHttpRequest().getUser().getAccountId())) {
            continue;
          }
          // The root timestamp is treated as seconds; casting to long before multiplying computes
          // the milliseconds in long, so 1500 becomes 1500000.
          bucket = bucket.withOwner(owner, ((long)rootInfo.getTimestamp())*1000L);
        } catch (AccessDeniedException|
            FileNotFoundException e) {
          Logging.logMessage(Logging.LEVEL_INFO, this,
              "Bucket %s metadata may not be accessed by IAM user %s of account %s",
              v.getBucketName(), request.getHttpRequest().getUser().getUserName(),
              request.getHttpRequest().getUser().getAccountId());
          continue;
        } catch (Throwable t) {
          //Exception in metadata computation shouldn't stop the rest of
          //the progress, so catch everything.
          Logging.logError(Logging.LEVEL_ERROR, this,
              "Metadata for bucket " + v.getBucketName() + " could not be determined.", t);
          continue;
        }
        bucketList.add(bucket);
      }

      // No single bucket applies to the listing, so default CORS rules supply the headers.
      Map<String, String> headers = CorsRules.DEFAULT.basicHeaders(request.getHttpRequest().getRequestHeaders());

      return ListBucketsResult.build(headers, request, bucketList, latency);
    } catch (S3Exception e) {
      latency.stop(S3Operation.LIST.toString());
      throw e;
    } catch (AccessDeniedException e) {
      latency.stop(S3Operation.LIST.toString());
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
      latency.stop(S3Operation.LIST.toString());
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }



  /**
   * Validates the user and lets BucketQueryResponses build the versioning body with this bucket's
   * CORS headers.
   */
  public S3Response getVersioning(
      BucketClient bucketClient,
      GetBucketQueryRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();

    try {
      UserValidator.validate(request.getHttpRequest().getUser());

      Map<String,String> headers =
          bucketClient.getCorsRules().requestHeaders(
              request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());
      return BucketQueryResponses.versioning(headers, request, latency);
    } catch (S3Exception e) {
      latency.stop(S3Operation.GET_VERSIONING.toString());
      throw e;
    }
  }



  /**
   * Reads the stored rules through the factory by bucket name, while the response headers come
   * from bucketClient's own rules; the user is not validated here.
   */
  public S3Response getCors(
      BucketClient bucketClient,
      GetBucketQueryRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();
    try {
      CorsRules rules =
          client.getCors(request.getResource().getBucket().getName());
      Map<String,String> headers =
          bucketClient.getCorsRules().requestHeaders(
              request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());
      return BucketQueryResponses.cors(request, rules, headers, latency);
    } catch (PBRPCException e) {
      latency.stop(S3Operation.GET_CORS.toString());
      throw new S3Exception(S3ErrorCode.InternalError, e);
    } catch (S3Exception e) {
      latency.stop(S3Operation.GET_CORS.toString());
      throw e;
    }
  }



  /**
   * A null bucketClient is accepted and falls back to the default rules; nothing here throws a
   * checked exception.
   */
  public S3Response corsPreFlight(
      BucketClient bucketClient,
      CompleteRequest request) {

    MetricTimer latency = bucketLatencyMetric.startTimer();

    Map<String,String> headers;
    if (bucketClient == null) {
      headers = CorsRules.DEFAULT.corsHeaders(request.getRequestHeaders());
    } else {
      headers =
          bucketClient.getCorsRules().requestHeaders(
              request.getHttpMethod(),
              request.getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());
    }

    return new S3Response(headers, null, latency, S3Operation.CORS_PRE_FLIGHT.toString());
  }



  /**
   * Looks up the bucket root object through ObjectResolver and builds the ACL response from it;
   * the user is not validated here.
   */
  public S3Response getAcl(
      BucketClient bucketClient,
      GetBucketQueryRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();
    try {
      ObjectResolver resolver =
          new ObjectResolver(
              bucketClient.getFileSystem(),
              request.getResource().getBucket().getName(),
              true);

      S3Object resource = resolver.lookupBucketRoot(true);

      Map<String,String> headers =
          bucketClient.getCorsRules().requestHeaders(
              request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());

      return AclResponse.build(headers, request, resource, latency);
    } catch (S3Exception e) {
      latency.stop(S3Operation.GET_ACL.toString());
      throw e;
    }
  }



  /**
   * Stores the parsed CORS configuration through the factory, using the bucket file system's
   * credentials rather than the request user's.
   */
  public S3Response setCors(
      BucketClient bucketClient,
      PutBucketRequest request) throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();

    try {

      UserValidator.validate(request.getHttpRequest().getUser());

      DIRBUCKETS.CORSConfiguration corsConfiguration =
          request.getCorsConfiguration();

      client.setCors(request.getBucket().getName(),
          corsConfiguration, bucketClient.getFileSystem().getUserCredentials());

      Map<String,String> headers =
          bucketClient.getCorsRules().requestHeaders(
              request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());

      return new S3Response(headers, null, latency, S3Operation.SET_CORS.toString());
    } catch (IOException e) {
      latency.stop(S3Operation.SET_CORS.toString());
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }



  /**
   * Validates the user and lets BucketQueryResponses build the location body with this bucket's
   * CORS headers.
   */
  public S3Response getLocation(
      BucketClient bucketClient,
      GetBucketQueryRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();
    try {

      UserValidator.validate(request.getHttpRequest().getUser());

      Map<String,String> headerParameters =
          bucketClient.getCorsRules().requestHeaders(
              request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());

      return BucketQueryResponses.location(headerParameters, request, latency);
    } catch (S3Exception e) {
      latency.stop(S3Operation.GET_LOCATION.toString());
      throw e;
    }
  }



  /**
   * Computes the reply headers before removing the stored configuration, then deletes it with the
   * bucket file system's credentials.
   */
  public S3Response deleteCors(
      BucketClient bucketClient,
      DeleteBucketRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();

    try {

      UserValidator.validate(request.getHttpRequest().getUser());

      Map<String,String> headerParameters =
          bucketClient.getCorsRules().requestHeaders(
              request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());

      client.deleteCors(
          request.getBucket().getName(),
          bucketClient.getFileSystem().getUserCredentials());
      return new S3Response(headerParameters, null, latency, S3Operation.DELETE_CORS.toString());
    } catch (IOException e) {
      latency.stop(S3Operation.DELETE_CORS.toString());
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }



  /**
   * Applies the request ACL as a POSIX ACL on the bucket root and then on its parent; unlike
   * createBucket it adds no owner grant and does not validate the user.
   */
  public S3Response setAcl(
      BucketClient bucketClient,
      PutBucketRequest request)
      throws S3Exception {

    MetricTimer latency = bucketLatencyMetric.startTimer();

    try {
      FileSystem bucketVolume =
          bucketClient.getFileSystem();

      //set ACL on itself
      bucketVolume.setAcl(null, request.getAcl().toPosixAcl(bucketVolume.getOwner(), ObjectType.FOLDER));
      //set ACL on parent
      ObjectStoreHelper.setAclOnParent(bucketVolume, request.getAcl());

      Map<String, String> htmlHeaders =
          bucketClient.getCorsRules().requestHeaders(request.getHttpRequest().getHttpMethod(),
              request.getHttpRequest().getRequestHeaders(),
              request.getResource().hasBucketName(),
              request.getResource().getObjectKey());

      return new S3Response(htmlHeaders, null, latency, S3Operation.SET_ACL.toString());
    } catch (NoSuchFileException e) {
      // A missing file in either ACL step maps to NoSuchKey.
      latency.stop(S3Operation.SET_ACL.toString());
      throw new S3Exception(S3ErrorCode.NoSuchKey, e);
    } catch (AccessDeniedException e) {
      latency.stop(S3Operation.SET_ACL.toString());
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (ServiceException e) {
      latency.stop(S3Operation.SET_ACL.toString());
      throw S3Exception.from(e);
    } catch (IllegalStateException | IllegalArgumentException | IOException e) {
      latency.stop(S3Operation.SET_ACL.toString());
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }
}
