package com.peldavik.s3.auth;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.s3.request2.RequestInfo;
import com.peldavik.s3.request2.SubResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.AsyncContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One S3 request as the handlers see it: the addressed resource, the query and headers, the
 * authenticated principal and the request body. It also carries the asynchronous context the
 * response is written to, and what must be given back when the request completes.
 */
public class AuthContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final AsyncContext asyncContext;
    private final ResourcePath resource;
    private final QueryString query;
    private final Map<String, String> headers;
    private final AuthResult auth;
    private final String requestId;
    private final String hostId;
    private final List<Runnable> onCompletion = new ArrayList<>();
    private final AtomicBoolean completed = new AtomicBoolean();
    private RequestInfo requestInfo;
    private InputStream body;
    private boolean parsed;

    /**
     * @param headers the request headers, looked up without regard to case.
     */
    public AuthContext(HttpServletRequest request, HttpServletResponse response, AsyncContext asyncContext,
                       ResourcePath resource, QueryString query, Map<String, String> headers,
                       AuthResult auth, String requestId, String hostId) {
        this.request = request;
        this.response = response;
        this.asyncContext = asyncContext;
        this.resource = resource;
        this.query = query;
        this.headers = headers;
        this.auth = auth;
        this.requestId = requestId;
        this.hostId = hostId;
    }

    public ResourcePath getContext() {
        return resource;
    }

    public ResourcePath getResource() {
        return resource;
    }

    public ResourcePath getResourcePath() {
        return resource;
    }

    public ResourcePath getPath() {
        return resource;
    }

    public AuthResult getAuthResult() {
        return auth;
    }

    /** The authenticated user; anonymous when the request is not signed. */
    public S3Principal getPrincipal() {
        return auth.getPrincipal();
    }
    /** The request headers, looked up without regard to case. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The headers from which request-level settings such as ACL headers are read. */
    public Map<String, String> getRequest() {
        return headers;
    }

    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    public QueryString getQueryString() {
        return query;
    }

    public boolean hasParameter(SubResource parameter) {
        return query.hasParameter(parameter);
    }

    public boolean hasSubResource(SubResource parameter) {
        return query.hasParameter(parameter);
    }

    public boolean hasAnyParameter(Collection<SubResource> parameters) {
        for (SubResource p : parameters) {
            if (query.hasParameter(p)) {
                return true;
            }
        }
        return false;
    }

    /** The first value of the query parameter; null when it is absent. */
    public String getParameter(SubResource parameter) {
        return query.hasParameter(parameter) ? query.getParameter(parameter) : null;
    }
    /** "https" or "http", as the client connected. */
    public String getProtocol() {
        return request.getScheme();
    }

    public String getRequestUri() {
        return request.getRequestURL().toString();
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getRequestId() {
        return requestId;
    }

    public String getHostId() {
        return hostId;
    }

    /** The length of the object data in the body; 0 when none is announced. */
    public long getContentLength() {
        if (requestInfo != null) {
            return requestInfo.getFileSize();
        }
        String decoded = headers.get("x-amz-decoded-content-length");
        if (decoded != null) {
            return Long.parseLong(decoded.trim());
        }
        return Math.max(request.getContentLengthLong(), 0);
    }

    /**
     * The object data of the request: the body, checked against the signed payload hash when
     * there is one, or the file of a form upload.
     */
    public synchronized InputStream getBody() throws IOException {
        if (body == null) {
            if (requestInfo != null) {
                body = requestInfo.getFile();
            } else {
                ServletInputStream in = request.getInputStream();
                if (auth.isStreamingPayload()) {
                    in = new AwsChunkedInputStream(in, auth, request.getContentLengthLong());
                }
                body = auth.hasVerifiableHash()
                        ? new PayloadVerifyingInputStream(in, auth, getContentLength())
                        : new LengthLimitedInputStream(in, getContentLength());
            }
        }
        return body;
    }
    /** The form fields of a POST form upload; null for other requests. */
    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    /** Marks the request as completely parsed; the servlet logs requests that never are. */
    public void completeParsing() {
        parsed = true;
    }
    public boolean isParsed() {
        return parsed;
    }

    /** Gives amount back to budget (and its gauge) once the response has been sent. */
    public void releaseOnCompletion(AtomicLong budget, long amount, Counter2 gauge) {
        synchronized (onCompletion) {
            onCompletion.add(() -> {
                budget.addAndGet(amount);
                gauge.add(amount);
            });
        }
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public AsyncContext getAsyncContext() {
        return asyncContext;
    }

    /**
     * Ends the request after its response was written. Only the first call counts.
     */
    public void complete() {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        try {
            if (asyncContext != null) {
                asyncContext.complete();
            }
        } finally {
            synchronized (onCompletion) {
                for (Runnable r : onCompletion) {
                    r.run();
                }
                onCompletion.clear();
            }
        }
    }

    @Override
    public String toString() {
        return request.getMethod() + " " + resource + " (" + requestId + ", " + getPrincipal() + ")";
    }
}
