/*
 * Sorts a multipart-related request into one of four operations by its sub-resources and parses
 * what that operation needs. Initiating an upload builds the object with metadata from the request
 * headers. Completing one reads the upload id and parses the part list from the XML body. The
 * scheme and Host header are captured up front because MultipartXml.createCompleteResponse reads
 * the protocol and host fields directly to build the Location.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.UserStore2;
import com.peldavik.s3.auth.AuthContext;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

public class MultipartRequest extends BaseRequest
{
    private final OperationType operation;

    private final StoredObject object;
    private final String uploadId;
    private final List parts;
    /**
     * Package-private so the XML response builder can read them; protocol is always lowercase
     * 'https' or 'http'.
     */
    final String protocol;
    final String host;

    public MultipartRequest(AuthContext request, UserStore2 users) throws S3Exception
    {
        super(request);
        this.host = request.getHeaders().get("Host");
        String proto = MultipartXml.getForwardedProto(request.getHeaders());
        // A proxy-supplied scheme wins. Otherwise a request protocol containing 'https', ignoring
        // case, gives 'https' and every other value gives 'http'.
        if (!Strings.isNullOrEmpty(proto)) {
            this.protocol = proto;
        }
        else {
            this.protocol = request.getProtocol().toLowerCase().contains("https") ? "https" : "http";
        }
        // Sub-resources are tested in this order, so a request carrying both select and uploads is
        // treated as select. Select and restore keep no object, id or parts.
        if (request.hasSubResource(SubResource.SELECT)) {
            operation = OperationType.select;
            object = null;
            uploadId = null;
            parts = null;
        } else if (request.hasSubResource(SubResource.RESTORE)) {
            operation = OperationType.restore;
            object = null;
            uploadId = null;
            parts = null;
        }
        else if (request.hasSubResource(SubResource.UPLOADS)) {
            operation = OperationType.InitiateMultipartUpload;
            // The new object takes its metadata from the request headers, with the principal's
            // tenant domain as owner and timestamp 0.
            object =
                new ObjectMetadataHeaders(request.getResourcePath(),
                                          request.getHeaders(), users, request.getPrincipal())
                    .applyTo(request.getResourcePath().toKeyHandle(), request.getPrincipal().getTenantDomain(), 0);
            uploadId = null;
            parts = null;
            request.completeParsing();
        }
        else {
            // Any request without select, restore or uploads is treated as completion, which needs
            // a non-empty uploadId query value; a missing one is reported as NoSuchUpload.
            operation = OperationType.CompleteMultipartUpload;
            uploadId = request.getParameter(SubResource.UPLOAD_ID);
            if (Strings.isNullOrEmpty(uploadId)) {
                throw new S3Exception(S3ErrorCode.NoSuchUpload);
            }
            object = request.getResourcePath().toKeyHandle();
            // The body stream is closed whatever the outcome. Checks in parseCompleteParts that
            // throw IllegalArgumentException arrive here as ParseException and so map to
            // MalformedXML. Only out-of-order parts surface as UnsupportedOperationException,
            // which maps to InvalidPartOrder.
            try (InputStream body = request.getBody()) {
                this.parts = MultipartXml.parseCompleteParts(body);
            }
            catch (IllegalArgumentException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
            catch (ParseException e) {
                throw new S3Exception(S3ErrorCode.MalformedXML, e);
            }
            catch (UnsupportedOperationException e) {
                throw new S3Exception(S3ErrorCode.InvalidPartOrder, e);
            }
            catch (IOException e) {
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }
        }
    }

    public OperationType getOperation()
    {
        return operation;
    }

    public StoredObject getObject()
    {
        // With assertions disabled the field is returned as is, which is null for select and
        // restore.
        assert (operation == OperationType.InitiateMultipartUpload);
        return object;
    }

    public String getUploadId()
    {
        assert (operation == OperationType.CompleteMultipartUpload);
        return uploadId;
    }

    public List<CompletedPart> getParts()
    {
        assert (operation == OperationType.CompleteMultipartUpload);
        return parts;
    }

    @Override
    public ResourcePath getContext()
    {
        return getRequest().getResourcePath();
    }
}
