package com.peldavik.s3.request2;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.FileSystemException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixException;
import com.peldavik.foundation.ServiceException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.s3.acl.ResourcePath;

public class S3Exception extends Exception {

    private static final long serialVersionUID = -7089488352897512031L;
    private final S3ErrorRecord detail;

    /**
     * Request id and resource are not known where the error is raised; the servlet answers with
     * those of the request.
     */
    public S3Exception(S3ErrorCode code) {
        this(code, (Throwable) null);
    }

    public S3Exception(S3ErrorCode code, Throwable cause) {
        this(new S3ErrorRecord(code, "-", ResourcePath.EMPTY), cause);
    }

    public S3Exception(S3ErrorCode code, String resource, ResourcePath path) {
        this(code, resource, path, null);
    }

    public S3Exception(S3ErrorCode code, String resource, ResourcePath path, Throwable cause) {
        this(new S3ErrorRecord(code, resource, path), cause);
    }

    /**
     * The exception message is fixed from the record here. toString adds the cause when there is
     * one.
     */
    S3Exception(S3ErrorRecord rec, Throwable cause) {
        super(rec.toString(), cause);
        detail = rec;
    }

    public S3ErrorRecord getDetail() {
        return detail;
    }

    public S3ErrorCode getErrorCode() {
        return detail.getCode();
    }

    /** The errno of the file system failure behind this error, POSIX_ERROR_NONE if there is none. */
    public RPC$POSIXErrno getPosixError() {
        if (getCause() instanceof PBRPCException) {
            return ((PBRPCException) getCause()).getPosixError();
        }
        if (getCause() instanceof PosixException) {
            return ((PosixException) getCause()).getPosixError();
        }
        return RPC$POSIXErrno.POSIX_ERROR_NONE;
    }

    public static S3Exception fromDispatcherException(DispatcherException e) {
        return new S3Exception(ErrorXml.toErrorCode(e.getPosixError()), e);
    }

    public static S3Exception fromPosixException(PosixException e) {
        return new S3Exception(ErrorXml.toErrorCode(e.getPosixError()), e);
    }

    /** Maps a failed service call by its error type, or by its errno for file system errors. */
    public static S3Exception from(ServiceException e) {
        if (e.getErrorType() == RPC$ErrorType.ERRNO) {
            return new S3Exception(ErrorXml.toErrorCode(e.getPosixError()), e);
        }
        switch (e.getErrorType()) {
            case ACCESS_DENIED:
                return new S3Exception(S3ErrorCode.AccessDenied, e);
            case INVALID_ARGUMENTS:
                return new S3Exception(S3ErrorCode.InvalidArgument, e);
            case ENTITY_NOT_FOUND:
                return new S3Exception(S3ErrorCode.NoSuchBucket, e);
            default:
                return new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /** Maps a file system failure by its errno when it carries one. */
    public static S3Exception fromException(FileSystemException e) {
        if (e instanceof PosixException) {
            return fromPosixException((PosixException) e);
        }
        return new S3Exception(S3ErrorCode.InternalError, e);
    }
    
    /**
     * Renders the record, then ", " and the cause only when a cause is set.
     */
    @Override
    public String toString() {
        return detail.toString()
                + (getCause() == null ? "" : ", " + getCause());
    }
}
