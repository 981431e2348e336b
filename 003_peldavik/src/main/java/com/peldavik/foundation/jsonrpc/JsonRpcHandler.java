/*
 * Answers JSON-RPC requests by calling registered RPC service handlers. Registration maps each
 * declared procedure name to its service and procedure id. A request's method is looked up there,
 * its params are converted into that procedure's request message, and the service is called with a
 * JsonCall that stands in for the network call. The requesting thread then waits on the call's
 * latch until an answer arrives or the timeout passes, and renders the stored response or error as
 * the JSON answer. Registration and lookup share the handler's monitor.
 */
package com.peldavik.foundation.jsonrpc;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.Cancellable;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcServiceHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves JSON-RPC requests with the procedures of registered RPC services: the method names the
 * procedure, the params are its request message. The answer is {"id":..,"result":{..}} or
 * {"id":..,"error":{"code":..,"message":..}}.
 */
public class JsonRpcHandler {

    /** Highest procedure id looked up in a service declaration. */
    private static final int MAX_PROC_ID = 1024;
    /**
     * Longest time handleRequest waits for an answer, five minutes by default; services also see
     * it as the call's timeout.
     */
    private static final TimeConstant requestTimeout = new TimeConstant("api.jsonRpc.requestTimeout", 5, TimeUnit.MINUTES);

    /**
     * Both maps are keyed by procedure name and are updated together under the handler's lock.
     */
    private final Map<String, RpcServiceHandler> services = new HashMap<>();
    private final Map<String, Integer> procIds = new HashMap<>();
    private final JsonMessageConverter converter = new JsonMessageConverter();

    /** Makes every procedure of the service callable by its name. */
    public synchronized void registerImplementation(RpcServiceHandler service) {
        // Probes ids 1 to MAX_PROC_ID and skips those the declaration names "n/a"; a name that
        // another service already registered is taken over by the later service.
        for (int id = 1; id <= MAX_PROC_ID; id++) {
            String name = service.getDeclaration().getProcName(id);
            if (!"n/a".equals(name)) {
                services.put(name, service);
                procIds.put(name, id);
            }
        }
    }

    /**
     * Returns the JSON answer text. Errors from lookup, params or the service come back as error
     * answers, not exceptions; a timeout escapes as PBRPCException and an interrupt as
     * IOException.
     */
    public String handleRequest(RpcRequest request, InetSocketAddress remoteAddress,
            RPC$UserCredentials credentials) throws IOException {
        final RpcServiceHandler service;
        final int procId;
        JsonCall call = new JsonCall(remoteAddress, credentials);
        // Only the lookup holds the lock, so service calls and the wait below do not block other
        // requests or registration.
        synchronized (this) {
            service = services.get(request.getMethod());
            if (service == null) {
                // answered as a JSON-RPC error, as bad params are
                call.sendError(RPC$ErrorType.INVALID_PROC_ID, RPC$POSIXErrno.POSIX_ERROR_NONE, "unknown method " + request.getMethod());
                return call.toJson(request.getId());
            }
            // Present for every name found in services, because both maps are filled together.
            procId = procIds.get(request.getMethod());
        }
        try {
            Message prototype = service.getDeclaration().getRequestMessageForProc(procId);
            Message message;
            try {
                message = converter.fromMapForType(request.getParams(), prototype);
            } catch (Exception e) {
                // the converter also throws JsonParseException (unknown field, wrong type) undeclared
                throw new PBRPCException(RPC$ErrorType.INVALID_ARGUMENTS, "invalid params for %s: %s",
                        request.getMethod(), e.getMessage());
            }
            // The service may answer before returning or later from another thread; either way the
            // answer lands in call and opens its latch.
            service.call(procId, call, message, null);
        } catch (ErrorResponseException e) {
            // Errors thrown by conversion or the call become the call's error answer, so the wait
            // below returns at once.
            call.sendErrorResponse(e.getErrorResponse());
        } catch (PBRPCException e) {
            call.sendErrorResponse(e.getErrorResponse());
        }
        try {
            // The latch opens on the first send* call; if none comes in time no answer is
            // rendered.
            if (!call.done.await(requestTimeout.getInMs(), TimeUnit.MILLISECONDS)) {
                throw new PBRPCException(RPC$ErrorType.TIMEOUT, "%s did not answer in time", request.getMethod());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers up the stack still see
            // it.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while waiting for " + request.getMethod());
        }
        return call.toJson(request.getId());
    }

    /** Collects the answer of one request. */
    private final class JsonCall implements RpcCall {
        /**
         * Count of one: opened by the first of the send* methods.
         */
        final CountDownLatch done = new CountDownLatch(1);
        private final InetSocketAddress remoteAddress;
        private final RPC$UserCredentials credentials;
        /**
         * volatile because a service thread may write these fields while the requesting thread
         * reads them after the latch.
         */
        private volatile Message response;
        private volatile RPC$RPCHeader$ErrorResponse error;
        private volatile Object attachment;
        private volatile String target;

        JsonCall(InetSocketAddress remoteAddress, RPC$UserCredentials credentials) {
            this.remoteAddress = remoteAddress;
            this.credentials = credentials;
        }

        String toJson(String id) throws IOException {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("jsonrpc", "2.0");
            answer.put("id", id);
            try {
                if (error != null) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    // code is the error type's enum number; message is the type name, then "/" and
                    // the errno only for ERRNO errors, then ": " and the error text.
                    e.put("code", error.getErrorType().getNumber());
                    e.put("message", error.getErrorType() + (error.getErrorType() == RPC$ErrorType.ERRNO
                            ? "/" + error.getPosixErrno() : "") + ": " + error.getErrorMessage());
                    answer.put(RpcRequest.ERROR_KEY, e);
                    return JsonCodec.encode(answer);
                }
                // The map without a result is encoded, its closing brace cut off and the
                // converter's JSON for the message spliced in, e.g. {"jsonrpc":"2.0","id":"7"}
                // becomes {"jsonrpc":"2.0","id":"7","result":{...}}; no response gives
                // "result":null.
                String json = JsonCodec.encode(answer);
                return json.substring(0, json.length() - 1) + ",\"result\":"
                        + (response == null ? "null" : converter.toJson(response)) + "}";
            } catch (JsonParseException e) {
                // Encoding errors surface as IOException, the only checked exception handleRequest
                // declares.
                throw new IOException(e);
            }
        }

        @Override
        public void sendResponse(Message response, List attachments) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void sendResponseWithHandler(Message response, List attachments, ResultHandler writeDoneHandler) {
            // Nothing is written here, so the handler is told of success at once; attachments are
            // not kept.
            sendResponse(response, attachments);
            if (writeDoneHandler != null) {
                writeDoneHandler.succeed(null);
            }
        }

        @Override
        public void sendErrorResponse(RPC$RPCHeader$ErrorResponse response) {
            this.error = response;
            done.countDown();
        }

        @Override
        public void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg, String nativeError) {
            // A null native error becomes empty debug info, since protobuf builder setters reject
            // null.
            sendErrorResponse(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(type).setPosixErrno(errno)
                    .setErrorMessage(msg).setDebugInfo(nativeError == null ? "" : nativeError).build());
        }

        @Override
        public void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg) {
            sendError(type, errno, msg, null);
        }

        @Override
        public void setTarget(String target) {
            this.target = target;
        }

        @Override
        public ClientIdentity getClientIdentity() {
            // The identity comes from the remote address alone, with no client certificate.
            return ClientIdentity.createTLSWithoutClientCertificate(remoteAddress, null, false);
        }

        @Override
        public RPC$UserCredentials getDelegationCredentials() {
            return credentials;
        }

        @Override
        public void sendRawData(byte[] data) {
            // Raw bytes cannot go into a JSON answer, so they are answered as a NOT_IMPLEMENTED
            // error.
            sendErrorResponse(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.NOT_IMPLEMENTED)
                    .setErrorMessage("raw data answers are not supported over JSON-RPC").build());
        }

        @Override
        public long getRequestId() {
            // Calls are not numbered; the id is 0 for every call.
            return 0;
        }

        @Override
        public String getRpcTarget() {
            return target;
        }

        @Override
        public long getTimeoutMs() {
            return requestTimeout.getInMs();
        }

        @Override
        public void setAttachment(Object attachment) {
            this.attachment = attachment;
        }

        @Override
        public Object getAttachment() {
            return attachment;
        }

        @Override
        public void addCancelListener(Cancellable callback) {
            // A JSON request cannot be cancelled by its client.
        }
    }
}
