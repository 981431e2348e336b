/*
 * Copies a Response2's status, non-null headers and body stream to the servlet response and then
 * completes the request. A failure before anything is committed becomes an InternalError
 * S3Exception, so an error response can still go out; a later failure is only logged. Error
 * responses are built from the exception's error code as an XML error document, with request id
 * and host id as headers.
 */
package com.peldavik.s3.http;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.request2.ErrorXml;
import com.peldavik.s3.request2.Response2;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3ErrorRecord;
import com.peldavik.s3.request2.S3Exception;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes S3 responses and error responses to the client and ends the request.
 */
public abstract class ResponseWriter {
    private static final int COPY_BUFFER = 64 * 1024;

    private ResponseWriter() {
    }

    /**
     * Sends status, headers and body of the response; the response's timer is stopped.
     *
     * @throws S3Exception if the response could not be sent and nothing has reached the client
     *         yet; an error response can still be sent then.
     */
    @SuppressWarnings("unchecked")
    public static void send(AuthContext request, Response2 response) throws S3Exception {
        HttpServletResponse out = request.getResponse();
        InputStream body = response.getBody();
        try {
            out.setStatus(response.getStatusCode());
            if (response.getHeaders() != null) {
                for (Map.Entry<String, String> h : ((Map<String, String>) response.getHeaders()).entrySet()) {
                    if (h.getValue() != null) {
                        out.setHeader(h.getKey(), h.getValue());
                    }
                }
            }
            // An explicit Content-Length from the response headers is kept for HEAD, so it can
            // still report the size; without a body and without that header the length is set to
            // 0.
            if (body != null && !"HEAD".equals(request.getMethod())) {
                try (OutputStream os = out.getOutputStream()) {
                    byte[] buffer = new byte[COPY_BUFFER];
                    int n;
                    // read returns -1 only at end of stream; closing the output stream afterwards
                    // commits the response.
                    while ((n = body.read(buffer)) >= 0) {
                        os.write(buffer, 0, n);
                    }
                }
            } else if (!out.containsHeader("Content-Length")) {
                out.setContentLength(0);
            }
        } catch (IOException | RuntimeException e) {
            // Once committed, status and headers are already sent and cannot be replaced by an
            // error response.
            if (!out.isCommitted()) {
                // reset clears the status and headers set above, so the error response starts from
                // scratch.
                out.reset();
                closeQuietly(body);
                // Throwing skips request.complete() below, leaving the request open for sendError,
                // which completes it; the finally block still runs.
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }
            Logging.logMessage(Logging.LEVEL_INFO, ResponseWriter.class, "Response to %s could not be sent: %s", request, e);
        } finally {
            closeQuietly(body);
            try {
                // release stops the response's timer; a RuntimeException from it is ignored so it
                // cannot hide the outcome of sending.
                response.release();
            } catch (RuntimeException e) {
                // a response without timer
            }
        }
        request.complete();
    }

    /** Sends the error document of the exception with the status of its error code. */
    public static void sendError(AuthContext request, S3Exception error) {
        sendError(request.getResponse(), request.getMethod(), request.getRequestId(),
                request.getHostId(), request.getResource(), error);
        request.complete();
    }

    /** Sends an error for a request that has no AuthContext (yet). */
    public static void sendError(HttpServletResponse out, String method, String requestId, String hostId,
                                 ResourcePath resource, S3Exception error) {
        S3ErrorCode code = error.getErrorCode();
        // Only internal errors are logged at error level; all other codes go to debug.
        if (code == S3ErrorCode.InternalError) {
            Logging.logMessage(Logging.LEVEL_ERROR, ResponseWriter.class, "Request %s failed: %s", requestId, error);
        } else {
            Logging.logMessage(Logging.LEVEL_DEBUG, ResponseWriter.class, "Request %s failed: %s", requestId, error);
        }
        try {
            byte[] xml = ErrorXml.toXml(new S3ErrorRecord(code, requestId,
                    resource == null ? ResourcePath.EMPTY : resource));
            out.setStatus(code.getHttpStatus());
            out.setHeader("x-amz-request-id", requestId);
            out.setHeader("x-amz-id-2", hostId);
            out.setContentType("application/xml");
            // NotModified and the answer to HEAD carry no body, only a length of 0, although the
            // XML is still built.
            if (code == S3ErrorCode.NotModified || "HEAD".equals(method)) {
                out.setContentLength(0);
            } else {
                out.setContentLength(xml.length);
                out.getOutputStream().write(xml);
            }
        } catch (IOException | RuntimeException e) {
            // A failure here is only logged, since no other response can be sent in its place.
            Logging.logMessage(Logging.LEVEL_INFO, ResponseWriter.class, "Error for request %s could not be sent: %s", requestId, e);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException | RuntimeException e) {
                // nothing left to do
            }
        }
    }
}
