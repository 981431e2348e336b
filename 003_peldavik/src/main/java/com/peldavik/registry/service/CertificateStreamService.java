/*
 * Streams client-certificate changes to RPC subscribers. streamSubject registers a call with the
 * CredentialNotifier under a subject filter. publish wraps a subject and certificate in a
 * CertificateUpdate and hands it, with the notifier, to the shared CertificateSubjectStream for
 * delivery. addCertificateRecord copies a certificate's record into a response with host,
 * last-seen time and owning tenant stripped. Deactivation closes every subscription.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectResponse;
import com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectResponse$Builder;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.CertificateClient;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;

/**
 * Notifies subscribers about changes in client certificates.
 */
class CertificateStreamService implements DatabaseListener {
  final CredentialNotifier credentialNotifier;
  final CredentialResponseStream responseStream;

  CertificateStreamService(CertificateClient certificateClient, ExecutorService executorService) {
    this.credentialNotifier = new CredentialNotifier("credentials", executorService);
    // One response stream, holding a back-reference to this service, serves all subscribers.
    this.responseStream =
      new CertificateSubjectStream(
        this, CERTIFICATE$StreamCertificateSubjectResponse.getDefaultInstance(), certificateClient);
  }

  void streamSubject(String subjectFilter, RpcCall call) {
    credentialNotifier.subscribe(subjectFilter, call, responseStream, null);
  }

  void publish(ByteString subject, CERTIFICATE$Certificate update) {
    responseStream.send(this.credentialNotifier, new CertificateUpdate(subject, update));
  }

  void addCertificateRecord(
      CERTIFICATE$StreamCertificateSubjectResponse$Builder builder,
      CERTIFICATE$Certificate certificate) {
    // toBuilder works on a copy, so the stored certificate keeps its host, timestamp and tenant
    // fields.
    builder.addCertificateRecord(certificate
                                     .getRecord()
                                     .toBuilder()
                                     .clearLastSeenFromHost()
                                     .clearLastSeenTimestampSeconds()
                                     .clearOwningTenant()
                                     .build());
  }

  @Override
  public void onActiveChanged(boolean status) {
    // Activation does nothing here; streams closed on deactivation are not reopened by this class.
    if (!status) {
      credentialNotifier.closeAll();
    }
  }
}
