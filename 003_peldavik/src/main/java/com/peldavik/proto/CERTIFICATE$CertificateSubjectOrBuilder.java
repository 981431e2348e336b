package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access shared by the message and its builder, so code can inspect either one without
 * building first. Service types come back as ServiceType constants, and hosts come back either as
 * String or as raw UTF-8 bytes.
 */
public interface CERTIFICATE$CertificateSubjectOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>repeated .peldavik_dir.CertificateSubject.ServiceType service_type = 1;</code>
   */
  List<CERTIFICATE$CertificateSubject$ServiceType> getServiceTypeList();
  /**
   * <code>repeated .peldavik_dir.CertificateSubject.ServiceType service_type = 1;</code>
   */
  int getServiceTypeCount();
  /**
   * <code>repeated .peldavik_dir.CertificateSubject.ServiceType service_type = 1;</code>
   */
  CERTIFICATE$CertificateSubject$ServiceType getServiceType(int index);

  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  List<String>
      getRestrictToHostsList();
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  int getRestrictToHostsCount();
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  String getRestrictToHosts(int index);
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   */
  com.google.protobuf.ByteString
      getRestrictToHostsBytes(int index);

  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  List<CERTIFICATE$DelegationSubject> 
      getRestrictToSubjectsList();
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  CERTIFICATE$DelegationSubject getRestrictToSubjects(int index);
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  int getRestrictToSubjectsCount();
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  List<? extends CERTIFICATE$DelegationSubjectOrBuilder>
      getRestrictToSubjectsOrBuilderList();
  /**
   * <code>repeated .peldavik_dir.DelegationSubject restrict_to_subjects = 3;</code>
   */
  CERTIFICATE$DelegationSubjectOrBuilder getRestrictToSubjectsOrBuilder(
      int index);
}
