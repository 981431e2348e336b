/*
 * Interprets a POST on a bucket as either a batch delete or a form upload, chosen by whether the
 * delete subresource is present. A batch delete parses its XML body into a DeleteRequest; a form
 * upload builds the StoredObject to write from the request's fields and fixes the success status
 * the reply will use. Fields of the other mode stay null or zero, and the getters assert the mode.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AuthContext;

import java.io.IOException;
import java.io.InputStream;

public class PostObjectRequest extends BaseRequest {
    private final PostOperation operation;
    private final DeleteRequest deleteRequest;
    private final StoredObject objectInfo;
    /**
     * Read directly by the response builder in this package; the status decides whether the reply
     * carries only headers, an XML body or a redirect.
     */
    final String successActionRedirect;
    final int successActionStatus;

    public PostObjectRequest(AuthContext authContext) {
        super(authContext);
        if (authContext.hasSubResource(SubResource.DELETE)) {
            operation = PostOperation.DeleteObjects;

            // Checked before opening the body, so an empty batch delete fails as IncompleteBody
            // rather than as malformed XML.
            if (authContext.getContentLength() == 0) {
                throw sneakyThrow(new S3Exception(S3ErrorCode.IncompleteBody));
            }

            try (InputStream content = authContext.getBody()) {
                deleteRequest = XmlMessages.parseDeleteRequest(content);

            } catch (IOException e) {
                throw sneakyThrow(new S3Exception(S3ErrorCode.InternalError, e));
            } catch (Throwable t) {
                throw sneakyThrow(new S3Exception(S3ErrorCode.MalformedXML, t));
            }
            objectInfo = null;
            successActionRedirect = null;
            successActionStatus = 0;

        } else {
            operation = PostOperation.none;
            deleteRequest = null;
            RequestInfo info = authContext.getRequestInfo();

            // The object path is the key with a leading slash added; the principal's canonical id,
            // content headers, content length, STANDARD storage class, user metadata and a policy
            // from the canned ACL are passed in, and encryption headers start empty.
            objectInfo = new ResourcePath(authContext.getResource().getBucketName(), info.getKey(), "/" + info.getKey())
                    .getObject()
                    .withUpdates(
                            null,
                            null,
                            authContext.getPrincipal().getCanonicalId(),
                            info.getContentType(),
                            null,
                            null,
                            info.getCacheControl(),
                            info.getContentDisposition(),
                            info.getContentEncoding(),
                            authContext.getContentLength(),
                            StorageClass.STANDARD,
                            0L,
                            info.getUserMetadata(),
                            new AccessPolicy(authContext.getPrincipal(), info.getCannedAcl()),
                            new EncryptionHeaders(ImmutableMap.of()));

            successActionRedirect = info.getSuccessActionRedirect();
            // a redirect target always answers with 303
            successActionStatus = Strings.isNullOrEmpty(successActionRedirect)
                    ? info.getSuccessActionStatus()
                    : 303;
        }
    }

    public PostOperation getOperation() {
        return operation;
    }

    /**
     * With assertions disabled this returns null for a form upload instead of failing.
     */
    public DeleteRequest getDeleteRequest() {
        assert operation == PostOperation.DeleteObjects;
        return deleteRequest;
    }

    public StoredObject getObjectInfo() {
        assert operation == PostOperation.none;
        return objectInfo;
    }

    // throws a checked exception from a constructor that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
