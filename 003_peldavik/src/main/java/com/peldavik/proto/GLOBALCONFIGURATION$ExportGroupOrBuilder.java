package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access shared by the ExportGroup message and its builder. On the message, lists returned
 * here cannot be modified. getIdBytes returns the UTF-8 bytes of id, or the original bytes if they
 * were not valid UTF-8. getServiceType reads NFS when the field is unset or holds an unrecognized
 * number.
 */
public interface GLOBALCONFIGURATION$ExportGroupOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * Id of this export group
   * </pre>
   *
   * <code>optional string id = 1;</code>
   */
  boolean hasId();
  /**
   * <pre>
   * Id of this export group
   * </pre>
   *
   * <code>optional string id = 1;</code>
   */
  String getId();
  /**
   * <pre>
   * Id of this export group
   * </pre>
   *
   * <code>optional string id = 1;</code>
   */
  ByteString
      getIdBytes();

  /**
   * <code>optional ExportGroup.ServiceType service_type = 2;</code>
   */
  boolean hasServiceType();
  /**
   * <code>optional ExportGroup.ServiceType service_type = 2;</code>
   */
  GLOBALCONFIGURATION$ExportGroup$ServiceType getServiceType();

  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  List 
      getExportList();
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  GLOBALCONFIGURATION$Export getExport(int index);
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  int getExportCount();
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  List 
      getExportOrBuilderList();
  /**
   * <pre>
   * Paths exported into this group
   * </pre>
   *
   * <code>repeated Export export = 3;</code>
   */
  GLOBALCONFIGURATION$ExportOrBuilder getExportOrBuilder(
      int index);

  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  List
      getRestrictToClientNetworkList();
  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  int getRestrictToClientNetworkCount();
  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  String getRestrictToClientNetwork(int index);
  /**
   * <code>repeated string restrict_to_client_network = 4;</code>
   */
  ByteString
      getRestrictToClientNetworkBytes(int index);
}
