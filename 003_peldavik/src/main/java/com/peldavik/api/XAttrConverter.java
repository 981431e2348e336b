/*
 * Converts internal GlobalTypes extended attributes into management API ones as a Guava Function,
 * always copying the name and copying the value only when it is set.
 */
package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$XAttr;
import com.peldavik.proto.MGMTAPI$XAttr$Builder;

/** Translates 'internal' {@link GlobalTypes.XAttr} to 'external' {@link MGMTAPI.XAttr}. */
class XAttrConverter implements Function<GlobalTypes$XAttr, MGMTAPI$XAttr> {

  final ManagementSessionImpl implementation;

  XAttrConverter(ManagementSessionImpl implementation) {
    this.implementation = implementation;
  }

  @Override
  public MGMTAPI$XAttr apply(GlobalTypes$XAttr from) {
    return convertXAttr(from);
  }

  /**
   * The name is copied as raw bytes without passing through a String. The value is copied only
   * when hasValue is true, so an absent value stays unset in the result instead of becoming an
   * empty one.
   */
  public MGMTAPI$XAttr convertXAttr(GlobalTypes$XAttr attr) {
    MGMTAPI$XAttr$Builder builder = MGMTAPI$XAttr.newBuilder().setNameBytes(attr.getNameBytes());
    if (attr.hasValue()) {
      builder.setValue(attr.getValue());
    }
    return builder.build();
  }

}
