/*
 * Holds a certificate subject and its new certificate in final fields, as built by publish for the
 * response stream.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.proto.CERTIFICATE$Certificate;

class CertificateUpdate {
  final ByteString subject;
  final CERTIFICATE$Certificate certificate;

  CertificateUpdate(ByteString subject, CERTIFICATE$Certificate certificate) {
    this.subject = subject;
    this.certificate = certificate;
  }
}
