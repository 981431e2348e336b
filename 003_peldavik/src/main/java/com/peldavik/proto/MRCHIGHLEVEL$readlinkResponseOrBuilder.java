package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access shared by the message and its builder, so callers can read link_target_path from
 * either without building first.
 */
public  interface MRCHIGHLEVEL$readlinkResponseOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  List
      getLinkTargetPathList();
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  int getLinkTargetPathCount();
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  String getLinkTargetPath(int index);
  /**
   * <code>repeated string link_target_path = 1;</code>
   */
  ByteString
      getLinkTargetPathBytes(int index);
}
