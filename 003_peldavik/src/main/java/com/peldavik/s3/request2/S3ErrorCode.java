/*
 * Fixes, for each S3 error code, the HTTP status it is answered with and a message that is the
 * same for every error of that code. PutRequest and S3Servlet throw S3Exception with one of these
 * values.
 */
package com.peldavik.s3.request2;

/**
 * S3 error codes with the HTTP status they are answered with and the message text of the error
 * body.
 */
public enum S3ErrorCode {
    AccessDenied(403, "Access Denied"),
    AccountProblem(403, "There is a problem with your account that prevents the operation from completing successfully."),
    AmbiguousGrantByEmailAddress(400, "The email address you provided is associated with more than one account."),
    BadDigest(400, "The Content-MD5 you specified did not match what we received."),
    BucketAlreadyExists(409, "The requested bucket name is not available."),
    BucketNotEmpty(409, "The bucket you tried to delete is not empty."),
    IncompleteBody(400, "You did not provide the number of bytes specified by the Content-Length HTTP header."),
    /**
     * S3Servlet answers any throwable that is not an S3Exception with this code.
     */
    InternalError(500, "We encountered an internal error. Please try again."),
    InvalidAccessKeyId(403, "The AWS access key ID you provided does not exist in our records."),
    InvalidArgument(400, "Invalid Argument"),
    InvalidBucketName(400, "The specified bucket is not valid."),
    /**
     * PutRequest raises this when Content-MD5 does not decode from base64 to exactly 16 bytes; a
     * mismatch with the received data is BadDigest instead.
     */
    InvalidDigest(400, "The Content-MD5 you specified is not valid."),
    InvalidObjectState(403, "The operation is not valid for the current state of the object."),
    InvalidPart(400, "One or more of the specified parts could not be found."),
    InvalidPartOrder(400, "The list of parts was not in ascending order."),
    InvalidRange(416, "The requested range cannot be satisfied."),
    InvalidSecurity(403, "The provided security credentials are not valid."),
    InvalidStorageClass(400, "The storage class you specified is not valid."),
    /**
     * S3Servlet.decode raises this for a malformed percent escape in the path.
     */
    InvalidURI(400, "Couldn't parse the specified URI."),
    MalformedPOSTRequest(400, "The body of your POST request is not well-formed multipart/form-data."),
    MalformedXML(400, "The XML you provided was not well-formed or did not validate against our published schema."),
    /**
     * S3Servlet.readHeaders also uses it when all request headers together exceed the header size
     * limit.
     */
    MetadataTooLarge(400, "Your metadata headers exceed the maximum allowed metadata size."),
    NoSuchBucket(404, "The specified bucket does not exist."),
    NoSuchCORSConfiguration(404, "The CORS configuration does not exist."),
    NoSuchKey(404, "The specified key does not exist."),
    /**
     * PutRequest uses it for a part request that has no uploadId.
     */
    NoSuchUpload(404, "The specified multipart upload does not exist."),
    NotImplemented(501, "A header you provided implies functionality that is not implemented."),
    /**
     * The only entry with a status below 400.
     */
    NotModified(304, "Not Modified"),
    PreconditionFailed(412, "At least one of the preconditions you specified did not hold."),
    SignatureDoesNotMatch(403, "The request signature we calculated does not match the signature you provided."),
    SlowDown(503, "Reduce your request rate."),
    UnresolvableGrantByEmailAddress(400, "The email address you provided does not match any account on record.");

    private final int httpStatus;
    /**
     * Package-visible, so classes of this package can read the message without the getter.
     */
    final String description;

    S3ErrorCode(int httpStatus, String description) {
        this.httpStatus = httpStatus;
        this.description = description;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getMessage() {
        return description;
    }
}
