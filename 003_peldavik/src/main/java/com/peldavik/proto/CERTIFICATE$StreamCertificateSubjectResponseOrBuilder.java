package com.peldavik.proto;

/**
 * Read-only view shared by the message and its builder. Both expose field 1's records as a list,
 * by index and as OrBuilder views.
 */
public interface CERTIFICATE$StreamCertificateSubjectResponseOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  java.util.List<CERTIFICATE$CertificateRecord> 
      getCertificateRecordList();
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  CERTIFICATE$CertificateRecord getCertificateRecord(int index);
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  int getCertificateRecordCount();
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  java.util.List<? extends CERTIFICATE$CertificateRecordOrBuilder> 
      getCertificateRecordOrBuilderList();
  /**
   * <code>repeated .peldavik.dir.CertificateRecord certificate_record = 1;</code>
   */
  CERTIFICATE$CertificateRecordOrBuilder getCertificateRecordOrBuilder(
      int index);
}
