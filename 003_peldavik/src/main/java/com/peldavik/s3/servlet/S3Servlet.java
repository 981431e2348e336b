/*
 * Handles every HTTP request of the S3 endpoint in one pass. service puts the request into async
 * mode, reads the headers and works out bucket and key from the Host header and path. It then
 * authenticates the request in one of three ways: anonymous browser-bucket reads, a form-upload
 * policy, or the authenticator. Next it builds an AuthContext and lets route pick the request
 * class and router method from the HTTP method and resource. A listener registered before routing
 * counts each completed response by signing region in the RequestEventSink. An error at any step
 * becomes an S3Exception response, written through the context once it exists and straight to the
 * servlet response before that.
 */
package com.peldavik.s3.servlet;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.auth.AuthResult;
import com.peldavik.s3.auth.RequestAuthenticator;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.auth.UserStore2;
import com.peldavik.s3.http.ResponseWriter;
import com.peldavik.s3.request.BucketRequestRouter;
import com.peldavik.s3.request2.AccessRequest;
import com.peldavik.s3.request2.BucketConfigRequest;
import com.peldavik.s3.request2.BucketConfigRequest2;
import com.peldavik.s3.request2.BucketRequest;
import com.peldavik.s3.request2.DeleteObjectRequest;
import com.peldavik.s3.request2.GetObjectRequest;
import com.peldavik.s3.request2.HeadObjectRequest;
import com.peldavik.s3.request2.ListBucketsRequest;
import com.peldavik.s3.request2.MultipartRequest;
import com.peldavik.s3.request2.PostObjectRequest;
import com.peldavik.s3.request2.PutRequest;
import com.peldavik.s3.request2.QueryString;
import com.peldavik.s3.request2.RequestInfo;
import com.peldavik.s3.request2.Response2;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.SubResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * The S3 endpoint: works out bucket and key (from host and path), authenticates the request,
 * builds the request of its kind and hands it to the router. Every request runs asynchronously;
 * the response is written by ResponseWriter, right away or when an upload has finished.
 */
public class S3Servlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Request attribute that Jetty reads for a request's multipart settings; readForm sets it
     * before calling getParts.
     */
    private static final String MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    private final transient RequestAuthenticator authenticator;
    private final transient BucketRequestRouter router;
    private final transient HostnameList hostnames;
    private final transient ScheduledTaskRunner taskRunner;
    private final transient BrowserServlet browser;
    private final transient RequestEventSink events;
    /**
     * Base64 of the local host name, computed once and passed to every AuthContext and to error
     * responses.
     */
    private final String hostId;
    /**
     * Starts at a random value so request ids are unlikely to repeat across restarts;
     * incrementAndGet wraps around at Long.MAX_VALUE without failing.
     */
    private final AtomicLong requestCounter = new AtomicLong(ThreadLocalRandom.current().nextLong());

    public S3Servlet(RequestAuthenticator authenticator, BucketRequestRouter router, HostnameList hostnames,
                     ScheduledTaskRunner taskRunner, BrowserServlet browser, RequestEventSink events) {
        this.authenticator = authenticator;
        this.router = router;
        this.hostnames = hostnames;
        this.taskRunner = taskRunner;
        this.browser = browser;
        this.events = events;
        String host;
        try {
            // UnknownHostException is an IOException, so an unresolvable local name falls back to
            // "localhost".
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        this.hostId = Base64.getEncoder().encodeToString(host.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) {
        // Formatted as 16 upper-case hex digits; a negative counter prints in two's complement, so
        // the id length never changes. Example: 255 gives 00000000000000FF.
        final String requestId = String.format("%016X", requestCounter.incrementAndGet());
        final AsyncContext async = req.startAsync();
        // A timeout of 0 means none, so requests with a body may stream as long as needed; all
        // others get S3Limits.asyncRequestTimeout.
        async.setTimeout(req.getContentLengthLong() > 0 ? 0 : S3Limits.asyncRequestTimeout.getInMs());
        // Declared outside the try so the error path can still use the resource and the context
        // when they were set before the failure.
        ResourcePath resource = null;
        AuthContext context = null;
        try {
            Map<String, String> headers = readHeaders(req);
            // A Host such as "photos.gw.local:8080", with "gw.local" as a listed hostname, gives
            // the bucket "photos"; null means path style.
            String hostBucket = hostnames.bucketFromHost(headers.get("host"));
            String rawPath = req.getRequestURI();
            boolean browsing = browser != null && hostBucket != null && browser.serves(hostBucket);
            String path;
            // Browser-bucket hosts map the path to an object of that bucket, so "/" becomes its
            // index.html.
            if (browsing) {
                path = browser.toObjectPath(decode(rawPath));
            } else if (hostBucket != null) {
                // Virtual-host style prefixes the bucket to the decoded path, so "/a%20b" on
                // bucket photos becomes "/photos/a b".
                path = "/" + hostBucket + decode(rawPath);
            } else {
                path = decode(rawPath);
            }
            // The raw form keeps the percent escapes and gets the same bucket prefix, so both
            // forms address the same object.
            resource = new ResourcePath(path, hostBucket == null ? rawPath : "/" + hostBucket + rawPath);
            QueryString query = new QueryString(req.getQueryString());

            RequestInfo form = null;
            AuthResult auth;
            if (browsing) {
                // The browser bucket is served without a signature, so anything other than GET and
                // HEAD is refused before authentication.
                if (!"GET".equals(req.getMethod()) && !"HEAD".equals(req.getMethod())) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                }
                auth = AuthResult.anonymous();
            } else if (isFormUpload(req, resource, query)) {
                form = readForm(req);
                auth = authenticateForm(form);
            } else {
                auth = authenticator.authenticate(req, resource, headers, query);
            }
            // Registered right after authentication, so a request that fails later is still
            // counted under its signing region when the async context completes.
            async.addListener(new CompletionListener(auth));
            context = new AuthContext(req, resp, async, resource, query, headers, auth, requestId, hostId);
            // form stays null for every request that is not a form upload.
            context.setRequestInfo(form);

            // The keep-alive task, if there is one, runs only while routing; the finally cancels
            // it without interrupting, even when routing throws.
            ScheduledFuture<?> keepAlive = taskRunner.keepAlive(resp, headers.get("expect"));
            Response2 response;
            try {
                response = route(context, resource);
            } finally {
                if (keepAlive != null) {
                    keepAlive.cancel(false);
                }
            }
            // Request classes call completeParsing once they have consumed their input; a request
            // that did not do so only leaves a debug line.
            if (!context.isParsed()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Request %s was not completely parsed.", context);
            }
            // null: the response follows when the upload has finished
            if (response != null) {
                ResponseWriter.send(context, response);
            }
        } catch (Throwable t) {
            // Any other throwable, including runtime errors from the request classes, is answered
            // as InternalError with the original as the cause.
            S3Exception e = t instanceof S3Exception ? (S3Exception) t
                    : new S3Exception(S3ErrorCode.InternalError, t);
            // Once the context exists, it writes the error; before that, the error goes straight
            // to the servlet response, and the async context must be completed here.
            if (context != null) {
                ResponseWriter.sendError(context, e);
            } else {
                ResponseWriter.sendError(resp, req.getMethod(), requestId, hostId, resource, e);
                completeQuietly(async);
            }
        }
    }

    /** Builds the request the method and the addressed resource stand for and routes it. */
    private Response2 route(AuthContext context, ResourcePath resource) throws S3Exception {
        UserStore2 users = authenticator.getDatabase();
        String method = context.getMethod();
        // With no bucket, only GET, which lists the buckets, is supported.
        if (!resource.hasBucketName()) {
            if ("GET".equals(method)) {
                return router.routeListBuckets(new ListBucketsRequest(context));
            }
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
        // For a bucket without a key, POST covers both form uploads and other bucket POSTs such as
        // ?delete.
        if (!resource.hasKey()) {
            switch (method) {
                case "GET":
                    return router.routeGetBucket(new BucketRequest(context));
                case "HEAD":
                    return router.routeHeadBucket(context);
                case "PUT":
                    return router.routePutBucket(new BucketConfigRequest2(context, users));
                case "DELETE":
                    return router.routeDeleteBucket(new BucketConfigRequest(context));
                case "POST":
                    return router.routePostBucket(new PostObjectRequest(context));
                default:
                    throw new S3Exception(S3ErrorCode.NotImplemented);
            }
        }
        switch (method) {
            case "GET":
                return router.routeGetObject(new GetObjectRequest(context));
            case "HEAD":
            // HEAD and OPTIONS share one request class and one router method.
            case "OPTIONS":
                return router.routeOptionsObject(new HeadObjectRequest(context));
            case "PUT":
                return router.routePutObject(new PutRequest(context, users));
            case "DELETE":
                return router.routeDeleteObject(new DeleteObjectRequest(context));
            case "POST":
                // POST on a key always builds a MultipartRequest; form uploads never reach here
                // because they name no key.
                return router.routePostObject(new MultipartRequest(context, users));
            default:
                throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    /** Headers by lower-case name, looked up without regard to case; repeated ones joined by ','. */
    private static Map<String, String> readHeaders(HttpServletRequest req) throws S3Exception {
        // Keys are stored lower-cased, and the case-insensitive order lets a lookup such as
        // get("host") match any casing.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        long bytes = 0;
        for (String name : Collections.list(req.getHeaderNames())) {
            // Repeated headers are joined, so two X-Amz-Meta-A headers with values 1 and 2 give
            // "1,2".
            String value = String.join(",", Collections.list(req.getHeaders(name)));
            // The limit counts the characters of names and joined values, without separators; for
            // example, host: gw.local adds 4 + 8 = 12.
            bytes += name.length() + value.length();
            headers.put(name.toLowerCase(), value);
        }
        // All headers together are limited, not only user metadata, yet the error raised is
        // MetadataTooLarge.
        if (bytes > S3Limits.maxHeaderBytes.get()) {
            throw new S3Exception(S3ErrorCode.MetadataTooLarge);
        }
        return headers;
    }

    /** Decodes %XX escapes (UTF-8) of a request path; '+' stays as it is. */
    static String decode(String raw) throws S3Exception {
        // Without any '%', the path is returned as it is.
        if (raw.indexOf('%') < 0) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length());
        try {
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '%') {
                    // Two hex digits form one byte, so multi-byte UTF-8 sequences are rebuilt
                    // whole: "a%C3%A9" gives the bytes 61 C3 A9 and decodes to "aé".
                    out.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    // Other characters are re-encoded as UTF-8 so they mix correctly with the
                    // decoded bytes.
                    out.write(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException | IOException e) {
            // A '%' without two following hex digits, such as a trailing "%4" or "%zz", is
            // answered as InvalidURI.
            throw new S3Exception(S3ErrorCode.InvalidURI, e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isFormUpload(HttpServletRequest req, ResourcePath resource, QueryString query) {
        // Only a POST to a bucket with no key, no delete sub-resource and a multipart/form-data
        // content type in any casing counts as a form upload.
        return "POST".equals(req.getMethod()) && resource.hasBucketName() && !resource.hasKey()
                && !query.hasParameter(SubResource.DELETE)
                && Strings.nullToEmpty(req.getContentType()).toLowerCase().startsWith("multipart/form-data");
    }

    /** The fields of a form upload; the part named "file" is the object data. */
    private static RequestInfo readForm(HttpServletRequest req) throws S3Exception {
        // This must be set before getParts. Files and whole requests are capped at
        // S3Limits.maxContentLength, and parts above 1 MiB (1 << 20 bytes) are kept in the
        // temporary directory instead of in memory.
        req.setAttribute(MULTIPART_CONFIG, new MultipartConfigElement(System.getProperty("java.io.tmpdir"),
                S3Limits.maxContentLength.get(), S3Limits.maxContentLength.get(), 1 << 20));
        try {
            Map<String, String> fields = new HashMap<>();
            Part file = null;
            // A later field with the same name overwrites the earlier one, and a second part named
            // file replaces the first.
            for (Part part : req.getParts()) {
                if ("file".equals(part.getName())) {
                    file = part;
                } else {
                    try (InputStream in = part.getInputStream()) {
                        // Each non-file field is read entirely into memory as UTF-8 text.
                        fields.put(part.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
            if (file == null) {
                throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
            }
            // The file part's stream and size are handed on unread; RequestInfo stores the stream
            // as given.
            return new RequestInfo(fields, file.getSubmittedFileName(), file.getInputStream(), file.getSize());
        } catch (S3Exception e) {
            // Rethrown as is, so the MalformedPOSTRequest for a missing file is not wrapped again
            // below.
            throw e;
        } catch (Exception e) {
            throw new S3Exception(S3ErrorCode.MalformedPOSTRequest, e);
        }
    }

    /** A form without signature is anonymous; otherwise its policy signature must be valid. */
    private AuthResult authenticateForm(RequestInfo form) {
        AccessRequest access = new AccessRequest(form);
        // Both the access key id and the policy are needed to check a signature; when either is
        // missing, the form counts as anonymous.
        if (Strings.isNullOrEmpty(access.getAccessKeyId()) || Strings.isNullOrEmpty(access.getPolicy())) {
            return AuthResult.anonymous();
        }
        S3Principal principal = authenticator.resolveCredentials(access, access.getAccessKeyId(), access.getSignature());
        return new AuthResult(principal);
    }

    private static void completeQuietly(AsyncContext async) {
        try {
            // complete throws IllegalStateException when the context is already completed, and
            // that case is ignored.
            async.complete();
        } catch (IllegalStateException e) {
            // already completed
        }
    }

    /** Counts each answered request for the region page. */
    private final class CompletionListener implements AsyncListener {
        private final String region;

        CompletionListener(AuthResult auth) {
            String scope = auth.getScope();
            // Takes the second '/'-separated segment of the scope as the region; a null scope, or
            // one with fewer than two segments, counts as no region.
            this.region = scope == null || scope.split("/").length < 2 ? null : scope.split("/")[1];
        }

        @Override
        public void onComplete(AsyncEvent event) {
            // The final status of the response, such as 404, is counted under the class 4xx.
            events.requestCompleted(region, ((HttpServletResponse) event.getSuppliedResponse()).getStatus());
        }

        @Override
        public void onTimeout(AsyncEvent event) {
            // Timeouts are only logged here, and they reach this listener only for requests
            // without a body, since requests with a body have no timeout.
            Logging.logMessage(Logging.LEVEL_WARN, S3Servlet.this, "Request timed out: %s",
                    ((HttpServletRequest) event.getSuppliedRequest()).getRequestURI());
        }

        @Override
        public void onError(AsyncEvent event) {
        }

        @Override
        public void onStartAsync(AsyncEvent event) {
        }
    }
}
