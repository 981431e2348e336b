package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only view shared by the message and its builder, so code that only reads service types,
 * hosts or delegation subjects can take either one without building a message first. Repeated
 * fields are read through a List, a count and an index accessor, and host strings are also
 * available as raw bytes.
 */
public  interface MGMTAPI$CertificateSubjectOrBuilder extends
    // @@protoc_insertion_point(interface_extends:peldavik.json.CertificateSubject)
    MessageOrBuilder {

  /**
   * <code>repeated .peldavik.json.ServiceType service_type = 1;</code>
   * @return A list containing the serviceType.
   */
  List getServiceTypeList();
  /**
   * <code>repeated .peldavik.json.ServiceType service_type = 1;</code>
   * @return The count of serviceType.
   */
  int getServiceTypeCount();
  /**
   * <code>repeated .peldavik.json.ServiceType service_type = 1;</code>
   * @param index The index of the element to return.
   * @return The serviceType at the given index.
   */
  MGMTAPI$ServiceType getServiceType(int index);

  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @return A list containing the restrictToHosts.
   */
  java.util.List
      getRestrictToHostsList();
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @return The count of restrictToHosts.
   */
  int getRestrictToHostsCount();
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @param index The index of the element to return.
   * @return The restrictToHosts at the given index.
   */
  String getRestrictToHosts(int index);
  /**
   * <code>repeated string restrict_to_hosts = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the restrictToHosts at the given index.
   */
  ByteString
      getRestrictToHostsBytes(int index);

  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  List 
      getRestrictToSubjectsList();
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  MGMTAPI$DelegationSubject getRestrictToSubjects(int index);
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  int getRestrictToSubjectsCount();
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  List 
      getRestrictToSubjectsOrBuilderList();
  /**
   * <code>repeated .peldavik.json.DelegationSubject restrict_to_subjects = 3;</code>
   */
  MGMTAPI$DelegationSubjectOrBuilder getRestrictToSubjectsOrBuilder(
      int index);
}
