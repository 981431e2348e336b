/*
 * Read accessors shared by TaskCount and its Builder, one has/get pair per field.
 */
package com.peldavik.proto;

import com.google.protobuf.MessageOrBuilder;

public interface MGMTAPI$SystemStatistics$TaskCountOrBuilder extends
    MessageOrBuilder {

  boolean hasTaskState();
  MGMTAPI$TaskState getTaskState();

  boolean hasTaskCount();
  int getTaskCount();

  boolean hasHasErrors();
  boolean getHasErrors();
}
