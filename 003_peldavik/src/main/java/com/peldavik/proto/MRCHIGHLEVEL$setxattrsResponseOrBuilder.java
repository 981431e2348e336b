package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the message and its builder. getNewCtimeS returns 0 when the field is
 * unset.
 */
public interface MRCHIGHLEVEL$setxattrsResponseOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional int64 new_ctime_s = 1;</code>
   * @return Whether the newCtimeS field is set.
   */
  boolean hasNewCtimeS();
  /**
   * <code>optional int64 new_ctime_s = 1;</code>
   * @return The newCtimeS.
   */
  long getNewCtimeS();
}
