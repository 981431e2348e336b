/*
 * Serves S3 object requests on a bucket's file system: metadata and ACL reads and writes, ranged
 * downloads, copies, merges, deletes, listings, and uploads handed to the ObjectUploader given at
 * construction. Reads, ACL changes, copies and merges look the key up through a
 * CpuTopologyProvider for the bucket. Methods that answer directly build headers from the request
 * id, host id and bucket name and return a Response2 carrying the latency timer started on entry.
 * Their catch blocks record that timer under the operation's name and turn file system failures
 * into S3Exception codes. When both limits are set, downloads and uploads must first take their
 * byte count from one of two AtomicLong budgets shared by all requests on this instance, and get
 * SlowDown when too little is left. Uploads answer asynchronously through UploadCallback2.
 */
package com.peldavik.s3.upload;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.MetadataMapper;
import com.peldavik.s3.acl.ObjectType;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AccessChecker;
import com.peldavik.s3.backend.filesystem.ObjectListingIterator;
import com.peldavik.s3.backend.filesystem.ObjectVersionIterator;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.request2.AclResponses;
import com.peldavik.s3.request2.BucketRequest;
import com.peldavik.s3.request2.ByteRange;
import com.peldavik.s3.request2.DeleteError;
import com.peldavik.s3.request2.DeleteObjectRequest;
import com.peldavik.s3.request2.ErrorXml;
import com.peldavik.s3.request2.GetObjectRequest;
import com.peldavik.s3.request2.HeadObjectRequest;
import com.peldavik.s3.request2.ObjectIdentifier;
import com.peldavik.s3.request2.ObjectResponses;
import com.peldavik.s3.request2.Permission;
import com.peldavik.s3.request2.PostObjectRequest;
import com.peldavik.s3.request2.PutRequest;
import com.peldavik.s3.request2.Response2;
import com.peldavik.s3.request2.ResponseBuilder;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.XmlMessages;
import com.peldavik.s3.request2.XmlResponses;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class ObjectService {
    /**
     * Gauge of remaining in-flight bytes, with one counter per OperationType label; the
     * constructor sets each counter to its configured limit and admitted requests move it down by
     * the bytes they take.
     */
    private static final Metric2 inFlightBudgetGauge = new Metric2(
        "/s3/object/in_flight_budget_remaining", Metrics$MetricDescription$Unit.BYTES,
        "Number of bytes in object size for up or download requests to admit before answering " +
        "with 503 slow down until other pending requests finish and free bandwidth.");

    /**
     * Single latency metric shared by every operation here; the operation name given to record or
     * to Response2, such as STAT, DOWNLOAD or UPLOAD, separates them.
     */
    private static final LatencyMetric latencyTimer =
        new LatencyMetric("/s3/object/latency", "Total latency of object requests",
            LatencyMetric.DEFAULT_BUCKETS);

    // Object size buckets in bytes.
    private static final long[] sizeBuckets =
        { 0, 4 << 10, 32 << 10, 64 << 10, 128 << 10, 1 << 20, 10 << 20, 100 << 20, 1 << 30 };
    /**
     * Counts transfers by size: getObject records the ranged length it sends and uploadBody the
     * request's content length, each under its OperationType label; the bucket bounds run from 0
     * to 1 << 30 bytes (1 GiB), computed as int shifts and widened to long.
     */
    private static final Histogram sizeCounter = new Histogram(
        "/s3/object/size", "Total number of object put and get operations by size buckets",
        sizeBuckets, Metrics$MetricDescription$Unit.BYTES);

    /**
     * True only when both limits are positive; if either is zero or negative, no budget is checked
     * for uploads or downloads, though the gauges are still set to the configured values.
     */
    private final boolean budgetEnabled;
    /**
     * Bytes still admissible for downloads and uploads; shared by all concurrent requests on this
     * service and lowered only through tryConsumeBudget's compare-and-set, so a request is
     * admitted only if its whole size fits.
     */
    private final AtomicLong downloadBudget;
    private final AtomicLong uploadBudget;
    /**
     * Gauge counters mirroring the two budgets: they get add(-size) when a request is admitted and
     * are handed, with the budget, to releaseOnCompletion.
     */
    private final Counter2 downloadBudgetMetric;
    private final Counter2 uploadBudgetMetric;

    private final ObjectUploader store;

    /**
     * Reads both limits once for the on/off decision and again to seed the budgets and gauges; a
     * non-positive limit still seeds its budget, which is then not consulted.
     */
    public ObjectService(ObjectUploader store) {
        this.store = store;
        budgetEnabled = S3Limits.maxDownloadBytesInFlight.get() > 0 &&
                        S3Limits.maxUploadBytesInFlight.get() > 0;
        downloadBudget = new AtomicLong(S3Limits.maxDownloadBytesInFlight.get());
        uploadBudget = new AtomicLong(S3Limits.maxUploadBytesInFlight.get());

        downloadBudgetMetric = inFlightBudgetGauge.forLabel(OperationType.DOWNLOAD.toString());
        downloadBudgetMetric.set(S3Limits.maxDownloadBytesInFlight.get());
        uploadBudgetMetric = inFlightBudgetGauge.forLabel(OperationType.UPLOAD.toString());
        uploadBudgetMetric.set(S3Limits.maxUploadBytesInFlight.get());
    }

    public Response2 headObject(Bucket lister, HeadObjectRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            CpuTopologyProvider parent = new CpuTopologyProvider(lister.getFileSystem(),
                r.getObject().getBucket().getName(), true);

            StoredObject info = parent.lookup(r.getObject().getName(), false);
            // A missing key is answered with AccessDenied for anonymous principals and NoSuchKey
            // for everyone else; the other lookups below follow the same rule.
            if (info == null) {
                if (r.getRequest().getPrincipal().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                } else {
                    throw new S3Exception(S3ErrorCode.NoSuchKey);
                }
            } else {
                Map<String, String> headers = lister.getHeaderFactory().createHeaders(
                    r.getAuthContext().getRequestId(), r.getAuthContext().getHostId(),
                    r.getAuthContext().getPath().hasBucketName(), r.getAuthContext().getPath().getBucketName());

                // Headers only: null stands where getObject passes the file body, and the timer
                // travels in the response, so only the error path below records STAT latency.
                return ResponseBuilder.buildObjectResponse(headers, r, info, null, latency);
            }
        } catch (S3Exception ex) {
            latency.record(S3Operation.STAT.toString());
            throw ex;
        }
    }

    /**
     * Replaces an object's ACL with the one in the request, writing it only when it differs from
     * the stored permissions.
     */
    public Response2 setObjectAcl(Bucket lister, PutRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            CpuTopologyProvider parent = new CpuTopologyProvider(lister.getFileSystem(),
                r.getTarget().getBucket().getName(), true);

            // As for a new object, the owner keeps full control unless the request grants it.
            if (!r.getTarget().getPermissions().hasGrant(Permission.FULL_CONTROL)) {
                r.getTarget().getPermissions().addGrant(Permission.FULL_CONTROL,
                    new Grantee(GranteeType.ID, lister.getFileSystem().getPath()));
            }
            // The lookup comes after the owner grant is added, so the comparison below includes
            // that grant; a request that only restates the stored ACL writes nothing and still
            // gets the success reply.
            StoredObject info = parent.lookup(r.getTarget().getName(), true);
            if (info == null) {
                if (r.getRequest().getPrincipal().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                } else {
                    throw new S3Exception(S3ErrorCode.NoSuchKey);
                }
            } else if (!r.getTarget().getPermissions().equals(info.getPermissions())) {
                String parentPath;
                String objectName;
                if (info.isDirectory()) {
                    parentPath = info.getDisplayName();
                    objectName = info.getName();
                } else {
                    parentPath = info.getName();
                    objectName = info.getParentPath();
                }
                // Writes the request's grants as a REGULAR object's permissions; which names are
                // passed as parent path and object name depends on whether the looked-up entry is
                // a directory.
                ObjectPermissions.setPermissions(lister.getFileSystem(), parentPath, objectName,
                    r.getTarget().getPermissions(), ObjectType.REGULAR);
            }

            Map<String, String> headers = lister.getHeaderFactory().createHeaders(r.getRequest().getRequestId(),
                r.getRequest().getHostId(), r.getContext().hasBucketName(), r.getContext().getBucketName());
            return new Response2(headers, null, latency, S3Operation.SET_ACL.toString());
        } catch (S3Exception ex) {
            latency.record(S3Operation.SET_ACL.toString());
            throw ex;
        }
    }

    public Response2 getObjectAcl(Bucket lister, GetObjectRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            CpuTopologyProvider parent = new CpuTopologyProvider(lister.getFileSystem(),
                r.getObject().getBucket().getName(), true);

            StoredObject info = parent.lookup(r.getObject().getName(), true);
            if (info == null) {
                if (r.getRequest().getPrincipal().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                } else {
                    throw new S3Exception(S3ErrorCode.NoSuchKey);
                }
            }
            Map<String, String> headers = lister.getHeaderFactory().createHeaders(r.getRequest().getRequestId(),
                r.getRequest().getHostId(), r.getContext().hasBucketName(), r.getContext().getBucketName());
            // The ACL XML is built from the looked-up entry, not from the request.
            return AclResponses.buildObjectAclResponse(headers, r, info, latency);
        } catch (S3Exception ex) {
            latency.record(S3Operation.GET_ACL.toString());
            throw ex;
        }
    }

    /**
     * Streams an object or a byte range of it, after running the request preconditions, the range
     * check and the download budget in that order; anything thrown by the first two comes before
     * budget is taken.
     */
    public Response2 getObject(Bucket lister, GetObjectRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            CpuTopologyProvider parent = new CpuTopologyProvider(lister.getFileSystem(),
                r.getObject().getBucket().getName(), true);

            StoredObject info = parent.lookup(r.getObject().getName(), false);
            if (info == null) {
                if (r.getRequest().getPrincipal().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                } else {
                    throw new S3Exception(S3ErrorCode.NoSuchKey);
                }
            }
            r.getPreconditions().checkPreconditions(info);

            ByteRange byteRange = r.getPreconditions().getRange();
            // Only a positive offset is checked, so a read starting at 0 passes even for an empty
            // object; otherwise the offset must fall inside the object, e.g. size 100 allows
            // offsets 1 to 99 and offset 100 gives InvalidRange.
            if (byteRange.getOffset() > 0) {
                if (byteRange.getOffset() >= info.getSize())
                    throw new S3Exception(S3ErrorCode.InvalidRange);
            }
            // This byte count, not the object size, is what the budget charges, the size histogram
            // records and truncateFile reads.
            long length = byteRange.getLength(info.getSize());

            if (budgetEnabled) {
                // The length is taken before any data is read; on success the gauge drops by the
                // same amount and budget, length and gauge go to releaseOnCompletion, and on
                // failure the caller gets SlowDown, which the gauge description ties to a 503.
                if (tryConsumeBudget(length, downloadBudget)) {
                    downloadBudgetMetric.add(-length);
                    r.getRequest().releaseOnCompletion(downloadBudget, length, downloadBudgetMetric);
                } else {
                    throw new S3Exception(S3ErrorCode.SlowDown);
                }
            }

            sizeCounter.record(length, OperationType.DOWNLOAD.toString());
            Map<String, String> headers = lister.getHeaderFactory().createHeaders(
                r.getAuthContext().getRequestId(), r.getAuthContext().getHostId(),
                r.getAuthContext().getPath().hasBucketName(), r.getAuthContext().getPath().getBucketName());
            // The body is the result of truncateFile on the entry's display name with the range's
            // offset and length.
            return ResponseBuilder.buildObjectResponse(headers, r, info,
                lister.getFileSystem().truncateFile(info.getDisplayName(), byteRange.getOffset(), length),
                latency);
        } catch (S3Exception ex) {
            latency.record(S3Operation.DOWNLOAD.toString());
            throw ex;
        } catch (NoSuchFileException ex) {
            // A file that vanishes after the lookup surfaces here as NoSuchKey; every branch
            // records DOWNLOAD latency before rethrowing, since on these paths the timer never
            // reaches a response.
            latency.record(S3Operation.DOWNLOAD.toString());
            throw new S3Exception(S3ErrorCode.NoSuchKey, ex);
        } catch (AccessDeniedException ex) {
            latency.record(S3Operation.DOWNLOAD.toString());
            throw new S3Exception(S3ErrorCode.AccessDenied, ex);
        } catch (DispatcherException ex) {
            latency.record(S3Operation.DOWNLOAD.toString());
            throw S3Exception.fromDispatcherException(ex);
        } catch (IllegalStateException | IllegalArgumentException | IOException ex) {
            latency.record(S3Operation.DOWNLOAD.toString());
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /*
     * Complete multi-part upload
     */
    public Response2 completeMultipartUpload(Bucket lister, PostObjectRequest r) {
        // Uses the same path as putObject but passes no expected MD5, so uploadBody's digest
        // checks are skipped; the entry comes from the request's object info and the reply from
        // CompleteUploadResponse.
        StoredObject entry = r.getObjectInfo();
        return uploadBody(lister, r.getRequest(), entry,
            null, new CompleteUploadResponse(lister, r, entry));
    }

    public Response2 copyObject(Bucket lister, Bucket destination, PutRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            // The source key is looked up in the lister bucket; the copy lands in the destination
            // bucket as a new entry.
            CpuTopologyProvider parent = new CpuTopologyProvider(lister.getFileSystem(),
                lister.getBucketName(), true);
            StoredObject info = parent.lookup(r.getSourcePath().getObject().getName(), false);
            if (info == null) {
                if (r.getRequest().getPrincipal().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                } else {
                    // Thrown as NoSuchFileException naming the target and caught below, so a
                    // non-anonymous caller gets NoSuchKey.
                    throw new NoSuchFileException(r.getTarget().getName());
                }
            }
            // Both checks go through ErrorXml.requireValid: the source must not exceed
            // maxCopyObjectSize, and a copy may not have both the same bucket and the same path as
            // its source.
            ErrorXml.requireValid(info.getSize() <= S3Limits.maxCopyObjectSize.get());
            ErrorXml.requireValid(!lister.getBucketName().equals(destination.getBucketName()) ||
                !r.getContext().equals(r.getSourcePath()));
            r.getCopySourceInfo().checkPreconditions(info);
            // The new entry combines the source entry with the target's info and policy, and it is
            // what the copy response describes.
            StoredObject newEntry = new StoredObject(info, r.getTarget().getInfo(),
                r.getTargetPolicy());
            ObjectUploader.copyObject(lister, info, destination, newEntry, null);
            return ObjectResponses.createCopyResponse(lister.getHeaderFactory().createHeaders(
                r.getRequest().getRequestId(), r.getRequest().getHostId(),
                r.getContext().hasBucketName(), r.getContext().getBucketName()),
                r, newEntry, latency, S3Operation.COPY.toString(), false);
        } catch (S3Exception ex) {
            latency.record(S3Operation.COPY.toString());
            throw ex;
        } catch (NoSuchFileException ex) {
            latency.record(S3Operation.COPY.toString());
            throw new S3Exception(S3ErrorCode.NoSuchKey, ex);
        } catch (IllegalStateException | IllegalArgumentException ex) {
            latency.record(S3Operation.COPY.toString());
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /**
     * Like copyObject, except when the target path equals the source path: then the object is kept
     * and only its metadata is rewritten.
     */
    public Response2 replaceObject(Bucket lister, Bucket destination, PutRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            CpuTopologyProvider parent = new CpuTopologyProvider(lister.getFileSystem(),
                lister.getBucketName(), true);
            StoredObject info = parent.lookup(r.getSourcePath().getObject().getName(), false);
            if (info == null) {
                if (r.getRequest().getPrincipal().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                } else {
                    throw new NoSuchFileException(r.getTarget().getName());
                }
            }
            r.getCopySourceInfo().checkPreconditions(info);
            StoredObject newEntry;
            // Same path: diffMetadata with false yields the attributes to set on the existing file
            // through the destination's file system, and the response reports the unchanged entry.
            if (r.getContext().equals(r.getSourcePath())) {
                newEntry = info;
                Map<String, String> xattrs = MetadataMapper.diffMetadata(info, r.getTarget(), false);
                destination.getFileSystem().setAttributes(info.getName(), xattrs);
            } else {
                // Different path: a new entry is built for the target, given the source's ETag,
                // and the data is copied to the destination bucket.
                newEntry = new StoredObject(r.getTarget(), r.getContext(),
                    r.getTargetPolicy());
                newEntry.setEtag(info.getEtag());
                ObjectUploader.copyObject(lister, info, destination, newEntry, null);
            }
            return ObjectResponses.createCopyResponse(lister.getHeaderFactory().createHeaders(
                r.getRequest().getRequestId(), r.getRequest().getHostId(),
                r.getContext().hasBucketName(), r.getContext().getBucketName()),
                r, newEntry, latency, S3Operation.REPLACE.toString(), false);
        } catch (AccessDeniedException ex) {
            latency.record(S3Operation.REPLACE.toString());
            throw new S3Exception(S3ErrorCode.AccessDenied, ex);
        } catch (S3Exception ex) {
            latency.record(S3Operation.REPLACE.toString());
            throw ex;
        } catch (NoSuchFileException ex) {
            latency.record(S3Operation.REPLACE.toString());
            throw new S3Exception(S3ErrorCode.NoSuchKey, ex);
        } catch (IllegalStateException | IllegalArgumentException | IOException ex) {
            latency.record(S3Operation.REPLACE.toString());
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /**
     * Updates only the metadata of the source key in place, with no data copy; diffMetadata gets
     * true here where replaceObject passes false, and the response reports the looked-up entry.
     */
    public Response2 mergeObject(Bucket lister, PutRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            CpuTopologyProvider parent = new CpuTopologyProvider(lister.getFileSystem(),
                lister.getBucketName(), true);
            StoredObject info = parent.lookup(r.getSourcePath().getObject().getName(), false);
            if (info == null) {
                if (r.getRequest().getPrincipal().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                } else {
                    throw new S3Exception(S3ErrorCode.NoSuchKey);
                }
            }
            r.getCopySourceInfo().checkPreconditions(info);

            Map<String, String> xattrs = MetadataMapper.diffMetadata(info, r.getTarget(), true);
            lister.getFileSystem().setAttributes(info.getName(), xattrs);
            return ObjectResponses.createCopyResponse(lister.getHeaderFactory().createHeaders(
                r.getRequest().getRequestId(), r.getRequest().getHostId(),
                r.getContext().hasBucketName(), r.getContext().getBucketName()),
                r, info, latency, S3Operation.MERGE.toString(), false);
        } catch (AccessDeniedException ex) {
            latency.record(S3Operation.MERGE.toString());
            throw new S3Exception(S3ErrorCode.AccessDenied, ex);
        } catch (S3Exception ex) {
            latency.record(S3Operation.MERGE.toString());
            throw ex;
        } catch (NoSuchFileException ex) {
            latency.record(S3Operation.MERGE.toString());
            throw new S3Exception(S3ErrorCode.NoSuchKey, ex);
        } catch (IllegalStateException | IllegalArgumentException | IOException ex) {
            latency.record(S3Operation.MERGE.toString());
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /*
     * Upload object via put method
     */
    public Response2 putObject(Bucket lister, PutRequest r) {
        // The request's content MD5 is passed on so uploadBody can check it against the body
        // length.
        StoredObject entry = r.getTarget();
        return uploadBody(lister, r.getRequest(), entry,
            r.getContentMd5(), new PutResponse(lister, r, entry));
    }

    /**
     * SneakyThrows lets S3Exception leave this method and its callers putObject and
     * completeMultipartUpload without a throws clause.
     */
    @SneakyThrows
    private Response2 uploadBody(Bucket lister, AuthContext sink, StoredObject entry,
                            String expectedMd5, Function<LatencyTimer, Response2> responder) {
        // The budget is charged with the entry's declared size before the digest checks, so a
        // request that then fails those checks has already taken and registered its budget;
        // SlowDown is thrown before the timer starts and records no latency.
        if (budgetEnabled) {
            if (tryConsumeBudget(entry.getSize(), uploadBudget)) {
                uploadBudgetMetric.add(-entry.getSize());
                sink.releaseOnCompletion(uploadBudget, entry.getSize(), uploadBudgetMetric);
            } else {
                throw new S3Exception(S3ErrorCode.SlowDown);
            }
        }

        // A digest equal to EMPTY_ETAG fits only an empty body: a positive content length with it
        // gives InvalidDigest.
        if (!Strings.isNullOrEmpty(expectedMd5) &&
            expectedMd5.equals(StoredObject.EMPTY_ETAG) &&
            sink.getContentLength() > 0) {
            throw new S3Exception(S3ErrorCode.InvalidDigest);
        }

        // Any other non-empty digest with a zero content length also gives InvalidDigest; a null
        // or empty digest skips both checks, as completeMultipartUpload always passes.
        if (!Strings.isNullOrEmpty(expectedMd5) &&
            !expectedMd5.equals(StoredObject.EMPTY_ETAG) &&
            sink.getContentLength() == 0) {
            throw new S3Exception(S3ErrorCode.InvalidDigest);
        }

        // The timer starts only after admission and digest checks, so the rejections above are not
        // timed.
        LatencyTimer latency = latencyTimer.start();
        try {
            // Records the request's content length, while the budget above was charged with the
            // entry's size.
            sizeCounter.record(sink.getContentLength(), OperationType.UPLOAD.toString());
            // The callback owns the reply: when the upload ends, UploadCallback2 builds it with
            // the responder and this timer and sends it, or sends the error and records UPLOAD
            // latency.
            store.upload(sink, expectedMd5, lister, entry, null,
                new UploadCallback2(sink, responder, latency));

        } catch (S3Exception ex) {
            latency.record(S3Operation.UPLOAD.toString());
            throw ex;
        }

        // The reply goes out through the callback, so nothing is returned here.
        return null;
    }

    /**
     * Deletes one key and answers 204 with no body; because deleteObjectAndParents returns quietly
     * on a missing file, deleting an absent key also answers 204.
     */
    public Response2 deleteObject(Bucket lister, DeleteObjectRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            deleteObjectAndParents(lister.getFileSystem(), r.getObjectInfo().getName());

            Map<String, String> headers = lister.getHeaderFactory().createHeaders(r.getRequest().getRequestId(),
                r.getRequest().getHostId(), r.getContext().hasBucketName(), r.getContext().getBucketName());
            return new Response2(204, headers, null, latency, S3Operation.DELETE.toString());
        } catch (S3Exception ex) {
            latency.record(S3Operation.DELETE.toString());
            throw ex;
        }
    }

    public Response2 listObjects(Bucket lister, BucketRequest r, boolean listV1) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        CpuTopologyProvider provider = new CpuTopologyProvider(lister.getFileSystem(),
            r.getContext().getBucket().getName(), true);
        try {
            // The DirectoryListingIterator over prefix, marker, delimiter and max keys is handed
            // to the response builder; errors raised while it is walked are caught below.
            return XmlResponses.buildListObjectsResponse(lister.getHeaderFactory().createHeaders(
                r.getRequest().getRequestId(), r.getRequest().getHostId(),
                r.getContext().hasBucketName(), r.getContext().getBucketName()),
                r, new DirectoryListingIterator(lister.getFileSystem(), provider, r.getPrefix(),
                    r.getMarker(), r.getDelimiter(), r.getMaxKeys()),
                listV1, latency);
        } catch (S3Exception ex) {
            latency.record(S3Operation.LIST.toString());
            throw ex;
        } catch (Throwable t) {
            latency.record(S3Operation.LIST.toString());
            // A directory the caller may not read fails the listing as it is built.
            if (t.getCause() instanceof DispatcherException) {
                throw S3Exception.fromDispatcherException((DispatcherException) t.getCause());
            }
            // Any failure not caught above, or whose cause is not a DispatcherException, becomes
            // InternalError.
            throw new S3Exception(S3ErrorCode.InternalError, t);
        }
    }

    /**
     * Lists the versions of the bucket's objects. Buckets keep no older versions, so every object
     * is listed with its one version, "null", unless its version chunk names more.
     */
    public Response2 listObjectVersions(Bucket lister, BucketRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        CpuTopologyProvider provider = new CpuTopologyProvider(lister.getFileSystem(),
            r.getContext().getBucket().getName(), true);
        try {
            // Versions come from an ObjectListingIterator over the same prefix, marker, delimiter
            // and max keys, built with its last flag true; the key marker and upload-id marker
            // also go to ObjectVersionIterator.
            ObjectVersionIterator versions = new ObjectVersionIterator(lister.getFileSystem(), provider,
                new ObjectListingIterator(lister.getFileSystem(), provider, r.getPrefix(), r.getMarker(),
                    r.getDelimiter(), r.getMaxKeys(), true),
                r.getMarker(), r.getUploadIdMarker());
            return XmlResponses.buildListVersionsResponse(lister.getHeaderFactory().createHeaders(
                r.getRequest().getRequestId(), r.getRequest().getHostId(),
                r.getContext().hasBucketName(), r.getContext().getBucketName()),
                r, versions, provider, latency);
        } catch (S3Exception ex) {
            latency.record(S3Operation.LIST.toString());
            throw ex;
        } catch (Throwable t) {
            // Unlike listObjects, dispatcher causes are not mapped here: anything but S3Exception
            // becomes InternalError.
            latency.record(S3Operation.LIST.toString());
            throw new S3Exception(S3ErrorCode.InternalError, t);
        }
    }

    /**
     * Deletes each listed key on its own; an S3Exception on one key is collected as a DeleteError
     * and the loop goes on, and the reply lists both deleted keys and errors.
     */
    public Response2 deleteObjects(Bucket lister, PostObjectRequest r) {
        LatencyTimer latency = latencyTimer.start();
        Collection<ObjectIdentifier> deleted = Lists.newArrayList();
        Collection<DeleteError> errors = Lists.newArrayList();
        for (ObjectIdentifier k : r.getDeleteRequest().getObjects()) {
            try {
                // A key naming a version id is logged and rejected as NotImplemented for that key
                // only.
                if (!Strings.isNullOrEmpty(k.getVersionId())) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: DELETE objects %s with query '%s'",
                        r.getRequest().getPath(), "versionId=" + k.getVersionId());
                    throw new S3Exception(S3ErrorCode.NotImplemented);
                }
                deleteObjectAndParents(lister.getFileSystem(), k.getKey());
                deleted.add(k);
            } catch (S3Exception ex) {
                errors.add(new DeleteError(k, ex.getErrorCode()));
            }
        }
        return XmlMessages.buildDeleteResponse(
            lister.getHeaderFactory().createHeaders(r.getRequest().getRequestId(), r.getRequest().getHostId(),
                r.getContext().hasBucketName(), r.getContext().getBucketName()),
            r, deleted, errors, latency);
    }

    /**
     * Removes an object's file, then clears extended attributes on the paths from joinPath(names,
     * depth) down to joinPath(names, 1).
     */
    private void deleteObjectAndParents(FileSystemClient fs, String key)
            throws S3Exception {
        String[] names = FileSystemClient.splitPath(key);
        // depth starts at the number of path components; a direct removal of key lowers it by one,
        // so the attribute loop starts one component shallower.
        int depth = names.length;
        try {
            try {
                fs.removeFile(key);
                --depth;
            } catch (DispatcherException ex) {
                // Only EPERM leads to the fallback; other dispatcher errors go to the outer
                // handler and become S3 errors through fromDispatcherException.
                if (ex.getPosixError() != RPC$POSIXErrno.POSIX_ERROR_EPERM) {
                    throw ex;
                }
                try {
                    // Fallback: remove the path ObjectUploader derives from the names and the
                    // trailing-separator flag, and if that is missing, the derived data path;
                    // depth is not lowered on this route.
                    fs.removeFile(ObjectUploader.objectKeyPath(names, key.endsWith(File.separator)));
                } catch (NoSuchFileException ne) {
                    fs.removeFile(ObjectUploader.objectDataPath(names));
                }
            }
        } catch (DirectoryNotEmptyException ex) {
            // A directory that still holds entries is reported as InvalidObjectState.
            throw new S3Exception(S3ErrorCode.InvalidObjectState, ex);
        } catch (NoSuchFileException ok) {
            // A missing file at any step counts as already deleted: the method returns without
            // error and skips the attribute cleanup.
            return;
        } catch (AccessDeniedException ex) {
            throw new S3Exception(S3ErrorCode.AccessDenied, ex);
        } catch (DispatcherException ex) {
            throw S3Exception.fromDispatcherException(ex);
        } catch (IllegalStateException | IllegalArgumentException | IOException ex) {
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }

        try {
            // Example: a key split into 3 names and removed directly leaves depth 2, so
            // removeXattrs runs on joinPath(names, 2) and then joinPath(names, 1); failures here
            // never fail the delete.
            for (int i = depth; i > 0; --i) {
                fs.removeXattrs(ObjectUploader.joinPath(names, i).toString());
            }
        } catch (Throwable ignored) {
            // Not critical.
        }
    }

    public Response2 getObjectTags(Bucket lister, GetObjectRequest r) throws S3Exception {
        LatencyTimer latency = latencyTimer.start();
        try {
            // Only the principal is checked, and the tagging reply is built from the request
            // alone; the object is not looked up.
            AccessChecker.check(r.getRequest().getPrincipal());
            return XmlResponses.buildTaggingResponse(lister.getHeaderFactory().createHeaders(
                r.getRequest().getRequestId(), r.getRequest().getHostId(),
                r.getContext().hasBucketName(), r.getContext().getBucketName()), r, latency);
        } catch (S3Exception ex) {
            latency.record(S3Operation.GET_OBJECT_TAGS.toString());
            throw ex;
        }
    }

    // Atomically takes size from the budget; returns false if not enough is left.
    static boolean tryConsumeBudget(long size, AtomicLong tokens) {
        // A zero or negative size is admitted without touching the budget.
        if (size <= 0) {
            return true;
        }

        long tokens2;
        // Retries when another thread changes the budget between get and compareAndSet, so it
        // never goes below zero through here. Example: 100 left and size 60 leaves 40 and returns
        // true; a second size 60 sees 40 < 60 and returns false with the budget unchanged.
        do {
            tokens2 = tokens.get();
            if (tokens2 < size) {
                return false;
            }
        } while (!tokens.compareAndSet(tokens2, tokens2 - size));
        return true;
    }
}
