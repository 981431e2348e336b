/*
 * Serves the registry's certificate RPCs. It manages certificate authorities, takes certificate
 * signing requests and approves or rejects them, and stores, exports, re-owns, re-subjects and
 * revokes certificates keyed by their fingerprint. Each handler first resolves an AccessContext
 * from the call and checks a Permission. Where a stored certificate record names an owning tenant,
 * that check is scoped to the tenant. Only then does the handler read or write through the
 * CertificateClient store. Adding, approving, re-subjecting, re-owning and deleting a certificate
 * also publish the change by fingerprint to the CertificateStreamService, which the constructor
 * registers as a database listener. CSR approval signs with the first stored CA that has a private
 * key and a valid certificate.
 */
package com.peldavik.registry.service;

import com.peldavik.common.status.QueueStatistics;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.CERTIFICATE$AddCaRequest;
import com.peldavik.proto.CERTIFICATE$AddCaResponse;
import com.peldavik.proto.CERTIFICATE$AddCertificateRequest;
import com.peldavik.proto.CERTIFICATE$AddCertificateResponse;
import com.peldavik.proto.CERTIFICATE$AddCsrRequest;
import com.peldavik.proto.CERTIFICATE$AddCsrResponse;
import com.peldavik.proto.CERTIFICATE$AddCsrResponse$Builder;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$Certificate$Builder;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$CertificateRecord$Builder;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest$Builder;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;
import com.peldavik.proto.CERTIFICATE$CrlEntry;
import com.peldavik.proto.CERTIFICATE$CsrState;
import com.peldavik.proto.CERTIFICATE$DecideCsrRequest;
import com.peldavik.proto.CERTIFICATE$DecideCsrResponse;
import com.peldavik.proto.CERTIFICATE$DeleteCaRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCaResponse;
import com.peldavik.proto.CERTIFICATE$DeleteCertificateRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCertificateResponse;
import com.peldavik.proto.CERTIFICATE$DeleteCsrRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCsrResponse;
import com.peldavik.proto.CERTIFICATE$ExportCertificateRequest;
import com.peldavik.proto.CERTIFICATE$ExportCertificateResponse;
import com.peldavik.proto.CERTIFICATE$GetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE$GetCertificateSubjectResponse;
import com.peldavik.proto.CERTIFICATE$GetCrlRequest;
import com.peldavik.proto.CERTIFICATE$GetCrlResponse;
import com.peldavik.proto.CERTIFICATE$GetCrlResponse$Builder;
import com.peldavik.proto.CERTIFICATE$ListCaRequest;
import com.peldavik.proto.CERTIFICATE$ListCaResponse;
import com.peldavik.proto.CERTIFICATE$ListCaResponse$Builder;
import com.peldavik.proto.CERTIFICATE$ListCertificatesRequest;
import com.peldavik.proto.CERTIFICATE$ListCertificatesResponse;
import com.peldavik.proto.CERTIFICATE$ListCertificatesResponse$Builder;
import com.peldavik.proto.CERTIFICATE$ListCsrRequest;
import com.peldavik.proto.CERTIFICATE$ListCsrResponse;
import com.peldavik.proto.CERTIFICATE$ListCsrResponse$Builder;
import com.peldavik.proto.CERTIFICATE$RevokeCertificateRequest;
import com.peldavik.proto.CERTIFICATE$RevokeCertificateResponse;
import com.peldavik.proto.CERTIFICATE$SetCertificateOwnerRequest;
import com.peldavik.proto.CERTIFICATE$SetCertificateOwnerResponse;
import com.peldavik.proto.CERTIFICATE$SetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE$SetCertificateSubjectResponse;
import com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATEServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.registry.certificate.Certificates;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.CertificateClient;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificateService extends CERTIFICATEServiceSkeleton {
    /**
     * Persistent storage for CAs, CSRs and certificates; every handler reads and writes through it
     * rather than keeping state in this object.
     */
    private final CertificateClient store;
    /**
     * Built in the constructor from the same store and executor and owned by this service; it
     * carries the subscriber registry returned by getChangeStream and getQueueStats.
     */
    private final CertificateStreamService watchers;
    private final RegistryDatabase database;
    private final RpcAccessControl authorizer;

    public CertificateService(CertificateClient store, RegistryDatabase database,
            ExecutorService executorService, RpcAccessControl authorizer) {
        // The BouncyCastle provider is only installed when no provider named BC is registered yet,
        // so constructing several services leaves a single registration in the JVM.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        this.store = store;
        this.database = database;
        this.watchers = new CertificateStreamService(store, executorService);
        this.authorizer = authorizer;

        // The watcher is hooked to the database so it receives the database's listener callbacks
        // in addition to the explicit publish calls made by the handlers below.
        database.addListener(watchers);
    }

    public StreamRegistry getChangeStream() {
        // Callers use this registry to subscribe to the certificate change events that the
        // handlers push through publish.
        return watchers.credentialNotifier;
    }

    @Override
    @SneakyThrows
    public void addCa(CERTIFICATE$AddCaRequest request,
            RpcCall call) {
        // CA management needs the global CA_MANAGE permission; a missing permission ends the call
        // here before the request is inspected.
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        accessContext.requirePermission(Permission.CA_MANAGE);
        if (!request.hasName() || Strings.isNullOrEmpty(request.getName()))
        {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "No CA name");
        }

        // Use the supplied CA certificate if there is one, otherwise create a new CA
        CERTIFICATE$CertificateAuthority ca;
        // An imported CA is used only when the request carries a non-empty certificate string;
        // such a CA must also pass Certificates.isValid, otherwise INVALID_ARGUMENTS is returned.
        // Without one, a new authority is created for the request name.
        if (request.hasCertificateAuthority()
                && request.getCertificateAuthority().hasCertificate()
                && request.getCertificateAuthority().getCertificate().hasCertificate()
                && request.getCertificateAuthority().getCertificate().hasCertificate()
                && (!Strings
                        .isNullOrEmpty(request.getCertificateAuthority().getCertificate().getCertificate())
                || !Strings.isNullOrEmpty(
                        request.getCertificateAuthority().getCertificate().getCertificate()))) {
            ca = request.getCertificateAuthority();
            if (!Certificates.isValid(ca.getCertificate())) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Invalid CA certificate");
            }
        } else {
            ca = Certificates.createAuthority(request.getName());
        }

        // Check if there's already a CA with a private key we have imported
        if (request.getCertificateAuthority().getCertificate().hasPrivateKey()
                && !Strings.isNullOrEmpty(
                        request.getCertificateAuthority().getCertificate().getPrivateKey())) {
            if (findCaWithPrivateKey() != null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Already imported a CA with private key");
            }
        }

        // The CA is stored under the request name, and the response carries no data.
        store.putCa(request.getName(), ca);
        call.sendResponse(CERTIFICATE$AddCaResponse.getDefaultInstance(), null);
    }
    @Override
    @SneakyThrows
    public void deleteCa(CERTIFICATE$DeleteCaRequest request, RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        accessContext.requirePermission(Permission.CA_MANAGE);
        boolean found = false;
        // The CA name is matched by exact byte comparison in a linear scan, so an unknown or
        // differently encoded name yields ENTITY_NOT_FOUND instead of reaching deleteCa.
        for (CERTIFICATE$CertificateAuthority ca : store.listCas()) {
          if (ca.getNameBytes().equals(request.getNameBytes())) {
              found = true;
              break;
          }
        }
        if (!found) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Unknown CA: " + request.getName());
        }
        store.deleteCa(request.getName());
        call.sendResponse(CERTIFICATE$DeleteCaResponse.getDefaultInstance(), null);
    }

    @Override
    public void listCa(CERTIFICATE$ListCaRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        accessContext.requirePermission(Permission.CA_MANAGE);
        List<CERTIFICATE$CertificateAuthority> cas = store.listCas();
        CERTIFICATE$ListCaResponse$Builder responseBuilder = CERTIFICATE$ListCaResponse.newBuilder();
        for(CERTIFICATE$CertificateAuthority ca : cas) {
            // Never return the CA credential
            if (ca.getCertificate().hasPrivateKey()) {
                responseBuilder
                        .addCa(CERTIFICATE$CertificateAuthority.newBuilder()
                                .setNameBytes(ca.getNameBytes())
                                .setCertificate(CERTIFICATE$Certificate.newBuilder()
                                        .setCertificateBytes(ca.getCertificate().getCertificateBytes())));
            }
            else {
                responseBuilder.addCa(ca);
            }
        }
        call.sendResponse(responseBuilder.build(), null);
    }

    @Override
    public void addCsr(CERTIFICATE$AddCsrRequest request,
            RpcCall call)
            throws ErrorResponseException {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        accessContext.requirePermission(Permission.CSR_MANAGE);

        CERTIFICATE$CertificateSigningRequest csrToStore = request.getCsr();
        // The id is drawn from the store before the CSR is parsed, so it is taken even when the
        // subject check below rejects the request.
        long csrId = store.nextCsrId();
        // The subject is derived from the CSR contents. A null result means the CSR could not be
        // read, and the request fails with INVALID_ARGUMENTS.
        String subject = Certificates.getCsrSubject(csrToStore);
        if (subject == null) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Couldn't get subject. Possibly invalid CSR description.");
        }

        // Any subject, id or state sent by the client is overwritten: the stored copy always has
        // the derived subject, the allocated id and PENDING.
        store.putCsr(csrId, csrToStore.toBuilder().setSubject(subject)
                .setCsrId(csrId)
                .setState(CERTIFICATE$CsrState.PENDING)
                .build());
        CERTIFICATE$AddCsrResponse$Builder response = CERTIFICATE$AddCsrResponse.newBuilder();
        response.setCsrId(csrId);
        call.sendResponse(response.build(), null);
    }

    @Override
    public void deleteCsr(CERTIFICATE$DeleteCsrRequest request,
            RpcCall call) throws ErrorResponseException {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        accessContext.requirePermission(Permission.CSR_MANAGE);

        // The CSR is removed by id without any state or existence check here; what happens for an
        // unknown id is up to the store.
        store.deleteCsr(request.getCsrId());
        call.sendResponse(CERTIFICATE$DeleteCsrResponse.getDefaultInstance(), null);
    }

    @Override
    public void decideCsr(CERTIFICATE$DecideCsrRequest request,
            RpcCall call) throws ErrorResponseException {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        accessContext.requirePermission(Permission.CSR_MANAGE);

        boolean approve = request.getApprove();
        // The effective subject is optional; when absent, null is passed to signRequest.
        String validSubject = request.hasEffectiveSubject() ? request.getEffectiveSubject() : null;
        // The signing CA is looked up before the CSR is read, even for rejections, but it is only
        // required on the approve branch.
        CERTIFICATE$CertificateAuthority authority = findCaWithPrivateKey();

        try {
            CERTIFICATE$CertificateSigningRequest csrRequest = store.getCsr(request.getCsrId());
            // Only PENDING CSRs can be decided, so deciding the same CSR twice fails with
            // INVALID_ARGUMENTS, and the message names the current state, for example APPROVED.
            if (csrRequest.getState() != CERTIFICATE$CsrState.PENDING) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "CSR " + csrRequest.getCsrId() + " has state " + csrRequest.getState());
            }
            if (approve) {
                // Approval fails here when no CA with a private key and a valid certificate
                // exists.
                RpcChecks.checkNotNull(authority, "No CA available");
                CERTIFICATE$Certificate certificate = Certificates
                        .signRequest(csrRequest, authority, request.getCsrId(), validSubject)
                        .toBuilder().build();
                // The fingerprint is computed from the freshly signed certificate and written into
                // its record, so the storage key, the record fingerprint and the published key all
                // agree.
                String fingerprint = Certificates.fingerprint(certificate);
                CERTIFICATE$Certificate certificateWithFingerprint = certificate.toBuilder()
                        .setRecord(CERTIFICATE$CertificateRecord.newBuilder()
                                .setFingerprint(fingerprint))
                        .build();
                store.putCertificate(fingerprint, certificateWithFingerprint);
                watchers.publish(ByteString.copyFromUtf8(fingerprint), certificateWithFingerprint);

                // The certificate is stored and published before the CSR is moved to APPROVED and
                // linked to that fingerprint.
                CERTIFICATE$CertificateSigningRequest$Builder csrBuilder = csrRequest.toBuilder();
                csrBuilder.setState(CERTIFICATE$CsrState.APPROVED);
                csrBuilder.setCertificateFingerprint(fingerprint);
                store.putCsr(request.getCsrId(), csrBuilder.build());
            } else {
                store.putCsr(csrRequest.getCsrId(),
                        csrRequest.toBuilder().setState(CERTIFICATE$CsrState.REJECTED).build());
            }
        } catch (ErrorResponseException e) {
            throw e;
        } catch (Throwable e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
        call.sendResponse(CERTIFICATE$DecideCsrResponse.getDefaultInstance(), null);
    }

    @Override
    public void listCsr(CERTIFICATE$ListCsrRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        accessContext.requirePermission(Permission.CSR_MANAGE);

        CERTIFICATE$ListCsrResponse$Builder response = CERTIFICATE$ListCsrResponse.newBuilder();
        // With a state filter, only CSRs whose state matches exactly are returned. Without one,
        // every stored CSR is returned.
        if (request.hasState()) {
            CERTIFICATE$CsrState wantedState = request.getState();
            List<CERTIFICATE$CertificateSigningRequest> allRequests = store.listCsrs();
            for (CERTIFICATE$CertificateSigningRequest req : allRequests) {
                if (req.getState() == wantedState) {
                    response.addCsr(req);
                }
            }
        } else {
            response.addAllCsr(store.listCsrs());
        }
        call.sendResponse(response.build(), null);
    }

    @Override
    @SneakyThrows
    public void addCertificate(CERTIFICATE$AddCertificateRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        // CERTIFICATE_CREATE is checked against the tenant named in the request, and this check
        // runs even when that tenant id is empty.
        accessContext.requirePermission(Permission.CERTIFICATE_CREATE, request.getTenantIdBytes());

        CERTIFICATE$CertificateRecord$Builder record = CERTIFICATE$CertificateRecord.newBuilder();

        String fingerprint = null;
        // The request tenant becomes the initial owner only when it is non-empty; this default is
        // discarded below if a stored record already exists.
        if (!Strings.isNullOrEmpty(request.getTenantId())) {
            record.setOwningTenantBytes(request.getTenantIdBytes());
        }
        RpcChecks.checkArgument(request.hasCertificate(), "Please set certificate");
        CERTIFICATE$Certificate certificate = request.getCertificate();
        CERTIFICATE$Certificate existing = null;
        // The fingerprint is the certificate's key. If a certificate with that fingerprint is
        // already stored with a record, that record becomes the base and replaces the builder,
        // including any owner set from the request tenant.
        try {
            fingerprint = Certificates.fingerprint(certificate);
            existing = store.getCertificate(fingerprint);
            if (existing.hasRecord()) {
                record = existing.getRecord().toBuilder();
            }
        } catch (CertificateException e) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Cannot determine certificate fingerprint " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Invalid algorithm: " + e.getMessage());
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Requested fingerprint algorithm not available", e);
        } catch (ErrorResponseException e) {
            if (e.getErrorType() != RPC$ErrorType.ENTITY_NOT_FOUND) {
                throw e;
            }
        }
        assert (fingerprint != null);
        // Overwriting a stored certificate also needs CERTIFICATE_UPDATE, scoped to its stored
        // owner if it has one and global otherwise.
        if (existing != null) {
            if (existing.hasRecord() && existing.getRecord().hasOwningTenant()) {
                accessContext.requirePermission(Permission.CERTIFICATE_UPDATE,
                        existing.getRecord().getOwningTenantBytes());
            } else {
                accessContext.requirePermission(Permission.CERTIFICATE_UPDATE);
            }
        }
        // A client-supplied record may only carry the computed fingerprint. Its set fields are
        // merged over the base record, so they can change the owner, the subject and other fields.
        if (certificate.hasRecord()) {
            if (certificate.getRecord().hasFingerprint()
                    && !certificate.getRecord().getFingerprint().equals(fingerprint)) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Certificate does not match fingerprint");
            }
            record.mergeFrom(certificate.getRecord());
        }
        // If the final owner differs from the request tenant, CREATE is also required for that
        // owner. For example, with request tenant a and stored owner b, the caller needs CREATE on
        // a, UPDATE on b and CREATE on b.
        if (record.hasOwningTenant()
                && !record.getOwningTenantBytes().equals(request.getTenantIdBytes())) {
            accessContext.requirePermission(Permission.CERTIFICATE_CREATE,
                    record.getOwningTenantBytes());
        }
        // The record fingerprint is always forced to the computed value, whatever the merge
        // produced.
        record.setFingerprint(fingerprint);
        // A linked CSR is marked APPROVED and pointed at this certificate without checking its
        // current state.
        if (request.hasCsrId()) {
            CERTIFICATE$CertificateSigningRequest$Builder csrBuilder = store.getCsr(request.getCsrId()).toBuilder();
            csrBuilder.setState(CERTIFICATE$CsrState.APPROVED);
            csrBuilder.setCertificateFingerprint(fingerprint);
            store.putCsr(request.getCsrId(), csrBuilder.build());
        }

        // The stored message is the client's certificate with the merged record in place of
        // whatever record it carried.
        CERTIFICATE$Certificate storedCertificate =
                CERTIFICATE$Certificate.newBuilder(certificate).setRecord(record).build();
        store.putCertificate(fingerprint, storedCertificate);
        watchers.publish(ByteString.copyFromUtf8(fingerprint), storedCertificate);
        call.sendResponse(
                CERTIFICATE$AddCertificateResponse.newBuilder().setFingerprint(fingerprint).build(),
                null);
    }

    @Override
    @SneakyThrows
    public void deleteCertificate(CERTIFICATE$DeleteCertificateRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        String fingerprint = request.getFingerprint();

        // The certificate is loaded first so that the permission check can be scoped to its owning
        // tenant.
        CERTIFICATE$Certificate existing = store.getCertificate(fingerprint);

        if (existing.hasRecord() && existing.getRecord().hasOwningTenant()) {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE,
                    existing.getRecord().getOwningTenantBytes());
        } else {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE);
        }
        store.deleteCertificate(fingerprint);
        // A null value is published for the fingerprint so that subscribers see the removal.
        watchers.publish(ByteString.copyFromUtf8(fingerprint), null);
        call.sendResponse(CERTIFICATE$DeleteCertificateResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void exportCertificate(CERTIFICATE$ExportCertificateRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        // The full stored certificate message is returned once CERTIFICATE_GET passes, either for
        // its owning tenant or globally when it has no owner.
        CERTIFICATE$Certificate certificate = store.getCertificate(request.getFingerprint());
        if (certificate.hasRecord() && certificate.getRecord().hasOwningTenant()) {
            accessContext.requirePermission(Permission.CERTIFICATE_GET,
                    certificate.getRecord().getOwningTenantBytes());
        } else {
            accessContext.requirePermission(Permission.CERTIFICATE_GET);
        }
        call.sendResponse(CERTIFICATE$ExportCertificateResponse.newBuilder()
                .setCertificate(certificate).build(), null);
    }

    @Override
    public void listCertificates(CERTIFICATE$ListCertificatesRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        CERTIFICATE$ListCertificatesResponse$Builder response = CERTIFICATE$ListCertificatesResponse
                .newBuilder();
        List<CERTIFICATE$Certificate> credentials = store.listCertificates();
        for (CERTIFICATE$Certificate credential : credentials) {
            // A certificate without a record needs global CERTIFICATE_GET. One with a record is
            // checked with isAuthorized against its owning tenant bytes, which are empty when no
            // owner is set. Failing entries are skipped silently rather than failing the call.
            if ((!credential.hasRecord() && accessContext.hasPermission(Permission.CERTIFICATE_GET))
                    || (credential.hasRecord() && accessContext.isAuthorized(Permission.CERTIFICATE_GET,
                            credential.getRecord().getOwningTenantBytes()))) {

                // Only the record is listed, not the certificate body. For a record-less
                // certificate, protobuf's getRecord yields the default empty record.
                response.addCertificate(credential.getRecord());
            }
        }
        call.sendResponse(response.build(), null);
    }

    @Override
    @SneakyThrows
    public void setCertificateSubject(CERTIFICATE$SetCertificateSubjectRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        // The subject and fingerprint must both be present; otherwise checkArgument rejects the
        // request before any lookup.
        RpcChecks.checkArgument(request.hasSubject(),
                "No subject set");
        RpcChecks.checkArgument(request.hasFingerprint(),
                "No fingerprint set");

        String fingerprint = request.getFingerprint();
        CERTIFICATE$CertificateSubject subject = request.getSubject();
        CERTIFICATE$Certificate existing = store.getCertificate(fingerprint);
        if (existing.hasRecord() && existing.getRecord().hasOwningTenant()) {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE,
                    existing.getRecord().getOwningTenantBytes());
        } else {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE);
        }
        // A record is created if the certificate had none. The fingerprint is re-set to the lookup
        // key, so the record always names the certificate it belongs to.
        CERTIFICATE$CertificateRecord$Builder recordBuilder = existing.hasRecord()
                ? existing.getRecord().toBuilder()
                : CERTIFICATE$CertificateRecord.newBuilder();
        recordBuilder.setSubject(subject);
        recordBuilder.setFingerprint(fingerprint);

        // Everything except the record is copied from the stored certificate, and the update is
        // published so subject streams receive the new subject.
        CERTIFICATE$Certificate updatedCredential = CERTIFICATE$Certificate.newBuilder(existing)
                .setRecord(recordBuilder).build();

        store.putCertificate(fingerprint, updatedCredential);
        watchers.publish(ByteString.copyFromUtf8(fingerprint), updatedCredential);
        call.sendResponse(CERTIFICATE$SetCertificateSubjectResponse.getDefaultInstance(), null);
    }

    @Override
    public void getCertificateSubject(CERTIFICATE$GetCertificateSubjectRequest request,
            RpcCall call) throws ErrorResponseException {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        CERTIFICATE$Certificate credential = store.getCertificate(request.getFingerprint());
        if (credential.hasRecord() && credential.getRecord().hasOwningTenant()) {
            accessContext.requirePermission(Permission.CERTIFICATE_GET,
                    credential.getRecord().getOwningTenantBytes());
        } else {
            accessContext.requirePermission(Permission.CERTIFICATE_GET);
        }
        // The permission check runs before the subject check, so a caller without access gets the
        // permission failure rather than learning whether a subject exists. An authorised caller
        // gets ENTITY_NOT_FOUND when no subject is recorded.
        if (credential.hasRecord() && credential.getRecord().hasSubject()) {
            call.sendResponse(CERTIFICATE$GetCertificateSubjectResponse.newBuilder()
                    .setSubject(credential.getRecord().getSubject()).build(), null);
        } else {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Unknown subject");
        }
    }

    @Override
    @SneakyThrows
    public void streamCertificateSubject(CERTIFICATE$StreamCertificateSubjectRequest request,
            RpcCall call) {
        // The database must report ready before the call is handed to the watcher, which keeps it
        // as a stream under the client-chosen stream id.
        database.checkReady();
        watchers.streamSubject(request.getStreamId(), call);
    }

    @Override
    @SneakyThrows
    public void setCertificateOwner(CERTIFICATE$SetCertificateOwnerRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        String fingerprint = request.getFingerprint();

        // Permission is checked against the current owner only; the request's new tenant is not
        // checked here.
        CERTIFICATE$Certificate existing = store.getCertificate(fingerprint);
        if (existing.hasRecord() && existing.getRecord().hasOwningTenant()) {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE,
                    existing.getRecord().getOwningTenantBytes());
        } else {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE);
        }
        // The owner is replaced by whatever tenant bytes the request carries. If the certificate
        // had no record, a record holding only the owner is created.
        CERTIFICATE$Certificate$Builder proto = CERTIFICATE$Certificate.newBuilder(existing)
                .setRecord(CERTIFICATE$CertificateRecord.newBuilder(existing.getRecord())
                        .setOwningTenantBytes(request.getTenantIdBytes()));
        CERTIFICATE$Certificate updatedCertificate = proto.build();
        store.putCertificate(fingerprint, updatedCertificate);
        watchers.publish(ByteString.copyFromUtf8(fingerprint), updatedCertificate);
        call.sendResponse(CERTIFICATE$SetCertificateOwnerResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void revokeCertificate(CERTIFICATE$RevokeCertificateRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        String fingerprint = request.getFingerprint();

        // Revocation uses the same owner-scoped CERTIFICATE_UPDATE check as the other mutating
        // calls.
        CERTIFICATE$Certificate existing = store.getCertificate(fingerprint);
        if (existing.hasRecord() && existing.getRecord().hasOwningTenant()) {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE,
                    existing.getRecord().getOwningTenantBytes());
        } else {
            accessContext.requirePermission(Permission.CERTIFICATE_UPDATE);
        }
        CERTIFICATE$Certificate$Builder updated = existing.toBuilder();
        // The CRL reason is stored on the certificate message itself; getCrl expects each
        // certificate returned by listRevokedCertificates to carry one.
        updated.setCrlReason(request.getCrlReason());
        store.putCertificate(fingerprint, updated.build());

        call.sendResponse(CERTIFICATE$RevokeCertificateResponse.getDefaultInstance(), null);
    }

    @Override
    public void getCrl(CERTIFICATE$GetCrlRequest request,
            RpcCall call) {
        AccessContext accessContext = authorizer.resolveAccessScope(call);
        // Reading the CRL needs global CERTIFICATE_GET, regardless of which tenants own the
        // revoked certificates.
        accessContext.requirePermission(Permission.CERTIFICATE_GET);
        CERTIFICATE$GetCrlResponse$Builder response = CERTIFICATE$GetCrlResponse.newBuilder();
        String caName = request.getCaName();
        // The CA name is passed to the store unchanged; an empty name is not rejected here.
        List<CERTIFICATE$Certificate> certificates = store.listRevokedCertificates(caName);
        try {
            for (CERTIFICATE$Certificate certificate : certificates) {
                // This assertion only runs when assertions are enabled with -ea.
                assert (certificate.hasCrlReason());
                // Each entry's fingerprint is recomputed from the certificate rather than read
                // from its record, and its serial number is parsed from it.
                response.addCrlEntry(CERTIFICATE$CrlEntry.newBuilder()
                        .setCrlReason(certificate.getCrlReason())
                        .setFingerprint(Certificates.fingerprint(certificate))
                        .setSerialNumber(Certificates.getSerialNumber(certificate)));
            }
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            call.sendError(RPC$ErrorType.INTERNAL_SERVER_ERROR, RPC$POSIXErrno.POSIX_ERROR_NONE,
                    "Generating CRL failed: " + e.getMessage());
            return;
        }
        call.sendResponse(response.build(), null);
    }

    private CERTIFICATE$CertificateAuthority findCaWithPrivateKey() {
        // Store order decides which CA is used when several qualify, since the first match is
        // returned.
        final List<CERTIFICATE$CertificateAuthority> authList = store.listCas();
        if (authList.isEmpty()) {
            return null;
        }
        // find CA with private key
        for (CERTIFICATE$CertificateAuthority auth : authList) {
            // A CA qualifies only if it has a certificate with a non-empty private key and
            // Certificates.isValid accepts that certificate. A key-bearing CA that fails
            // validation is skipped, and the search continues.
            if (auth.hasCertificate() && auth.getCertificate().hasPrivateKey()
                    && auth.getCertificate().getPrivateKey().length() > 0) {
                if (Certificates.isValid(auth.getCertificate())) {
                    return auth;
                }
            }
        }
        return null;
    }

    /** The queue statistics of this stream's subscribers, for the queue status page. */
    public QueueStatistics getQueueStats() {
        // The statistics come from the same subscriber registry that getChangeStream returns.
        return watchers.credentialNotifier.getQueueStats();
    }
}
