/*
 * Read accessors implemented by the request message: presence checks, String and raw-byte getters
 * for both text fields, and the format getter.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface MGMTAPI$GetAnalyzeReportsRequestOrBuilder extends MessageOrBuilder {
   boolean hasVolumeUuid();

   String getVolumeUuid();

   ByteString getVolumeUuidBytes();

   boolean hasTaskId();

   String getTaskId();

   ByteString getTaskIdBytes();

   boolean hasFormat();

   MGMTAPI$GetAnalyzeReportsRequest$Format getFormat();
}
