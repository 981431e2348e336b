/*
 * Guava Function that converts management API labels into internal labels through
 * ProtoConverter.convertFromApi; unlike ApiLabelConverter, it takes no constructor argument.
 */
package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$Label;

/**
 * Just converts API labels to internal protobuf ones.
 */
class PlainLabelConverter implements Function<MGMTAPI$Label, LABEL$Label> {
  @Override
  public LABEL$Label apply(MGMTAPI$Label from) {
    return convertLabel(from);
  }

  public LABEL$Label convertLabel(MGMTAPI$Label label) {
    return ProtoConverter.convertFromApi(label);
  }
}
