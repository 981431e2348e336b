/*
 * Read-only view of an Export: optional export and path strings, each with a presence check and
 * raw bytes.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface GLOBALCONFIGURATION$ExportOrBuilder extends
    MessageOrBuilder {

  boolean hasExport();

  String getExport();

  ByteString
      getExportBytes();

  boolean hasPath();

  String getPath();

  ByteString
      getPathBytes();
}
